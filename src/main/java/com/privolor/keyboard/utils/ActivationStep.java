/*
 * Groups keyboard activation event types; SwitchTheme's shortName is final and set once, when the
 * event is created.
 */
package com.privolor.keyboard.utils;

/**
 * Steps of the keyboard activation, posted on the GlobalEventBus.
 */
public class ActivationStep {

    /** Switch the keyboard to the installed theme with this short name. */
    public static class SwitchTheme {
        public final String shortName;

        public SwitchTheme(String shortName) {
            this.shortName = shortName;
        }
    }
}
