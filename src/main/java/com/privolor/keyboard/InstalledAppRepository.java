/*
 * Static registry of the themes folder: init fixes its location, and getThemeDir and isInstalled
 * build on it. WaveApp.onCreate calls init.
 */
package com.privolor.keyboard;

import android.content.Context;

import java.io.File;

/**
 * The keyboard themes installed on disk: ThemeDownloadHelper unzips each theme into
 * getThemeDir(shortName) under the app's files.
 */
public class InstalledAppRepository {

    private static File themesDir;

    /** Called when the app starts and by ThemeDownloadHelper; until then no theme is known to be installed. */
    public static synchronized void init(Context context) {
        themesDir = new File(context.getApplicationContext().getFilesDir(), "keyboardThemes");
    }

    public static synchronized File getThemeDir(String shortName) {
        return themesDir == null ? null : new File(themesDir, shortName);
    }

    /** A theme is installed when its folder exists and holds files. */
    public static boolean isInstalled(String shortName) {
        File dir = getThemeDir(shortName);
        // list() returns null for a missing folder or an I/O error and an empty array for an empty
        // folder; all three count as not installed.
        String[] files = dir == null ? null : dir.list();
        return files != null && files.length > 0;
    }
}
