/*
 * Reads the remote flag on every call, so a newly activated Remote Config value takes effect at
 * once.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class OnboardingConfigHelper {

    /** Remote switch for the onboarding flow (keyboard detail / local themes). */
    public static boolean isEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean("enable_onboarding");
    }
}
