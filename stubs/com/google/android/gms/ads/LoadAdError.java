package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads: why a load failed (code 3 is no fill).
 */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
