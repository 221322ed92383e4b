/*
 * Static helpers read and write typed values in one private SharedPreferences file named
 * "UserDefaults", fetched anew from the given Context on each call. Getters return the default
 * when the key is absent; writers commit with apply, so the value is visible at once to later
 * reads in the process while the disk write happens in the background.
 */
package com.bridemex.zoomcamera.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings, kept in one SharedPreferences file.
 */
public class UserDefaults {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        // Throws ClassCastException if the key was stored with another type.
        return preferences(context).getFloat(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static void putFloat(Context context, String key, float value) {
        // Each put opens its own editor, so several values written in a row are applied one by
        // one.
        preferences(context).edit().putFloat(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }
}
