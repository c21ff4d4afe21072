/*
 * Failed result: only isError is true, and errorCode keeps the SDK's LoadAdError code as given.
 */
package com.privolor.keyboard.theme.supercolor.ads;

/**
 * A native ad request that failed, with the SDK's error code (3 is no fill).
 */
public class NativeAdResultError extends NativeAdResult {
    public final int errorCode;

    public NativeAdResultError(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public boolean isError() {
        return true;
    }
}
