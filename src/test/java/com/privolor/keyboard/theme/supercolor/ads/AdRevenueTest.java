/*
 * Checks how ad revenue is turned into analytics events. AdRevenueManager multiplies revenue and
 * tags Firebase events by waterfall group. It also fires one-time high-LTV milestone events from
 * accumulated revenue, and batches small amounts before reporting them to Facebook and Singular.
 * AdAnalyticsHelper sends one impression or click to each SDK. Each test sets remote values first,
 * then tracks revenue and reads the recorded event lists, clearing them between phases so later
 * checks see only new events.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.singular.sdk.Singular;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class AdRevenueTest extends AdsTestBase {

    /**
     * Records banner revenue with no waterfall index. Micros are millionths of a dollar, so 2500
     * is 0.0025.
     */
    private void track(long micros) {
        AdRevenueManager.trackAdRevenue(app, usd(micros), INFO, "i", AdRevenueManager.adTypeBanner);
    }

    @Test
    public void revenueEventsCarryMultipliedValuesAndWaterfallNames() {
        // The multiplier is 2 with the default LINEAR type. Group high holds unit a and group low
        // holds unit b, and only low is a tROAS tag.
        remote("firebase_roas_multiplier_val", 2, "confad_waterfall_v3_country_config",
                "{\"enabled_waterfall_groups\":{\"high\":[\"a\"],\"low\":[\"b\"]},\"troas_tags\":[\"low\"]}");
        // Unit b sits at waterfall index 1. The real value is 0.0025, and the multiplied value is
        // 2 × 0.0025 = 0.005. That multiplied value also goes to the per-index _w1 event and to
        // the _low event for b's tagged group.
        AdRevenueManager.trackAdRevenueAtIndex(app, usd(2500), INFO, "b", AdRevenueManager.adTypeNative, 1);
        assertEquals(0.0025, event("user_rev_impression_real").getDouble("value"), 1e-9);
        assertEquals(0.005, event("user_rev_impression_real_multiplied").getDouble("value"), 1e-9);
        assertEquals(0.005, event("user_rev_impression_real_w1").getDouble("value"), 1e-9);
        assertEquals(0.005, event("user_rev_impression_real_low").getDouble("value"), 1e-9);
        assertTrue(events().contains("user_rev_impression_high"));

        FirebaseAnalytics.EVENTS.clear();
        // remote() replaces the whole config, so the waterfall groups set above are gone.
        remote("firebase_roas_multiplier_val", 2, "firebase_roas_multiplier_type", "exp");
        AdRevenueManager.trackAdRevenue(app, usd(500000), INFO, "i", AdRevenueManager.adTypeInterstitial);
        // Under exp, the multiplied value for 0.5 USD with multiplier 2 is √2 − 1, about 0.414,
        // rather than the linear 1.0.
        assertEquals(Math.sqrt(2) - 1, event("user_rev_impression_real_multiplied").getDouble("value"), 1e-9);
        // With no waterfall config, the _ad_no_waterf event is sent and no group event is.
        assertTrue(events().contains("user_rev_impression_real_ad_no_waterf"));
        assertFalse(events().contains("user_rev_impression_high"));

        FirebaseAnalytics.EVENTS.clear();
        // Zero revenue sends no Firebase event at all.
        track(0);
        assertTrue(FirebaseAnalytics.EVENTS.isEmpty());
    }

    @Test
    public void highLtvMilestonesAreSentOnce() {
        // The first milestone threshold is 0.004 by default and the second is 0.001. The ZZ entry
        // is not used here, so the default applies.
        remote("high_ltv_countries_map", "{\"default\":0.004}", "high_ltv_2nd_countries_map", "{\"ZZ\":9,\"default\":0.001}");
        // 0.0025 passes only the 0.001 threshold, so only the 2nd milestone fires.
        track(2500);
        assertEquals(asList("user_rev_high_ltv_2nd"), ltvEvents());
        // The total of 0.005 now passes 0.004, so the first milestone and a per-impression
        // high-LTV event fire. The 2nd milestone is not sent again.
        track(2500);
        assertEquals(asList("user_rev_impression_high_ltv", "user_rev_high_ltv"), ltvEvents());
        // At a total of 0.0075 both milestones are done, but each impression still sends the
        // impression event.
        track(2500);
        assertEquals(asList("user_rev_impression_high_ltv"), ltvEvents());
        // The accumulated value keeps growing after the milestones: 3 × 0.0025.
        assertEquals(0.0075f, ThemeSettings.getFirebaseAccumulatedHighLtv(app), 1e-6f);
    }

    /**
     * Returns and then clears the LTV event names, so each check sees the events of one tracking
     * call only.
     */
    private static List<String> ltvEvents() {
        List<String> names = events().stream().filter(n -> n.contains("ltv")).collect(Collectors.toList());
        FirebaseAnalytics.EVENTS.clear();
        return names;
    }

    @Test
    public void smallRevenueIsBatchedForFacebookAndSingularUntil0001() {
        // The Facebook and Singular paths run only when their manifest keys are present.
        enableSdks();
        remote("enable_fb_purchase_event", true, "enable_singular_threshold", true);
        // 0.0004 + 0.0003 = 0.0007 stays under 0.001, so nothing is sent and the sum is kept.
        track(400);
        track(300);
        assertTrue(AppEventsLogger.EVENTS.isEmpty());
        assertTrue(Singular.AD_REVENUE.isEmpty());
        assertEquals(0.0007f, ThemeSettings.getAccumulatedAdRevenue(app), 1e-7f);

        // Adding 0.0005 brings the sum to 0.0012. That is sent once to both SDKs and the sum
        // resets to 0.
        track(500);
        assertEquals(0.0012, AppEventsLogger.EVENTS.get(0).valueToSum, 1e-7);
        assertEquals(0.0012, Singular.AD_REVENUE.get(0).revenue, 1e-7);
        assertEquals(0f, ThemeSettings.getAccumulatedAdRevenue(app), 0f);

        // Without enable_singular_threshold, Singular receives each 0.0004 at once while Facebook
        // keeps batching.
        remote("enable_fb_purchase_event", true);
        track(400);
        assertEquals(0.0004, Singular.AD_REVENUE.get(1).revenue, 1e-7);
        assertEquals(1, AppEventsLogger.EVENTS.size());
    }

    @Test
    public void analyticsHelperReportsToEachSdk() {
        // A non-null revenueTag adds tag-suffixed and troas_ prefixed copies. It is a static
        // field, so it is reset to null before the asserts so later tests are not affected.
        AdAnalyticsHelper.revenueTag = "t1";
        AdAnalyticsHelper.onAdImpressionEvent(app, usd(2500), INFO, "unit");
        AdAnalyticsHelper.revenueTag = null;
        assertEquals(asList("paid_ad_impression", "paid_ad_impression_t1", "user_rev_impression_real",
                "troas_t1_user_rev_impression_real"), events());
        assertEquals(2500, event("paid_ad_impression").getLong("valuemicros"));
        assertEquals("AdMobAdapter", event("paid_ad_impression").getString("network"));
        assertEquals("user_rev_impression", AppEventsLogger.EVENTS.get(1).name);
        assertEquals(0.0025, AppEventsLogger.EVENTS.get(1).valueToSum, 1e-9);
        assertEquals("unit", Singular.AD_REVENUE.get(0).adUnitId);
        FirebaseAnalytics.EVENTS.clear();
        // A zero value with null info sends no Firebase events but still reaches Singular.
        AdAnalyticsHelper.onAdImpressionEvent(app, usd(0), null, "unit");
        assertTrue(events().isEmpty());
        assertEquals(2, Singular.AD_REVENUE.size());

        AdAnalyticsHelper helper = new AdAnalyticsHelper(app);
        helper.onInterstitialClick("admob_interstitial", "home");
        helper.onNativeClick(4, "home");
        assertEquals("home", event("click_admob_interstitial").getString("place"));
        // A native click without a colour reports nocolor, and level 4 is sent as the string "4".
        assertEquals("nocolor", event("click_admob_native").getString("color"));
        assertEquals("4", event("fb_mobile_level_achieved").getString("fb_level"));
        // Clicks reach Singular only after its manifest key is set.
        assertTrue(Singular.EVENTS.isEmpty());
        enableSdks();
        new AdAnalyticsHelper(app).onInterstitialClick("admob_interstitial", "home");
        assertEquals(asList("Interstitial_Click"), Singular.EVENTS);
    }
}
