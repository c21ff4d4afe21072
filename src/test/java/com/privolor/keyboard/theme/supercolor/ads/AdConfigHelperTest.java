/*
 * Checks that AdConfigHelper turns remote-config values into typed settings. With nothing set,
 * each getter returns its built-in default. Set values are parsed, and malformed or out-of-range
 * ones fall back to defaults. Values come from remote(), which AdsTestBase empties before each
 * test, so the first test sees no keys at all.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privolor.keyboard.data.FullScreenAdsConfig;

import org.junit.Test;

public class AdConfigHelperTest extends AdsTestBase {

    @Test
    public void unsetKeysGiveTheDefaults() {
        assertEquals(2, AdConfigHelper.getInterstitialClicksToDisable());
        assertEquals(3, AdConfigHelper.getGlobalAdClicksToDisableNatives());
        assertEquals(1, AdConfigHelper.getMinNumberOfScreenChanges());
        assertEquals(2, AdConfigHelper.getNativesBufferSize());
        // With no map set, any country reads as 1.
        assertEquals(1f, AdConfigHelper.getCountryFloatValue("US", "high_ltv_countries_map"), 0);
        assertEquals(AdConfigHelper.RoasMultiplierType.LINEAR, AdConfigHelper.getRoasMultiplierType());
        assertTrue(AdConfigHelper.getWaterfallHomeGroups().isEmpty());
        assertTrue(AdConfigHelper.getWaterfallCountryConfig().getEnabledWaterfallGroups().isEmpty());
        FullScreenAdsConfig fullScreen = AdConfigHelper.getFullScreenAdsConfig();
        assertEquals("enabled", fullScreen.homeButtonClick.status);
        assertEquals(2, fullScreen.homeButtonClick.frequency);
        assertEquals("disabled", fullScreen.backCarousel.status);
    }

    @Test
    public void remoteValuesAreParsed() {
        // Keys and values alternate, and each value has the form its getter must accept: a JSON
        // string, a number or a word.
        remote("high_ltv_countries_map", "{\"US\":0.5,\"default\":2}",
                "confad_waterfall_native_home", "[[\"a\",\"b\"],[],[\"c\"]]",
                "confad_waterfall_native_carousel", "not json",
                "confad_natives_buffer_size", -1,
                "firebase_roas_multiplier_type", "Exp", "unlock_button_color", "purple",
                "confad_waterfall_v3_country_config", "{\"enabled_waterfall_groups\":{\"w\":[\"a\"]},\"troas_tags\":[\"w\"]}");
        assertEquals(0.5f, AdConfigHelper.getCountryFloatValue("US", "high_ltv_countries_map"), 0);
        // DE is not in the map, so the "default" entry, 2, is used.
        assertEquals(2f, AdConfigHelper.getCountryFloatValue("DE", "high_ltv_countries_map"), 0);
        // Empty inner arrays are dropped, so [[a,b],[],[c]] becomes two groups.
        assertEquals(asList(asList("a", "b"), asList("c")), AdConfigHelper.getWaterfallHomeGroups());
        // Unparseable JSON gives an empty list rather than an exception.
        assertTrue(AdConfigHelper.getWaterfallCarouselGroups().isEmpty());
        // A buffer size of -1 is rejected and the default 2 comes back.
        assertEquals(2, AdConfigHelper.getNativesBufferSize());
        // The type name is matched regardless of case, so "Exp" reads as EXP.
        assertEquals(AdConfigHelper.RoasMultiplierType.EXP, AdConfigHelper.getRoasMultiplierType());
        // An unknown colour name falls back to BLUE.
        assertEquals(AdConfigHelper.UnlockButtonColor.BLUE, AdConfigHelper.getUnlockButtonColor());
        assertEquals(asList("w"), AdConfigHelper.getWaterfallCountryConfig().getTroasTags());
        assertEquals(asList("a"), AdConfigHelper.getWaterfallCountryConfig().getEnabledWaterfallGroups().get("w"));

        // The country config is read again on each call, so broken JSON now gives empty tags even
        // though a good value was read before.
        remote("confad_waterfall_v3_country_config", "{broken");
        assertTrue(AdConfigHelper.getWaterfallCountryConfig().getTroasTags().isEmpty());
    }
}
