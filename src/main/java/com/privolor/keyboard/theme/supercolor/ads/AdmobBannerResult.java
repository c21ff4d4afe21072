/*
 * Holds a banner load outcome. FAILED is one shared instance with a null adView, and success()
 * wraps a loaded view, so callers compare with FAILED or test adView.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import com.google.android.gms.ads.BaseAdView;

/**
 * The outcome of a banner load: the loaded view, or FAILED.
 */
public class AdmobBannerResult {
    public static final AdmobBannerResult FAILED = new AdmobBannerResult(null);

    public final BaseAdView adView;

    private AdmobBannerResult(BaseAdView adView) {
        this.adView = adView;
    }

    public static AdmobBannerResult success(BaseAdView adView) {
        return new AdmobBannerResult(adView);
    }
}
