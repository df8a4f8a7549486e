package com.alnoro.jallator.tools;

import android.util.Log;

/**
 * Reports caught errors. The analytics back end is not part of this build, so each report goes to
 * the log, under the tag "ErrorReporter" unless the caller names one.
 */
public class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    public static void sendExceptionToGA(Throwable e) {
        Log.e(TAG, "exception", e);
    }

    public static void sendExceptionToGA(Throwable e, String detail) {
        Log.e(TAG, detail, e);
    }

    public static void sendExceptionToGA(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }
}
