/*
 * Pairs a package name with its configured type; isTypeCamera needs exactly "camera", so a
 * different case, an empty string or null gives false.
 */
package com.privolor.livewallpaper.data;

/**
 * A live wallpaper package unzipped on disk. Its "wallpaper.json" names the type, e.g.
 * {"type":"camera"} for one drawn over the camera picture.
 */
public class LiveWallpaper {
    private final String packageName;
    private final String type;

    public LiveWallpaper(String packageName, String type) {
        this.packageName = packageName;
        this.type = type;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isTypeCamera() {
        return "camera".equals(type);
    }
}
