/*
 * Gson model in which each JSON key maps to one Placement. A key absent from the JSON leaves its
 * field null, and absent Placement fields keep Java defaults (null, 0, false).
 */
package com.privolor.keyboard.data;

import com.google.gson.annotations.SerializedName;

/**
 * The remote full-screen ads config: for each placement, whether it is enabled, how often it
 * shows and whether a click in the session holds it back.
 */
public class FullScreenAdsConfig {
    @SerializedName("ad_home_button_click")
    public Placement homeButtonClick;
    @SerializedName("ad_back_carousel")
    public Placement backCarousel;
    @SerializedName("ad_back_preview")
    public Placement backPreview;
    @SerializedName("ad_carousel_cta_click")
    public Placement carouselCtaClick;

    public static class Placement {
        public String status;
        public int frequency;
        @SerializedName("session_click_cooldown")
        public boolean sessionClickCooldown;
    }
}
