/*
 * Sends ad impression, click and show events to Firebase Analytics, Singular and Facebook app
 * events. The static impression handler sends revenue to Singular first. If the value is positive,
 * it then logs paid-impression and revenue events to Firebase, plus tagged copies while the static
 * revenueTag is set, and a purchase and a revenue event to Facebook. Instance methods read the
 * theme name, the Firebase instance and the Singular flag once, at construction, and use them for
 * per-format click and show events. Their Firebase logging is wrapped in try/catch, so a failure
 * there is only written to the log.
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
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.util.AppState;
import com.privolor.livewallpaper.util.Utility;

import java.math.BigDecimal;
import java.util.Currency;

public class AdAnalyticsHelper {
    /**
     * Read once from ThemeSettings when the helper is built, so a later colour change is not seen
     * by this instance; sent as the "color" parameter of native events.
     */
    private String themeName;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Fixed at construction and only gates the Singular.event calls of the on* methods; the static
     * revenue path sends to Singular regardless of it.
     */
    private boolean singularEnabled;

    /**
     * Static, so it is shared by every caller. While it is non-null, the impression handler logs
     * extra events whose names embed the tag; while it is null, only the base events go out.
     */
    public static String revenueTag;

    public AdAnalyticsHelper(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        themeName = ThemeSettings.getColor(context);
        singularEnabled = Utility.isSingularEnabled(context);
    }

    /**
     * Singular receives the revenue before the value check, so a zero or negative impression still
     * reaches Singular even though every Firebase and Facebook event below is skipped.
     */
    public static void onAdImpressionEvent(Context context, AdValue adValue, ResponseInfo responseInfo, String adUnitId) {
        Log.d("AdAnalyticsHelper", "onAdImpressionEvent");

        sendSingularAdRevenue(adValue, responseInfo, adUnitId);

        if (adValue.getValueMicros() <= 0) {
            Log.d("AdAnalyticsHelper", "ad value invalid");
            return;
        }

        // event paid_ad_impression
        Bundle bundle = new Bundle();
        // The raw micro amount is kept as a long here, while the revenue events below carry the
        // converted decimal value.
        bundle.putLong("valuemicros", adValue.getValueMicros());
        bundle.putString("currency", adValue.getCurrencyCode());
        bundle.putString("precision", String.valueOf(adValue.getPrecisionType()));
        bundle.putString("adunitid", adUnitId);
        // With a null responseInfo the "network" key is simply absent from the bundle.
        if (responseInfo != null) {
            bundle.putString("network", responseInfo.getMediationAdapterClassName());
        }
        FirebaseAnalytics.getInstance(context).logEvent("paid_ad_impression", bundle);

        if (revenueTag != null) {
            FirebaseAnalytics.getInstance(context).logEvent("paid_ad_impression_" + revenueTag, bundle);
        }

        // event user_rev_impression_real
        double adValueUsd = (double) adValue.getValueMicros() / 1000000;
        Bundle paramsImpressionReal = new Bundle();
        paramsImpressionReal.putString("currency", adValue.getCurrencyCode());
        paramsImpressionReal.putDouble("value", adValueUsd);
        FirebaseAnalytics.getInstance(context).logEvent("user_rev_impression_real", paramsImpressionReal);
        if (revenueTag != null) {
            FirebaseAnalytics.getInstance(context).logEvent("troas_" + revenueTag + "_user_rev_impression_real", paramsImpressionReal);
        }

        // fb purchase event
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        // The BigDecimal is built from Double.toString, so it holds the short decimal text such as
        // 0.0015 rather than the full binary expansion of the double. Currency.getInstance throws
        // for a code it does not know, and that exception is not caught in this method.
        logger.logPurchase(new BigDecimal(Double.toString(adValueUsd)), Currency.getInstance(adValue.getCurrencyCode()));

        // Fb event of ad revenue impression
        Bundle fbParams = new Bundle();
        fbParams.putString("fb_currency", adValue.getCurrencyCode());
        logger.logEvent("user_rev_impression", adValueUsd, fbParams);
    }

    /**
     * Uses the same micros-to-units conversion as the handler above. The network name is attached
     * only when responseInfo is present.
     */
    private static void sendSingularAdRevenue(AdValue adValue, ResponseInfo responseInfo, String adUnitId) {
        double adValueUsd = (double) adValue.getValueMicros() / 1000000;
        SingularAdData adData = new SingularAdData("AdMob",
                adValue.getCurrencyCode(),
                adValueUsd);
        adData.withAdUnitId(adUnitId);
        if (responseInfo != null) {
            adData.withNetworkName(responseInfo.getMediationAdapterClassName());
        }
        Singular.adRevenue(adData);
    }

    private void sendNativeClickEvent(String color, int clicks, String place) {
        try {
            // When StringUtils reports the theme colour empty, "nocolor" is sent instead, so the
            // parameter always has a value.
            if (StringUtils.isEmpty(color))
                color = "nocolor";
            Bundle bundle = new Bundle();
            bundle.putString("color", color);
            bundle.putInt("count", clicks);
            bundle.putString("place", place);
            firebaseAnalytics.logEvent("click_admob_native", bundle);
        } catch (Exception e) {
            Log.e("AdAnalyticsHelper", "sendEvent", e);
        }
    }

    private void sendInterstitialClickEvent(String action, String place) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("place", place);
            firebaseAnalytics.logEvent("click_admob_interstitial", bundle);
        } catch (Exception e) {
            Log.e("AdAnalyticsHelper", "sendEventAdmobInterstitialClick", e);
        }
    }

    private void sendInterstitialShowEvent(String action, String place) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("place", place);
            firebaseAnalytics.logEvent("show_admob_interstitial", bundle);
        } catch (Exception e) {
            Log.e("AdAnalyticsHelper", "sendEventAdmobInterstitialShow", e);
        }
    }

    private void sendNativeShowEvent(String color, String place) {
        try {
            if (StringUtils.isEmpty(color))
                color = "nocolor";
            Bundle bundle = new Bundle();
            bundle.putString("color", color);
            bundle.putString("place", place);
            firebaseAnalytics.logEvent("show_admob_native", bundle);
        } catch (Exception e) {
            Log.e("AdAnalyticsHelper", "sendEventAdmobNativeShow", e);
        }
    }

    private void sendRewardedClickEvent(String place) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("place", place);
            firebaseAnalytics.logEvent("click_admob_rewarded", bundle);
        } catch (Exception e) {
            Log.e("AdAnalyticsHelper", "sendEventAdmobRewardedClick", e);
        }
    }

    private void sendRewardedShowEvent(String place) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("place", place);
            firebaseAnalytics.logEvent("show_admob_rewarded", bundle);
        } catch (Exception e) {
            Log.e("AdAnalyticsHelper", "sendEventAdmobRewardedShow", e);
        }
    }

    /**
     * Generic one-parameter Firebase event, used for the activity-state report and the click-level
     * event.
     */
    private void sendEvent(String event, String key, String value) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(key, value);
            firebaseAnalytics.logEvent(event, bundle);
        } catch (Exception e) {
            Log.e("AdAnalyticsHelper", "sendEvent", e);
        }
    }

    /**
     * Logs only when a state is recorded and the activity is not resumed. The state's enum name is
     * sent, so the event captures interstitials shown while the activity was in some other state.
     */
    void reportActivityStateOnInterstitialShow() {
        try {
            AppState.ActivityState activityState = AppState.getInstance().activityState;
            if (activityState == null)
                return;
            if (activityState.isResumed())
                return;
            sendEvent("app_state_on_interstitial_show", "state", activityState.name());
        } catch (Exception e) {
            Log.e("AdAnalyticsHelper", "activityStateOnAdmobInterstitialShow", e);
        }
    }

    public void onBannerClick(String place) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("place", place);
            firebaseAnalytics.logEvent("click_admob_banner", bundle);
        } catch (Exception e) {
            Log.e("AdAnalyticsHelper", "onAdmobBannerClick", e);
        }
    }

    public void onBannerShow(String place) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("place", place);
            firebaseAnalytics.logEvent("show_admob_banner", bundle);
        } catch (Exception e) {
            Log.e("AdAnalyticsHelper", "onAdmobBannerShow", e);
        }
    }

    /**
     * Firebase event first, then a Singular event only when Singular was enabled at construction;
     * the show and rewarded variants below follow the same order.
     */
    void onInterstitialClick(String action, String place) {
        sendInterstitialClickEvent(action, place);
        if (singularEnabled) {
            Singular.event("Interstitial_Click");
        }
    }

    void onInterstitialShow(String action, String place) {
        sendInterstitialShowEvent(action, place);
        if (singularEnabled) {
            Singular.event("Interstitial_Show");
        }
    }

    /**
     * The level event goes through Firebase, not the Facebook logger. It fires only when the count
     * passed in is exactly 4; a count of 3 or 5 skips it.
     */
    public void onNativeClick(int clicks, String place) {
        sendNativeClickEvent(themeName, clicks, place);
        if (4 == clicks) {
            sendEvent("fb_mobile_level_achieved",
                    "fb_level", String.valueOf(4));
        }
        if (singularEnabled) {
            Singular.event("Native_Click");
        }
    }

    public void onNativeShow(String place) {
        sendNativeShowEvent(themeName, place);
        if (singularEnabled) {
            Singular.event("Native_Show");
        }
    }

    void onRewardedClick(String place) {
        sendRewardedClickEvent(place);
        if (singularEnabled) {
            Singular.event("Rewarded_Click");
        }
    }

    void onRewardedShow(String place) {
        sendRewardedShowEvent(place);
        if (singularEnabled) {
            Singular.event("Rewarded_Show");
        }
    }

    /**
     * The duration is logged as given, so its unit is whatever the caller measured.
     */
    public void sendAdTimeSpent(String name, long duration, int clicksTotal) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            bundle.putLong("duration", duration);
            bundle.putInt("clicks_total", clicksTotal);
            firebaseAnalytics.logEvent("ad_time_spent", bundle);
        } catch (Exception e) {
            Log.e("AdAnalyticsHelper", "sendElapsedTimeSinceAdClick", e);
        }
    }
}
