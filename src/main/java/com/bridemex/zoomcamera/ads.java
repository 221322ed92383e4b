package com.bridemex.zoomcamera;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The interstitial of one screen: forOnCreate loads it, displayInterstitial shows it once it has
 * loaded.
 */
public class ads {
    private final Activity activity;
    private InterstitialAd interstitial;

    public ads(Activity activity) {
        this.activity = activity;
    }

    public void forOnCreate() {
        // Each call creates and loads a new ad in place of the old one.
        interstitial = new InterstitialAd(activity);
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    public void displayInterstitial() {
        // forOnCreate must have run first, or interstitial is null here; an ad still loading is
        // not shown.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
}
