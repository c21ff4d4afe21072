/*
 * Processes each paid ad impression. After rejecting null or non-positive values, it logs Firebase
 * revenue events (plain, multiplied, and per waterfall group). It then checks three
 * country-dependent lifetime-value thresholds against a persisted running total and updates that
 * total. Finally it feeds a second persisted accumulator that batches small amounts before
 * forwarding them to Facebook and Singular. The threshold checks must see the total from before
 * this impression, which is why the total is written only after them. State shared across calls
 * lives in ThemeSettings: the running total, the one-time sent flags and the batch accumulator.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.ResponseInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;
import com.privolor.keyboard.data.WaterfallCountryConfig;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.utils.GDPRHelper;
import com.privolor.livewallpaper.util.Utility;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;

public final class AdRevenueManager {

    // public API

    public static String adTypeNative = "native";
    public static String adTypeInterstitial = "interstitial";
    public static String adTypeRewardedVideo = "rewarded_video";
    public static String adTypeBanner = "banner";

    /**
     * An index of -1 means the impression belongs to no waterfall group, so its multiplied revenue
     * goes to the "no waterfall" event.
     */
    public static void trackAdRevenue(Context context, AdValue value, ResponseInfo info, String adUnitId, String adType) {
        trackAdRevenueAtIndex(context, value, info, adUnitId, adType, -1);
    }

    /**
     * Track revenue for specific adType and placement
     *
     * @param context    current context
     * @param adValue    value of ad impression
     * @param adUnitId   admob ad unit id
     * @param adType     ad type (native, interstitial etc.)
     * @param waterfallIndex index of the waterfall group, or -1 if none
     */
    public static void trackAdRevenueAtIndex(Context context, AdValue adValue, ResponseInfo responseInfo, String adUnitId, String adType,
                                             int waterfallIndex) {
        Log.d("AdRevenueManager", "onAdImpressionEvent");

        if (adValue == null || adValue.getValueMicros() <= 0) {
            Log.d("AdRevenueManager", "invalid ad value");
            return;
        }

        sendUserRevenueEvents(context, adValue, adType, waterfallIndex);

        // Read before the threshold helpers run, so they compare against the total before this
        // impression.
        float currentTotalRevenue = ThemeSettings.getFirebaseAccumulatedHighLtv(context);
        String countryCode = GDPRHelper.getCountryCode(context);
        // send high LTV event
        sendHighLtvEvent(context, adValue, AdConfigHelper.getCountryFloatValue(countryCode, "high_ltv_countries_map"), currentTotalRevenue);
        sendHighLtvGroupEvent(context, adValue, AdConfigHelper.getCountryFloatValue(countryCode, "high_ltv_2nd_countries_map"), currentTotalRevenue, "2nd");
        sendHighLtvGroupEvent(context, adValue, AdConfigHelper.getCountryFloatValue(countryCode, "high_ltv_3rd_countries_map"), currentTotalRevenue, "3rd");

        // Update total revenue accumulator
        ThemeSettings.setFirebaseAccumulatedHighLtv(context, currentTotalRevenue + (float) adValue.getValueMicros() / 1000000);

        accumulateAdRevenue(context, adValue, responseInfo, adUnitId);
    }

    private static void sendSingularRevenue(float total, String currencyCode, ResponseInfo responseInfo, String adUnitId) {
        SingularAdData adData = new SingularAdData("AdMob",
                currencyCode,
                total);
        adData.withAdUnitId(adUnitId).withNetworkName(responseInfo.getMediationAdapterClassName());
        Singular.adRevenue(adData);
    }

    private static void accumulateAdRevenue(Context context, AdValue adValue, ResponseInfo responseInfo, String adUnitId) {
        // Example: a stored 0.0004 plus 500 micros gives 0.0009, which is below 0.001, so it is
        // only saved. A further 300 micros gives 0.0012: that amount is sent as a Facebook
        // purchase (when enabled), and to Singular when threshold mode is on, and the accumulator
        // resets to 0.
        float revenueUsd = (float) ((double) adValue.getValueMicros() / 1000000);
        boolean isThresholdEnabled = AdConfigHelper.isEnableSingularThreshold();
        float total = ThemeSettings.getAccumulatedAdRevenue(context) + revenueUsd;
        if (total >= 0.001f) {
            // Facebook event
            String currency = adValue.getCurrencyCode();
            if (Utility.isFacebookEnabled(context)) {
                if (AdConfigHelper.isEnableFbPurchaseEvent()) {
                    AppEventsLogger logger = AppEventsLogger.newLogger(context);
                    logger.logPurchase(
                            new BigDecimal(Float.toString(total)),
                            Currency.getInstance(currency));
                }
            }
            // Singular event
            if (Utility.isSingularEnabled(context) && isThresholdEnabled) {
                sendSingularRevenue(total, currency, responseInfo, adUnitId);
            }

            // Resetting only inside the branch means the sub-threshold remainder carries over to
            // the next impression.
            total = 0; // reset
        }

        ThemeSettings.setAccumulatedAdRevenue(context, total);

        // Singular gets either batched sums (threshold mode on) or each impression's own amount
        // (threshold mode off), never both for the same impression.
        if (Utility.isSingularEnabled(context) && !isThresholdEnabled) {
            sendSingularRevenue(revenueUsd, adValue.getCurrencyCode(), responseInfo, adUnitId);
        }
    }

    private static void sendUserRevenueEvents(Context context, AdValue adValue, String adType, int waterfallIndex) {
        double adValueUsd = (double) adValue.getValueMicros() / 1000000;

        // send realtime revenue event
        Bundle paramsImpressionReal = new Bundle();
        paramsImpressionReal.putString("currency", adValue.getCurrencyCode());
        paramsImpressionReal.putDouble("value", adValueUsd);
        FirebaseAnalytics.getInstance(context).logEvent("user_rev_impression_real", paramsImpressionReal);

        // send realtime revenue multiplied event
        AdConfigHelper.RoasMultiplierType roasType = AdConfigHelper.getRoasMultiplierType();
        double multiplier = AdConfigHelper.getRoasMultiplierValue();
        Bundle paramsImpressionRealMulti = new Bundle();
        // LINEAR gives multiplier * value; EXP gives multiplier^value - 1. With multiplier 2 and
        // value 0.01, LINEAR gives 0.02 and EXP gives about 0.00696.
        double multValue = roasType == AdConfigHelper.RoasMultiplierType.LINEAR ? multiplier * adValueUsd : Math.pow(multiplier, adValueUsd) - 1;
        paramsImpressionRealMulti.putString("currency", adValue.getCurrencyCode());
        paramsImpressionRealMulti.putDouble("value", multValue);
        FirebaseAnalytics.getInstance(context).logEvent("user_rev_impression_real_multiplied", paramsImpressionRealMulti);

        // send high revenue impression event
        if (waterfallIndex > -1) {
            FirebaseAnalytics.getInstance(context).logEvent("user_rev_impression_high", paramsImpressionReal);
        }

        // revenue for native ads from a waterfall group
        if (adType.equals(adTypeNative) && waterfallIndex > -1) {
            FirebaseAnalytics.getInstance(context).logEvent("user_rev_impression_real_w" + waterfallIndex,
                    paramsImpressionRealMulti);

            // send special event for TROAS groups
            WaterfallCountryConfig waterfallCountryConfig = AdConfigHelper.getWaterfallCountryConfig();
            LinkedHashMap enabledWaterfallsDefault = waterfallCountryConfig.getEnabledWaterfallGroups();
            List<String> troasTags = waterfallCountryConfig.getTroasTags();
            ArrayList<String> waterfallsDefaultNames = new ArrayList<>(enabledWaterfallsDefault.keySet());
            // The index is used against the enabled-group keys in the map's iteration order. It
            // must be below the map's size, otherwise get throws IndexOutOfBoundsException.
            String currentWaterfallName = waterfallsDefaultNames.get(waterfallIndex);
            if (troasTags.contains(currentWaterfallName)) {
                FirebaseAnalytics.getInstance(context).logEvent("user_rev_impression_real_" + currentWaterfallName,
                        paramsImpressionRealMulti);
            }

        } else { // ad without a waterfall index
            FirebaseAnalytics.getInstance(context).logEvent("user_rev_impression_real_ad_no_waterf",
                    paramsImpressionRealMulti);
        }
    }

    /**
     * Example with threshold 1: a total of 1.2 takes the first branch and logs the impression's
     * own value. A total of 0.98 with a 0.03 impression takes the second branch and logs 1.01. A
     * total of 0.5 logs nothing. The threshold event user_rev_high_ltv fires at most once, guarded
     * by a persisted flag.
     */
    private static void sendHighLtvEvent(Context context, AdValue adValue, float ltvThreshold, float currentTotalRevenue) {
        double adValueUsd = (double) adValue.getValueMicros() / 1000000;
        boolean isHighLtvEventSent = ThemeSettings.hasSentFirebaseHighLtvEventOnce(context);
        Bundle paramsImpressionHighLtv = new Bundle();
        Bundle paramsHighLtv = new Bundle();
        paramsImpressionHighLtv.putString("currency", adValue.getCurrencyCode());
        paramsHighLtv.putString("currency", adValue.getCurrencyCode());
        paramsHighLtv.putDouble("value", ltvThreshold);

        // case when total revenue already reached the ltv threshold
        if (currentTotalRevenue >= ltvThreshold) {
            paramsImpressionHighLtv.putDouble("value", adValueUsd);
            FirebaseAnalytics.getInstance(context).logEvent("user_rev_impression_high_ltv", paramsImpressionHighLtv);

            if (!isHighLtvEventSent) {
                FirebaseAnalytics.getInstance(context).logEvent("user_rev_high_ltv", paramsHighLtv);
                ThemeSettings.setFirebaseHighLtvEventSent(context, true);
            }
        }

        // case when this impression makes total revenue reach the ltv threshold
        else if (currentTotalRevenue + adValueUsd >= ltvThreshold) {
            // In this branch the logged value is the cumulative total including this impression,
            // not the impression alone.
            paramsImpressionHighLtv.putDouble("value", currentTotalRevenue + (float) adValueUsd);
            FirebaseAnalytics.getInstance(context).logEvent("user_rev_impression_high_ltv", paramsImpressionHighLtv);

            if (!isHighLtvEventSent) {
                FirebaseAnalytics.getInstance(context).logEvent("user_rev_high_ltv", paramsHighLtv);
                ThemeSettings.setFirebaseHighLtvEventSent(context, true);
            }
        }
    }

    /**
     * Sends only the one-time threshold event, with a separate sent flag per group key such as
     * "2nd" or "3rd"; there is no per-impression event in this helper.
     */
    private static void sendHighLtvGroupEvent(Context context, AdValue adValue, float ltvThreshold, float currentTotalRevenue, String keyOfLtvGroup) {
        double adValueUsd = (double) adValue.getValueMicros() / 1000000;
        boolean isHighLtvEventSent = ThemeSettings.hasSentFirebaseHighLtvEventOnceFor(context, keyOfLtvGroup);
        Bundle paramsHighLtv = new Bundle();
        paramsHighLtv.putString("currency", adValue.getCurrencyCode());
        paramsHighLtv.putDouble("value", ltvThreshold);
        if ((currentTotalRevenue >= ltvThreshold
                || currentTotalRevenue + adValueUsd >= ltvThreshold)
                && !isHighLtvEventSent) {
            FirebaseAnalytics.getInstance(context).logEvent("user_rev_high_ltv_" + keyOfLtvGroup, paramsHighLtv);
            ThemeSettings.setFirebaseHighLtvEventSentFor(context, keyOfLtvGroup, true);
        }
    }

}
