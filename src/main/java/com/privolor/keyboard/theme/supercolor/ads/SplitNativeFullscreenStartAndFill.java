/*
 * Holds the remote flag in a lazily built singleton.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Remote switch "split_native_fullscreen_start_and_fill", read once per process; the
 * customization screen sizes its native requests by it.
 */
public class SplitNativeFullscreenStartAndFill {
    private static SplitNativeFullscreenStartAndFill instance;

    public final boolean enabled;

    private SplitNativeFullscreenStartAndFill() {
        // Read once, at the first getInstance(); values activated later are ignored until the
        // process restarts.
        enabled = FirebaseRemoteConfig.getInstance().getBoolean("split_native_fullscreen_start_and_fill");
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized SplitNativeFullscreenStartAndFill getInstance() {
        if (instance == null) {
            instance = new SplitNativeFullscreenStartAndFill();
        }
        return instance;
    }
}
