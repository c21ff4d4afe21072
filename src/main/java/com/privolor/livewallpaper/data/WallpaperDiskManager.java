/*
 * Resolves package folders under the app's private files directory, creating the parent folder on
 * demand.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;

import java.io.File;

/**
 * Folders under the app's files dir that hold the downloaded wallpaper packages.
 */
public class WallpaperDiskManager {
    private static final String DOWNLOADED_THEMES = "downloadedThemes/";

    public static File getAppsDir(Context context, String subdir) {
        File dir = new File(context.getFilesDir(), subdir);
        // The result is ignored: mkdirs also returns false when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    /**
     * True when the package's folder under "downloadedThemes/" exists and is not empty.
     */
    public static boolean appResourcesExist(Context context, String packageName, String shortname) {
        String[] files = new File(getAppsDir(context, DOWNLOADED_THEMES), packageName).list();
        // list() is null for a missing folder or a plain file, so both count as absent.
        return files != null && files.length > 0;
    }
}
