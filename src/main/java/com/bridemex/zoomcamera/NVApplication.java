package com.bridemex.zoomcamera;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Keeps the application context for code that has no Context of its own, and sets up the
 * ImageLoader that every screen uses for thumbnails and photos.
 */
public class NVApplication extends Application {
    /**
     * Null until onCreate runs, so getContext must not be called before the application has been
     * created.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Application.onCreate runs before any activity, so every screen finds the ImageLoader
        // ready.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
    }

    public static Context getContext() {
        return context;
    }
}
