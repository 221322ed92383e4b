/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt): an interstitial that never loads,
 * so there is never one to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        // Fixed false; the real one turns true once an ad has loaded.
        return false;
    }

    public void show() {
    }
}
