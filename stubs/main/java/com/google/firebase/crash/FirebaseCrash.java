// Stand-in for the Firebase Crash Reporting service, not the real library: what would be
// reported is written to logcat instead.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static final String TAG = "FirebaseCrash";

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logcat(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
