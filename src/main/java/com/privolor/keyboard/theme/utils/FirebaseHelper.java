/*
 * Sends both kinds of report to logcat under the "FirebaseHelper" tag: exceptions at error level
 * with their stack trace, and key/value pairs at warning level as key=value.
 */
package com.privolor.keyboard.theme.utils;

import android.util.Log;

/**
 * Crash reporting: non-fatal exceptions and the key/value context that goes with them, written to
 * the log.
 */
public class FirebaseHelper {
    private static final String TAG = "FirebaseHelper";

    public static void logException(Exception e) {
        Log.e(TAG, "non-fatal exception", e);
    }

    public static void logKeyValue(String key, String value) {
        Log.w(TAG, key + "=" + value);
    }
}
