/*
 * Immutable analytics names built with a Builder; DEFAULT has no source, and AdmobBannerLoader
 * falls back to it when given null.
 */
package com.privolor.keyboard.theme.supercolor.ads;

/**
 * Names under which a loader's ads are reported: the source screen of natives and the
 * interstitial and banner names.
 */
public class AdAnalyticsParams {
    public static final AdAnalyticsParams DEFAULT = new AdAnalyticsParams(null);

    /**
     * The screen the ads are shown on; null means the loader's own name is used.
     */
    public final String source;
    /**
     * These two names are the same for every instance; only source varies, through the Builder.
     */
    public final String interstitialName = "admob_interstitial";
    public final String bannerName = "admob_banner";

    private AdAnalyticsParams(String source) {
        this.source = source;
    }

    public static Builder getInstance() {
        return new Builder();
    }

    /**
     * A Builder left without setSource builds params with the same content as DEFAULT, but as a
     * new instance.
     */
    public static class Builder {
        private String source;

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public AdAnalyticsParams build() {
            return new AdAnalyticsParams(source);
        }
    }
}
