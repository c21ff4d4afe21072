package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.List;

/**
 * Stand-in for Google Mobile Ads: loads native ads. Each ad a test queued with AdFill.fill (up to
 * the number asked) reaches the native listener on the main thread; with none queued the ad
 * listener gets no fill (onAdFailedToLoad). Clicks and impressions of the ads go to the ad
 * listener.
 */
public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        nativeListener = builder.nativeListener;
        adListener = builder.adListener;
    }

    public void loadAds(AdRequest request, int maxNumberOfAds) {
        final List<AdValue> fills = AdFill.take(adUnitId, maxNumberOfAds);
        AdFill.answer(() -> {
            if (fills.isEmpty()) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdFill.noFill());
                }
                return;
            }
            for (AdValue value : fills) {
                nativeListener.onNativeAdLoaded(new NativeAd(adUnitId, value, adListener));
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        /**
         * The context is ignored here, unlike the SDK, which needs it to load ads; loadAds ignores
         * its AdRequest too.
         */
        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
