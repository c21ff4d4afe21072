/*
 * Checks on disk for a wallpaper's resources under package com.privolor.livewallpaper.<shortName>;
 * for example, supercolor gives com.privolor.livewallpaper.supercolor.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.content.Context;

import com.privolor.livewallpaper.data.WallpaperDiskManager;

public class WallpaperHelper {

    /** True once DownloadPackageService has unzipped the wallpaper's package. */
    public static boolean isWallpaperDownloaded(Context context, String shortName) {
        return WallpaperDiskManager.appResourcesExist(context, "com.privolor.livewallpaper." + shortName, shortName);
    }
}
