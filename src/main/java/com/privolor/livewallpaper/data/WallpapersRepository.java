/*
 * Scans the packages folder and publishes a fresh list to AppManagerWallpapers, replacing the
 * previous one, so a deleted package disappears on the next scan. Each package is named after its
 * folder and typed from its wallpaper.json. setContext must run before fetchInstalledApps, because
 * the scan uses the stored application context.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the live wallpapers installed on disk: each non-empty package folder under
 * WallpaperDiskManager's "downloadedThemes/" dir, and hands them to AppManagerWallpapers.
 */
public class WallpapersRepository {

    private static final WallpapersRepository INSTANCE = new WallpapersRepository();

    private Context context;

    public static WallpapersRepository get() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void fetchInstalledApps(String reason) {
        Log.d("WallpapersRepository", "fetchInstalledApps: " + reason);
        List<LiveWallpaper> wallpapers = new ArrayList<>();
        // Top-level files are skipped; a null array, which comes from a read error, publishes an
        // empty list.
        File[] dirs = WallpaperDiskManager.getAppsDir(context, "downloadedThemes/").listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                String[] files = dir.list();
                if (files != null && files.length > 0) {
                    wallpapers.add(new LiveWallpaper(dir.getName(), readType(dir)));
                }
            }
        }
        AppManagerWallpapers.getInstance(context).setApps(wallpapers);
    }

    private static String readType(File dir) {
        File config = new File(dir, "wallpaper.json");
        if (!config.isFile()) {
            return "";
        }
        try {
            // Reads the file whole; a missing type key, a missing file, or any read or parse error
            // all give "".
            byte[] json = new byte[(int) config.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(config))) {
                in.readFully(json);
            }
            return new JSONObject(new String(json, "UTF-8")).optString("type");
        } catch (IOException | JSONException e) {
            Log.e("WallpapersRepository", "readType " + dir, e);
            return "";
        }
    }
}
