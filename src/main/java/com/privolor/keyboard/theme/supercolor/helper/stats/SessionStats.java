/*
 * Caches a first-run flag derived from a stored preference.
 */
package com.privolor.keyboard.theme.supercolor.helper.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Tells whether this run of the app is its first since install.
 */
public class SessionStats {
    private static Boolean firstSession;

    /**
     * Decided once per process: the first process to ask marks the install as seen, and it stays
     * the first session for its whole life.
     */
    public static synchronized boolean isFirstSession(Context context) {
        if (firstSession == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Computed before the write below, so the very first call finds false stored and
            // reports true.
            firstSession = !prefs.getBoolean("key_pref_session_seen", false);
            // apply() writes asynchronously; the cached value, not the preference, answers all
            // later calls in this process.
            prefs.edit().putBoolean("key_pref_session_seen", true).apply();
        }
        return firstSession;
    }
}
