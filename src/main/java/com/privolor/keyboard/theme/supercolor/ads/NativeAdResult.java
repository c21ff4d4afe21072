/*
 * Base type whose flags all default to false; each subclass overrides only those that describe it.
 */
package com.privolor.keyboard.theme.supercolor.ads;

/**
 * The outcome of one native ad request: an AdMob ad or an error.
 */
public abstract class NativeAdResult {
    public boolean isSuccess() {
        return false;
    }

    public boolean isAdmobUnified() {
        return false;
    }

    public boolean isError() {
        return false;
    }
}
