/*
 * Loads Typefaces from app assets by path and keeps them in a static table so each font is created
 * once per process.
 */
package com.cydelia.smartconnect.util;

import android.content.Context;
import android.graphics.Typeface;

import com.crashlytics.android.Crashlytics;

import java.util.Hashtable;

/**
 * Cache for custom fonts to prevent repeated fetching
 */

public class FontCache {
    public static Hashtable<String, Typeface> fontCache = new Hashtable<>();

    public static Typeface get(String name, Context context) {
        Typeface tf = fontCache.get(name);
        if(tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), name);
            }
            catch (Exception e) {
                Crashlytics.log("Crash when trying to get custom font.");
                Crashlytics.logException(e);
                // Failures are logged to Crashlytics and return null without caching, so the next
                // call retries the load.
                return null;
            }
            fontCache.put(name, tf);
        }
        return tf;
    }
}
