/*
 * Writes one boolean to the app's default shared preferences; apply() saves it asynchronously, so
 * the call returns before the write reaches disk.
 */
package com.privolor.keyboard.settings;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * User-level flags of the keyboard app.
 */
public class UserSettings {

    /**
     * Whether the user has clicked the non-startup interstitial.
     */
    public static void setInterstitialClicked(Context context, boolean clicked) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("key_pref_interstitial_clicked", clicked).apply();
    }
}
