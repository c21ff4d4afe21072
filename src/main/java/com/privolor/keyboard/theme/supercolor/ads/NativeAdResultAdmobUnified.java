/*
 * A successful native result: isSuccess and isAdmobUnified are true, and isError stays false.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * A loaded AdMob native ad, with its own id and the time it arrived.
 */
public class NativeAdResultAdmobUnified extends NativeAdResult {
    public final NativeAd nativeAd;
    public final String adId;
    public final long timestamp;

    public NativeAdResultAdmobUnified(NativeAd nativeAd, String adId, long timestamp) {
        this.nativeAd = nativeAd;
        // adId comes from a random UUID in the loader, so equal ads still get distinct ids;
        // timestamp is in epoch milliseconds.
        this.adId = adId;
        this.timestamp = timestamp;
    }

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public boolean isAdmobUnified() {
        return true;
    }
}
