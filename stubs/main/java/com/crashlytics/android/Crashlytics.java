// Stand-in for the Crashlytics crash-reporting service, not the real library: what would be
// reported is written to logcat instead.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
