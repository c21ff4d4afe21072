/*
 * Opens one preferences file named after the package plus a fixed suffix, in multi-process mode,
 * so each getSharedPreferences call rechecks the file for changes made by other processes.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The named preferences store shared by the app's processes (keyboard, wallpaper, call screen).
 */
public class MultiprocessPreferences {

    private static final String NAME = "_multiprocess_preferences";

    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + NAME, Context.MODE_MULTI_PROCESS);
    }
}
