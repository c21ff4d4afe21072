/*
 * Reads each switch from a JVM system property; THEMES_FROM_LOCAL_DISK checks
 * "livewallpaper.config.THEMES_FROM_LOCAL_DISK" for "true" in any case.
 */
package com.privolor.livewallpaper.util;

/**
 * Feature switches, each off unless the system property "livewallpaper.config.NAME" is "true".
 */
public enum Config {
    THEMES_FROM_LOCAL_DISK;

    public boolean isEnabled() {
        return Boolean.getBoolean("livewallpaper.config." + name());
    }
}
