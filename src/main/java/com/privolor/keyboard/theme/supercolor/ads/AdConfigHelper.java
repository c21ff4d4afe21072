/*
 * Static accessors over Firebase Remote Config for ad behaviour. Each call reads
 * FirebaseRemoteConfig.getInstance() at that moment, so results follow the currently active
 * config. Many getters return the raw value. Others clamp it or substitute a default when it is
 * unset or out of range, map strings to enums with a fixed fallback, or parse JSON into country
 * maps, waterfall groups and config objects.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.privolor.keyboard.data.FullScreenAdsConfig;
import com.privolor.keyboard.data.WaterfallCountryConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Utility class for reading ad configurations from remote config
 */
public class AdConfigHelper {
    public static boolean retryPlacementsSameWaterfall() {
        return FirebaseRemoteConfig.getInstance().getBoolean("confad_retry_placements_same_waterfall");
    }

    /**
     * The key holds a JSON object mapping country codes to numbers. Lookup tries the exact
     * country, then "default", then falls back to 1. With {"US":5,"default":2}, "US" gives 5 and
     * "DE" gives 2. An empty string returns 1 before any parsing, and malformed JSON or a
     * non-numeric entry is caught and also yields 1.
     */
    public static float getCountryFloatValue(String countryCode, String key) {
        String jsonOfCountriesMap = FirebaseRemoteConfig.getInstance().getString(key);
        if (jsonOfCountriesMap.isEmpty())
            return 1f;
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(jsonOfCountriesMap, JsonObject.class);
            if (jsonObject.has(countryCode)) {
                return jsonObject.get(countryCode).getAsFloat();
            }
            if (jsonObject.has("default")) {
                return jsonObject.get("default").getAsFloat();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1f;
    }

    public static boolean keepAdViewUntilNewAd() {
        return FirebaseRemoteConfig.getInstance().getBoolean("confad_keep_ad_view_until_new_ad");
    }

    public static boolean navigateToCarouselAfterLwApplying() {
        return FirebaseRemoteConfig.getInstance().getBoolean("navigate_to_carousel_after_lw_applying");
    }

    public static boolean isDownloadLwInPreview() {
        return FirebaseRemoteConfig.getInstance().getBoolean("download_lw_in_preview");
    }

    public static long getInterstitialClicksToDisable() {
        long val = FirebaseRemoteConfig.getInstance().getLong("confad_interstitial_ad_clicks_to_disable_interstitials");
        // An unset key reads as 0, so zero or any negative value becomes 2.
        return val > 0 ? val : 2;
    }

    public static long getLoadAdEmptyBufferDisplaysStep() {
        return FirebaseRemoteConfig.getInstance().getLong("confad_load_ad_if_emptybuffer_displays_step");
    }

    public static boolean isSingleItemSeenBuffer() {
        return FirebaseRemoteConfig.getInstance().getBoolean("confad_singleitem_seen_buffer");
    }

    public static long getGlobalAdClicksToDisableNatives() {
        long val = FirebaseRemoteConfig.getInstance().getLong("confad_global_ad_clicks_to_disable_natives");
        // Same substitution as above, with 3 as the fallback.
        return val <= 0 ? 3 : val;
    }


    public static long getMinNumberOfScreenChanges() {
        long val = FirebaseRemoteConfig.getInstance().getLong("confad_min_number_of_screen_changes");
        // Enforces a minimum of 1: 0 or a negative value gives 1, while 5 stays 5.
        return val > 1 ? val : 1;
    }

    public static long getImpressionTimeOnScreenMillis() {
        return FirebaseRemoteConfig.getInstance().getLong("confad_impression_time_on_screen_milis");
    }

    public static boolean useFifoSeenAds() {
        return FirebaseRemoteConfig.getInstance().getBoolean("confad_use_fifo_seen_ads");
    }

    public static boolean useNativeInDownloadThemeDialog() {
        return FirebaseRemoteConfig.getInstance().getBoolean("use_native_in_download_theme_dialog");
    }

    public static boolean isShowNativeInstantlyInDownloadThemeDialog() {
        return FirebaseRemoteConfig.getInstance().getBoolean("show_native_instantly_in_download_theme_dialog");
    }

    public static boolean resetWaterfallIfSuccessfulRequestLast() {
        return FirebaseRemoteConfig.getInstance().getBoolean("confad_reset_waterfall_if_successful_request_last");
    }

    public static boolean sortFreshAdsBuffer() {
        return FirebaseRemoteConfig.getInstance().getBoolean("confad_sort_fresh_ads_buffer");
    }

    public static boolean sortUsedAdsBuffer() {
        return FirebaseRemoteConfig.getInstance().getBoolean("confad_sort_used_ads_buffer");
    }

    public static boolean cycleUsedAdsIfNoFreshAdsAvailable() {
        return FirebaseRemoteConfig.getInstance().getBoolean("confad_cycle_used_ads_if_no_fresh_ads_available");
    }

    public static int getMaxAdRequests() {
        // The long is narrowed to int, so a value outside the int range keeps only its low 32
        // bits; the other int getters below do the same.
        return (int) FirebaseRemoteConfig.getInstance().getLong("confad_max_ad_requests");
    }

    public static int getMaxSuccessfulAdRequests() {
        return (int) FirebaseRemoteConfig.getInstance().getLong("confad_max_successful_ad_requests");
    }

    public static int getMaxInterstImpressions() {
        return (int) FirebaseRemoteConfig.getInstance().getLong("confad_max_interst_impressions");
    }

    public static int getMaxNativeImpressions() {
        return (int) FirebaseRemoteConfig.getInstance().getLong("confad_max_native_impressions");
    }

    /**
     * Days since install after which natives stop loading. An unset key gives 0, no limit.
     */
    public static long getNativeDaysLimit() {
        return FirebaseRemoteConfig.getInstance().getLong("confad_max_native_days_since_install");
    }

    public static int getMaxTotalImpressions() {
        return (int) FirebaseRemoteConfig.getInstance().getLong("confad_max_total_impressions");
    }

    public static boolean isEnableFbPurchaseEvent() {
        return FirebaseRemoteConfig.getInstance().getBoolean("enable_fb_purchase_event");
    }

    public static boolean isEnableUnlockLwBsd() {
        return FirebaseRemoteConfig.getInstance().getBoolean("enable_unlock_lw_bsd");
    }

    public static boolean isEnableSetupCsOrKbBsd() {
        return FirebaseRemoteConfig.getInstance().getBoolean("enable_setup_cs_or_kb_bsd");
    }

    public static boolean isEnableApplyLwBsd() {
        return FirebaseRemoteConfig.getInstance().getBoolean("enable_apply_lw_bsd");
    }

    public static boolean isEnableUnlockCsOrKbBsd() {
        return FirebaseRemoteConfig.getInstance().getBoolean("enable_unlock_cs_or_kb_bsd");
    }

    public static boolean isEnableDefaultCsOrKbBsd() {
        return FirebaseRemoteConfig.getInstance().getBoolean("enable_default_cs_or_kb_bsd");
    }

    public static boolean isEnableSingularThreshold() {
        return FirebaseRemoteConfig.getInstance().getBoolean("enable_singular_threshold");
    }

    public static boolean showApplyBtnInDownloadThemeDialog() {
        return FirebaseRemoteConfig.getInstance().getBoolean("show_apply_btn_in_download_theme_dialog");
    }

    public static long getNativesBufferSize() {
        long val = FirebaseRemoteConfig.getInstance().getLong("confad_natives_buffer_size");
        // Unset or non-positive sizes fall back to a buffer of 2.
        return val > 0 ? val : 2;
    }

    /**
     * Constant, with no remote key behind it.
     */
    public static long getUnitValue() {
        return 1L;
    }

    public static double getRoasMultiplierValue() {
        double val = FirebaseRemoteConfig.getInstance().getDouble("firebase_roas_multiplier_val");
        // Floors the multiplier at 1: unset (0) or 0.5 gives 1, and 1.5 stays 1.5. With the
        // multiplier at least 1 and a positive revenue, the EXP formula in AdRevenueManager
        // (multiplier^value - 1) never drops below 0.
        return val < 1 ? 1 : val;
    }

    public enum RoasMultiplierType {LINEAR, EXP}

    public static RoasMultiplierType getRoasMultiplierType() {
        String type = FirebaseRemoteConfig.getInstance().getString("firebase_roas_multiplier_type");
        try {
            // Uppercasing with Locale.US makes "linear" or "Exp" match on any device locale. An
            // empty or unknown string makes valueOf throw, and the catch returns LINEAR. The three
            // enum getters below work the same way, each with its own fallback.
            return RoasMultiplierType.valueOf(type.toUpperCase(Locale.US));
        } catch (Exception ignored) {
            return RoasMultiplierType.LINEAR;
        }
    }


    public enum TopbarColor {WHITE, AUTOCOLOR}

    public static TopbarColor getTopbarColor() {
        String colorStr = FirebaseRemoteConfig.getInstance().getString("topbar_color");
        try {
            return TopbarColor.valueOf(colorStr.toUpperCase(Locale.US));
        } catch (Exception ignored) {
            return TopbarColor.WHITE;
        }
    }


    public enum UnlockButtonColor {TRANSPARENT, WHITE, BLUE}

    public static UnlockButtonColor getUnlockButtonColor() {
        String colorStr = FirebaseRemoteConfig.getInstance().getString("unlock_button_color");
        try {
            return UnlockButtonColor.valueOf(colorStr.toUpperCase(Locale.US));
        } catch (Exception ignored) {
            return UnlockButtonColor.BLUE;
        }
    }

    public enum CarouselAdLayout {ROUNDED_CORNERS, FULL_WIDTH}

    public static CarouselAdLayout getCarouselAdLayout() {
        String layoutStr = FirebaseRemoteConfig.getInstance().getString("carousel_ad_layout");
        try {
            return CarouselAdLayout.valueOf(layoutStr.toUpperCase(Locale.US));
        } catch (Exception ignored) {
            return CarouselAdLayout.ROUNDED_CORNERS;
        }
    }

    /**
     * The key holds a JSON array of string arrays. For example, [["a","b"],[],["c"]] gives
     * [["a","b"],["c"]], because empty or null groups are dropped and later groups move down in
     * index. An empty or malformed top-level string throws JSONException, which is caught and
     * returns the groups gathered so far. A Gson error on one element is not a JSONException and
     * is not caught here.
     */
    public static List<List<String>> getWaterfallGroups(String key) {
        List<List<String>> groups = new ArrayList<>();
        String jsonOfListOfGroups = FirebaseRemoteConfig.getInstance().getString(key);
        try {
            JSONArray jArr = new JSONArray(jsonOfListOfGroups);
            if (jArr.length() == 0)
                return new ArrayList<>();
            // A new Gson is created for each element; each element is re-serialised with toString
            // and parsed as a list of strings.
            for (int i = 0; i < jArr.length(); i++) {
                Gson gson = new Gson();
                List<String> group = gson.fromJson(jArr.get(i).toString(),
                        new TypeToken<List<String>>() {
                        }.getType());
                if (group != null && !group.isEmpty()) {
                    groups.add(group);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return groups;
    }

    public static List<List<String>> getWaterfallUnlockGroups() {
        return getWaterfallGroups("confad_waterfall_native_unlock");
    }

    public static List<List<String>> getWaterfallHomeGroups() {
        return getWaterfallGroups("confad_waterfall_native_home");
    }

    public static List<List<String>> getWaterfallCarouselGroups() {
        return getWaterfallGroups("confad_waterfall_native_carousel");
    }

    public static List<List<String>> getWaterfallLwPreviewGroups() {
        return getWaterfallGroups("confad_waterfall_native_lw_preview");
    }

    public static List<List<String>> getWaterfallInterstMultiuseGroups() {
        return getWaterfallGroups("confad_waterfall_interst_multiuse");
    }

    public static WaterfallCountryConfig getWaterfallCountryConfig() {
        String configStr = FirebaseRemoteConfig.getInstance().getString("confad_waterfall_v3_country_config");
        WaterfallCountryConfig waterfallCountryConfig = null;
        try {
            Gson gson = new Gson();
            waterfallCountryConfig = gson.fromJson(configStr, new TypeToken<WaterfallCountryConfig>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Gson yields null for an empty string, and a parse failure is caught, so callers always
        // get an object: either the parsed config or a default-constructed one.
        return waterfallCountryConfig != null ? waterfallCountryConfig : new WaterfallCountryConfig();
    }

    public static FullScreenAdsConfig getFullScreenAdsConfig() {
        String configStr = FirebaseRemoteConfig.getInstance().getString("confad_fullscreen_ads");
        // When the key is empty, a built-in JSON default is used: the home button placement is
        // enabled with frequency 2, the other three placements are disabled with frequency 3, and
        // all have session cooldown off.
        if (configStr.isEmpty())
            configStr = "{\"ad_home_button_click\":{\"status\":\"enabled\",\"frequency\":2,\"session_click_cooldown\":false},\"ad_back_carousel\":{\"status\":\"disabled\",\"frequency\":3,\"session_click_cooldown\":false},\"ad_back_preview\":{\"status\":\"disabled\",\"frequency\":3,\"session_click_cooldown\":false},\"ad_carousel_cta_click\":{\"status\":\"disabled\",\"frequency\":3,\"session_click_cooldown\":false}}";
        Gson gson = new Gson();
        // Unlike the waterfall country config, parse errors here are not caught, and a null result
        // is not replaced.
        return gson.fromJson(configStr, new TypeToken<FullScreenAdsConfig>() {
        }.getType());
    }
}
