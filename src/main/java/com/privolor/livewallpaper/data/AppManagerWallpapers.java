/*
 * Keeps one process-wide map from package name to LiveWallpaper; setApps, which is
 * package-private, replaces the whole map, and lookups go by name.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The installed live wallpapers, by package name, as WallpapersRepository last found them. */
public class AppManagerWallpapers {

    private static AppManagerWallpapers instance;

    private final Map<String, LiveWallpaper> apps = Collections.synchronizedMap(new HashMap<>());

    public static synchronized AppManagerWallpapers getInstance(Context context) {
        if (instance == null) {
            instance = new AppManagerWallpapers();
        }
        return instance;
    }

    void setApps(List<LiveWallpaper> wallpapers) {
        // Holding the map's own lock across clear and refill keeps readers from seeing a
        // half-built map; a later duplicate package name overwrites an earlier one.
        synchronized (apps) {
            apps.clear();
            for (LiveWallpaper wallpaper : wallpapers) {
                apps.put(wallpaper.getPackageName(), wallpaper);
            }
        }
    }

    public LiveWallpaper getAppByPackageName(String packageName) {
        return apps.get(packageName);
    }
}
