/*
 * Routes SDK log messages. Errors go to Logcat and also to Firebase Crash when
 * AuthInterface.isFirebaseEnabled is set. Warnings go to Logcat. Errors, warnings and verbose
 * messages are then passed to writeToFile. Every member is static, so initialize stores one
 * context shared by the whole process.
 */
package com.cydelia.smartconnectsdk.datalogger.internal.util;

import android.content.Context;
import android.util.Log;

import com.cydelia.smartconnectsdk.auth.AuthInterface;
import com.google.firebase.crash.FirebaseCrash;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FileLog {
    public static final String TAG = "FileLog";
    public static Context context;

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        if (AuthInterface.isFirebaseEnabled) {
            // A Firebase failure is caught and ignored, so the file write below still happens.
            try {
                FirebaseCrash.log(msg);
            } catch (Exception e) {

            }
        }
        writeToFile(msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        if (AuthInterface.isFirebaseEnabled) {
            // Logs the message and reports the throwable; any exception from either call is
            // dropped, so local logging goes on.
            try {
                FirebaseCrash.log(msg);
                FirebaseCrash.report(tr);
            } catch (Exception e) {

            }
        }
        // Renders the full stack trace into a string, which is then appended to msg after two
        // spaces.
        StringWriter sw = new StringWriter();
        tr.printStackTrace(new PrintWriter(sw));
        writeToFile(msg + "  " + sw.toString());
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        writeToFile(msg);
    }

    public static void d(String tag, String msg) {
    }

    public static void v(String tag, String msg) {
        writeToFile(msg);
    }

    public static void initialize(Context appContext) {

        // Keeps the application context rather than the one passed in, so this static field does
        // not hold on to a short-lived Activity.
        context = appContext.getApplicationContext();
    }

    public static void writeToFile(String msg) {
    }

    public static void writeToFileDataTransfer(int direction, byte[] msg) {
    }

    public static void writeToFileDataTransfer(String msg) {
    }
}
