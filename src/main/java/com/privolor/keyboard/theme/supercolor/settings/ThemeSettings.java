/*
 * Keeps the app's persisted settings as static getter and setter pairs over three stores: the
 * default SharedPreferences for most flags, counters and strings, MultiprocessPreferences for the
 * premium, reward and split11 values, and WaveApp's multiprocess preferences for the wallpaper
 * display options. The class holds no fields, so every value lives in one of these stores and is
 * fetched again through the Context passed to each call. Counters are raised by reading, adding
 * one and writing back. Reward data is kept as Gson JSON, and computeRewardItemTimes derives
 * unlock times and states for a reward list before it is saved. Paired wallpaper lookups combine a
 * string resource with the loaded ConfigResponse.
 */
package com.privolor.keyboard.theme.supercolor.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.WaveApp;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.callscreen.MultiprocessPreferences;
import com.privolor.keyboard.theme.supercolor.reward.RewardItem;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.WallpaperDiskManager;
import com.privolor.livewallpaper.reward.RewardSettings;
import com.privolor.livewallpaper.util.Utility;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Keys are literal strings repeated in each getter and its setter, so both sides of a pair have to
 * change together; renaming a key leaves values stored under the old name unread, and existing
 * installs then get the getter's default.
 */
public class ThemeSettings {

    /**
     * Returns "" until setFirstButton has stored a non-empty value.
     */
    public static String getFirstButton(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("firstbutton", "");
    }

    public static void setFirstButton(Context context, String newValue) {
        // Null and empty values are ignored, so this setter can replace the stored value but can
        // never clear it back to "".
        if (StringUtils.isEmpty(newValue)) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("firstbutton", newValue).apply();
    }


    public static String getMainFeature(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("mainfeature", "");
    }

    /**
     * True only when the stored main feature is exactly "lw"; the "" default and any other text,
     * including a different letter case, give false.
     */
    public static boolean isLiveWallpaperMode(Context context) {
        return "lw".equals(getMainFeature(context));
    }

    public static void setMainFeature(Context context, String newValue) {
        // Same guard as setFirstButton: an empty value leaves the previous main feature in place.
        if (StringUtils.isEmpty(newValue)) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("mainfeature", newValue).apply();
    }

    public static String getKeyboardApp(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("keyboardapp", "");
    }

    public static void setKeyboardApp(Context context, String newValue) {
        // Rejects null and the empty string before writing; whitespace-only text still passes and
        // is stored.
        if (newValue == null || "".equals(newValue)) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("keyboardapp", newValue).apply();
    }




    public static String getColor(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is the literal "nocolor", not "", so a caller testing for an unset color has
        // to compare against that string.
        return prefs.getString("color", "nocolor");
    }

    public static void setColor(Context context, String newValue) {
        if (StringUtils.isEmpty(newValue)) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes to disk synchronously and returns a success flag, which is dropped here;
        // unlike the apply calls elsewhere in this class, the value is on disk by the time this
        // call returns.
        prefs.edit().putString("color", newValue).commit();
    }

    /**
     * One-way flag: nothing in this class writes false back, so once marked the referrer reads as
     * read for as long as the preferences exist.
     */
    public static void markInstallReferrerRead(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("key_pref_install_referrer_read", true).apply();
    }

    public static boolean isInstallReferrerRead(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("key_pref_install_referrer_read", false);
    }

    /**
     * Uses commit so the new count is persisted before it is returned; the first call on a fresh
     * install returns 1.
     */
    public static int incrementTestDeeplinkCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int count = prefs.getInt("key_pref_test_deeplink_count", 0);
        count++;
        prefs.edit().putInt("key_pref_test_deeplink_count", count).commit();
        return count;
    }

    /**
     * Read, add one, write back, return the new value: with a stored 2 this writes and returns 3.
     * apply updates the in-memory preferences at once, so a following getAdsClicksThisSession
     * already sees 3 before the disk write finishes.
     */
    public static int incrementAdsClicksThisSession(Context context) {
        int adsClicks = getAdsClicksThisSession(context);
        adsClicks++;
        setAdsClicksThisSession(context, adsClicks);
        return adsClicks;
    }

    /**
     * The session counters are plain persisted ints; they return to zero only when a caller passes
     * 0 to the matching setter.
     */
    public static int getAdsClicksThisSession(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("key_pref_ads_clicks_this_session", 0);
    }

    public static void setAdsClicksThisSession(Context context, int newValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("key_pref_ads_clicks_this_session", newValue)
                .apply();
    }

    /**
     * Impressions are counted apart from clicks under their own key, with the same read, add and
     * write steps as incrementAdsClicksThisSession.
     */
    public static int incrementAdsImpressionsThisSession(Context context) {
        int adsViewCount = getAdsImpressionsThisSession(context);
        adsViewCount++;
        setAdsImpressionsThisSession(context, adsViewCount);
        return adsViewCount;
    }

    public static int getAdsImpressionsThisSession(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("key_pref_ads_impressions_this_session", 0);
    }

    public static void setAdsImpressionsThisSession(Context context, int newValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("key_pref_ads_impressions_this_session", newValue)
                .apply();
    }

    /**
     * Two interstitial click counters exist under different keys: this session count, which has a
     * public setter, and key_pref_interstitial_click_count, whose setter is private.
     */
    public static int getInterstitialAdsClicksThisSession(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                "key_pref_interstitial_ads_clicks_this_session", 0);
    }

    public static void setInterstitialAdsClicksThisSession(Context context, int newValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("key_pref_interstitial_ads_clicks_this_session", newValue)
                .apply();
    }

    public static int incrementInterstitialAdsClicksThisSession(Context context) {
        int adsClicks = getInterstitialAdsClicksThisSession(context);
        adsClicks++;
        setInterstitialAdsClicksThisSession(context, adsClicks);
        return adsClicks;
    }

    public static int incrementInterstImpressionsThisSession(Context context) {
        int adsViewCount = getInterstImpressionsThisSession(context);
        adsViewCount++;
        setInterstImpressionsThisSession(context, adsViewCount);
        return adsViewCount;
    }

    public static int getInterstImpressionsThisSession(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                "key_pref_interst_impressions_this_session", 0);
    }

    public static void setInterstImpressionsThisSession(Context context, int newValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("key_pref_interst_impressions_this_session", newValue).apply();
    }

    /**
     * Private, so incrementInterstitialClickCount is the only writer and this count only grows.
     */
    private static void setInterstitialClickCount(Context context, int newValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("key_pref_interstitial_click_count", newValue)
                .apply();
    }

    /**
     * Returns the count after the increment; a stored 4 becomes 5.
     */
    public static int incrementInterstitialClickCount(Context context) {
        int count = getInterstitialClickCount(context);
        count++;
        setInterstitialClickCount(context, count);
        return count;
    }

    public static int getInterstitialClickCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_pref_interstitial_click_count", 0);
    }

    /**
     * Private for the same reason as setInterstitialClickCount: the native-ad count can only be
     * raised through incrementNativeAdClickCount.
     */
    private static void setNativeAdClickCount(Context context, int newValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("key_pref_native_ad_click_count", newValue)
                .apply();
    }

    public static int incrementNativeAdClickCount(Context context) {
        int count = getNativeAdClickCount(context);
        count++;
        setNativeAdClickCount(context, count);
        return count;
    }

    public static int getNativeAdClickCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_pref_native_ad_click_count", 0);
    }

    /**
     * This session count, not the lifetime count in key_pref_native_ad_click_count, is the value
     * hasExceededAdsClickLimit checks.
     */
    public static int getNativeAdsClicksThisSession(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("key_pref_native_ads_clicks_this_session", 0);
    }

    public static void setNativeAdsClicksThisSession(Context context, int newValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("key_pref_native_ads_clicks_this_session", newValue).apply();
    }

    public static int incrementNativeAdsClicksThisSession(Context context) {
        int adsClicks = getNativeAdsClicksThisSession(context);
        adsClicks++;
        setNativeAdsClicksThisSession(context, adsClicks);
        return adsClicks;
    }

    /**
     * Only the native-ad session clicks are compared, not the general or interstitial counters.
     * With a configured limit of 3, counts 0 to 2 return false and 3 or more return true, since
     * the test is >=; a limit of 0 makes this true even with no clicks.
     */
    public static boolean hasExceededAdsClickLimit(Context context) {
        return getNativeAdsClicksThisSession(context) >= AdConfigHelper.getGlobalAdClicksToDisableNatives();
    }

    /**
     * This and the following mark methods only ever write true and their readers default to false,
     * so each flag records that the action happened at least once.
     */
    public static void markClickGetKeyboard(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_click_get_keyboard", true).apply();
    }

    public static boolean isClickGetKeyboard(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_click_get_keyboard", false);
    }

    public static void markClickSetKeyboard(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_click_set_keyboard", true).apply();
    }

    public static boolean isClickSetKeyboard(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_click_set_keyboard", false);
    }

    public static void markClickApplyWallpaper(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_click_apply_wallpaper", true).apply();
    }

    public static boolean isClickApplyWallpaper(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_click_apply_wallpaper", false);
    }

    public static void markClickSetWallpaper(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_click_set_wallpaper", true).apply();
    }

    public static boolean isClickSetWallpaper(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_click_set_wallpaper", false);
    }

    public static void markClickPopupExitApplyLw(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_click_popup_exit_apply_lw", true).apply();
    }

    public static boolean isClickPopupExitApplyLw(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_click_popup_exit_apply_lw", false);
    }

    /**
     * Builds one key per item: shortname "sample" gives "unlocked_kb_sample". The kb, cs and lw
     * prefixes keep separate namespaces, so a shortname unlocked in one still reads locked in the
     * others; a null shortname concatenates to the text "null".
     */
    public static void markKbUnlocked(Context context, String shortname) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("unlocked_kb_" + shortname, true).apply();
    }

    /**
     * A shortname that was never marked reads false.
     */
    public static boolean isKbUnlocked(Context context, String shortname) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("unlocked_kb_" + shortname, false);
    }

    public static void markCsUnlocked(Context context, String shortname) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("unlocked_cs_" + shortname, true).apply();
    }

    public static boolean isCsUnlocked(Context context, String shortname) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("unlocked_cs_" + shortname, false);
    }

    public static void markLwUnlocked(Context context, String shortname) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("unlocked_lw_" + shortname, true).apply();
    }

    public static boolean isLwUnlocked(Context context, String shortname) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("unlocked_lw_" + shortname, false);
    }

    /**
     * The key has a double underscore, unlike activate_cs_displayed; it must stay exactly as
     * written or flags already stored are no longer found.
     */
    public static void markActivateKbDisplayed(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("activate__kb_displayed", true).apply();
    }

    public static boolean isActivateKbDisplayed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("activate__kb_displayed", false);
    }

    public static void markActivateCsDisplayed(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("activate_cs_displayed", true).apply();
    }

    public static boolean isActivateCsDisplayed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("activate_cs_displayed", false);
    }

    public static void markNotifRemindWallpaperShown(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_notif_remind_wallpaper_shown", true).apply();
    }

    public static boolean isNotifRemindWallpaperShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_notif_remind_wallpaper_shown", false);
    }

    /**
     * Unlike the mark methods, these boolean setters take a value, so the flag can also be turned
     * back off.
     */
    public static void setMainScreenSeen(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_main_screen_seen", value).apply();
    }

    public static boolean isMainScreenSeen(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_main_screen_seen", false);
    }

    /**
     * Returns without writing when context is null. Passing a null screenName to putString removes
     * the key, after which the getter returns "".
     */
    public static void setCurrVisibleScreen(Context context, String screenName) {
        if (context == null) return;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_curr_visible_screen", screenName).apply();
    }

    public static String getCurrVisibleScreen(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_curr_visible_screen", "");
    }

    /**
     * Same null-context guard as setCurrVisibleScreen; a null place likewise clears the stored
     * value.
     */
    public static void setCurrInterstPlace(Context context, String place) {
        if (context == null) return;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_curr_interst_place", place).apply();
    }

    public static String getCurrInterstPlace(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_curr_interst_place", "");
    }

    public static boolean isDailyRewardsSeen(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_daily_rewards_seen", false);
    }

    public static void setDailyRewardsSeen(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_daily_rewards_seen", value).apply();
    }

    public static boolean isVfxTouchHintComplete(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_vfx_touch_hint_complete", false);
    }

    public static void setVfxTouchHintComplete(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_vfx_touch_hint_complete", value).apply();
    }

    public static boolean isUserDownloadedLw(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_user_downloaded_lw", false);
    }

    public static void setUserDownloadedLw(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_user_downloaded_lw", value).apply();
    }

    public static void setRateUsDialogSeen(Context context, boolean newValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                "key_pref_rate_us_dialog_seen", newValue).apply();
    }

    public static boolean isRateUsDialogSeen(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "key_pref_rate_us_dialog_seen", false);
    }

    /**
     * Stored as a float with a default of 0f; kept under a different key from the accumulated ad
     * revenue further down.
     */
    public static void setFirebaseAccumulatedHighLtv(Context context, float newValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(
                "pref_key_firebase_accumulated_high_ltv", newValue).apply();
    }

    public static float getFirebaseAccumulatedHighLtv(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(
                "pref_key_firebase_accumulated_high_ltv", 0f);
    }


    public static String getDeeplinkType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("pref_key_deeplink_type", "");
    }

    /**
     * A null context skips the write; a null type removes the key so getDeeplinkType falls back to
     * "".
     */
    public static void setDeeplinkType(Context context, String type) {
        if (context == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("pref_key_deeplink_type", type).apply();
    }

    public static String getDeeplinkLwShortname(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("pref_key_deeplink_lw_shortname", "");
    }

    /**
     * Same rules as setDeeplinkType: null context returns early and a null shortname clears the
     * value.
     */
    public static void setDeeplinkLwShortname(Context context, String shortname) {
        if (context == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("pref_key_deeplink_lw_shortname", shortname).apply();
    }

    /**
     * The premium flags go through MultiprocessPreferences instead of the default preferences used
     * by most of this class, and their getters read from that same store.
     */
    public static void setPremiumFeaturesAllowed(Context context, boolean value) {
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit()
                .putBoolean("key_pref_allow_premium_features", value).apply();
    }

    public static boolean isPremiumFeaturesAllowed(Context context) {
        return MultiprocessPreferences.getDefaultSharedPreferences(context).getBoolean(
                "key_pref_allow_premium_features", false);
    }

    /**
     * Independent of key_pref_allow_premium_features: both default to false, and setting one does
     * not change what the other returns.
     */
    public static boolean isPremiumFeaturesGrantFull(Context context) {
        return MultiprocessPreferences.getDefaultSharedPreferences(context).getBoolean(
                "key_pref_premium_features_grant_full", false);
    }

    public static void setPremiumFeaturesGrantFull(Context context, boolean value) {
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit()
                .putBoolean("key_pref_premium_features_grant_full", value).apply();
    }

    /**
     * The wallpaper settings use a third store, obtained from WaveApp.getMultiprocessPreferences;
     * the getters below read from it as well.
     */
    public static void setUnityWallpaperShortname(Context context, String shortname) {
        WaveApp.getMultiprocessPreferences(context).edit()
                .putString("pref_key_unity_wallpaper_shortname", shortname).apply();
    }

    public static String getUnityWallpaperShortname(Context context) {
        return WaveApp.getMultiprocessPreferences(context).getString("pref_key_unity_wallpaper_shortname", "");
    }

    public static void setUnityWallpaperPath(Context context, String path) {
        WaveApp.getMultiprocessPreferences(context).edit()
                .putString("pref_key_unity_wallpaper_path", path).apply();
    }

    public static String getUnityWallpaperPath(Context context) {
        return WaveApp.getMultiprocessPreferences(context).getString("pref_key_unity_wallpaper_path", "");
    }

    /**
     * Preview and applied values are kept under separate keys, so writing a preview setting leaves
     * the matching applied setting unchanged.
     */
    public static void setUnityWallpaperPreviewPath(Context context, String path) {
        WaveApp.getMultiprocessPreferences(context).edit()
                .putString("pref_key_unity_wallpaper_preview_path", path).apply();
    }

    public static String getUnityWallpaperPreviewPath(Context context) {
        return WaveApp.getMultiprocessPreferences(context).getString("pref_key_unity_wallpaper_preview_path", "");
    }

    public static void setUnityWallpaperPreviewShortname(Context context, String newValue) {
        WaveApp.getMultiprocessPreferences(context).edit()
                .putString("pref_key_unity_wallpaper_preview_shortname", newValue).apply();
    }

    public static String getUnityWallpaperPreviewShortname(Context context) {
        return WaveApp.getMultiprocessPreferences(context).getString("pref_key_unity_wallpaper_preview_shortname", "");
    }

    public static void setUnityWallpaper3dEnabled(Context context, boolean newValue) {
        WaveApp.getMultiprocessPreferences(context).edit().putBoolean("pref_key_unity_wallpaper_3d_enabled", newValue).apply();
    }

    /**
     * Defaults to true when nothing has been stored, like the preview 3d flag.
     */
    public static boolean isUnityWallpaper3dEnabled(Context context) {
        return WaveApp.getMultiprocessPreferences(context).getBoolean("pref_key_unity_wallpaper_3d_enabled", true);
    }

    public static void setUnityWallpaperPreview3dEnabled(Context context, boolean newValue) {
        WaveApp.getMultiprocessPreferences(context).edit().putBoolean("pref_key_unity_wallpaper_preview_3d_enabled", newValue).apply();
    }

    public static boolean isUnityWallpaperPreview3dEnabled(Context context) {
        return WaveApp.getMultiprocessPreferences(context).getBoolean("pref_key_unity_wallpaper_preview_3d_enabled", true);
    }

    public static void setUnityWallpaperPreviewVfxBgEnabled(Context context, boolean newValue) {
        WaveApp.getMultiprocessPreferences(context).edit().putBoolean("pref_key_unity_wallpaper_preview_vfx_bg_enabled", newValue).apply();
    }

    /**
     * The preview background effect defaults to true, while its applied counterpart below defaults
     * to false.
     */
    public static boolean isUnityWallpaperPreviewVfxBgEnabled(Context context) {
        return WaveApp.getMultiprocessPreferences(context).getBoolean("pref_key_unity_wallpaper_preview_vfx_bg_enabled", true);
    }

    public static void setUnityWallpaperPreviewVfxTouchEnabled(Context context, boolean newValue) {
        WaveApp.getMultiprocessPreferences(context).edit().putBoolean("pref_key_unity_wallpaper_preview_vfx_touch_enabled", newValue).apply();
    }

    public static boolean isUnityWallpaperPreviewVfxTouchEnabled(Context context) {
        return WaveApp.getMultiprocessPreferences(context).getBoolean("pref_key_unity_wallpaper_preview_vfx_touch_enabled", true);
    }

    public static void setUnityWallpaperVfxBgEnabled(Context context, boolean newValue) {
        WaveApp.getMultiprocessPreferences(context).edit().putBoolean("pref_key_unity_wallpaper_vfx_bg_enabled", newValue).apply();
    }

    /**
     * Defaults to false, so on a fresh install this reads off while
     * isUnityWallpaperPreviewVfxBgEnabled reads on.
     */
    public static boolean isUnityWallpaperVfxBgEnabled(Context context) {
        return WaveApp.getMultiprocessPreferences(context).getBoolean("pref_key_unity_wallpaper_vfx_bg_enabled", false);
    }

    public static void setUnityWallpaperVfxTouchEnabled(Context context, boolean newValue) {
        WaveApp.getMultiprocessPreferences(context).edit().putBoolean("pref_key_unity_wallpaper_vfx_touch_enabled", newValue).apply();
    }

    /**
     * Same split as the background effect: false here by default, true for the preview touch
     * effect.
     */
    public static boolean isUnityWallpaperVfxTouchEnabled(Context context) {
        return WaveApp.getMultiprocessPreferences(context).getBoolean("pref_key_unity_wallpaper_vfx_touch_enabled", false);
    }

    /**
     * Returns the config's paired wallpaper only when it has a non-empty shortname; a missing
     * config, a missing pairedLW or an empty shortname all give AppAttrib.EMPTY. Unlike
     * getPairedLwShortname, the string resource is never looked at here.
     */
    public static AppAttrib getPairedLw(Context context) {
        ConfigResponse configResponse = ConfigResponse.load(context);
        if (configResponse != null) {
            if (configResponse.pairedLW != null && StringUtils.isNotEmpty(configResponse.pairedLW.shortname)) {
                return configResponse.pairedLW;
            }
        }
        return AppAttrib.EMPTY;
    }

    /**
     * The package name is derived from the shortname: "sample" becomes
     * "com.privolor.livewallpaper.sample". An empty shortname returns false without touching disk.
     */
    public static boolean hasAppResources(Context context) {
        // Uses the resource-first lookup of getPairedLwShortname, so a shortname set in resources
        // is tried even when no config can be loaded.
        String shortname = getPairedLwShortname(context);
        if (StringUtils.isEmpty(shortname)) return false;
        String packageName = "com.privolor.livewallpaper." + shortname;
        return WallpaperDiskManager.appResourcesExist(context, packageName, shortname);
    }

    public static String getPairedLwShortname(Context context) {
        // The string resource wins; the config is consulted only when the resource is empty or the
        // literal "none".
        String shortname = context.getString(R.string.pairedlw);
        if (StringUtils.isEmpty(shortname) || "none".equals(shortname)) {
            ConfigResponse configResponse = ConfigResponse.load(context);
            if (configResponse != null) {
                if (configResponse.pairedLW != null && StringUtils.isNotEmpty(configResponse.pairedLW.shortname)) {
                    shortname = configResponse.pairedLW.shortname;
                }
            }
        }
        // If the config has no usable shortname either, the resource value itself is returned,
        // which can be "" or "none"; callers such as hasAppResources only filter out the empty
        // case.
        return shortname;
    }

    /**
     * Whole days since the app was first installed, from the package's first install time; 0 when
     * the package info cannot be read.
     */
    public static int getDaysSinceInstall(Context context) {
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            // firstInstallTime is in milliseconds and toDays truncates, so an install 47 hours ago
            // gives 1 and anything under 24 hours gives 0.
            return (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - installed);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * A plain int with a default of 0; nothing here increments it, callers pass the new total.
     */
    public static void setInstallCountJobTotalRuns(Context context, int newValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("key_pref_install_count_job_total_runs", newValue).apply();
    }

    public static int getInstallCountJobTotalRuns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("key_pref_install_count_job_total_runs", 0);
    }

    public static void setPrevInstallCount(Context context, int newValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("key_pref_prev_install_count", newValue).apply();
    }

    public static int getPrevInstallCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("key_pref_prev_install_count", 0);
    }

    public static void saveFirstTimeTotalInstalledApps(Context context) {
        try {
            // do only if previous value is not set: first time
            int prevCount = getPrevInstallCount(context);
            // 0 doubles as the unset marker, so any stored non-zero count stops further runs.
            if (prevCount != 0) return;
            int currCount = Utility.getInstalledAppsCount(context);
            // A count of 0 is not written, leaving the marker unset so the next call tries again;
            // any exception while counting installed apps is logged and swallowed rather than
            // passed to the caller.
            if (currCount > 0) {
                setPrevInstallCount(context, currCount);
            }
        } catch (Exception e) {
            Log.e("ThemeSettings", "saveFirstTimeTotalInstalledApps", e);
        }
    }

    /**
     * The setters and the ...Shown readers share the same two keys; both default to false.
     */
    public static void setNotificationsPermissionRationale(Context context, boolean newValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_show_notifications_permission_rationale", newValue).apply();
    }

    public static void setNotificationsPhoneStateRationale(Context context, boolean newValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_show_notifications_phone_state_rationale", newValue).apply();
    }

    public static boolean isNotificationsPermissionRationaleShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_show_notifications_permission_rationale", false);
    }

    public static boolean isNotificationsPhoneStateRationaleShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_show_notifications_phone_state_rationale", false);
    }

    /**
     * One-way flag like the other mark methods; nothing in this class turns the rewards screen off
     * again.
     */
    public static void markRewardsScreenEnabled(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_rewards_screen_enabled", true).apply();
    }

    public static boolean isRewardsScreenEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_rewards_screen_enabled", false);
    }

    /**
     * Stores the whole AppAttrib as Gson JSON in MultiprocessPreferences; readCurrentReward parses
     * it back from the same key.
     */
    public static void saveCurrentReward(Context context, AppAttrib item) {
        String json = new Gson().toJson(item);
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit().putString("key_pref_current_reward", json).apply();
    }

    public static void setSplit11Enabled(Context context, boolean split11Enabled) {
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit()
                .putBoolean("key_pref_split11_enabled", split11Enabled).apply();
    }

    public static AppAttrib readCurrentReward(Context context) {
        // The "{}" default parses to an AppAttrib with its fields at default values, not to
        // AppAttrib.EMPTY; EMPTY is returned only when parsing throws.
        String json = MultiprocessPreferences.getDefaultSharedPreferences(context).getString("key_pref_current_reward", "{}");
        Gson gson = new Gson();
        AppAttrib item = AppAttrib.EMPTY;
        try {
            item = gson.fromJson(json, AppAttrib.class);
        } catch (Exception e) {
            Log.e("ThemeSettings", "readCurrentReward", e);
        }
        return item;
    }

    public static void saveRewardItems(Context context, List<RewardItem> items) {
        // Saved as one JSON array; the unlock times and states set by computeRewardItemTimes are
        // only stored once the list is passed here.
        String json = new Gson().toJson(items);
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit().putString("key_pref_reward_items", json).apply();
    }

    /**
     * Derives unlockTime and unlocked for each item in order: the first from the rewards start
     * time, each later one from the previous item's claim.
     */
    public static List<RewardItem> computeRewardItemTimes(Context context,
                                                          List<RewardItem> items) {
        long currTime = System.currentTimeMillis();
        // The first item unlocks 20 minutes after the start time stored by RewardSettings.
        long firstTime = RewardSettings.getRewardsStartTime(context) + TimeUnit.MINUTES.toMillis(20);
        long nextDayInterval = TimeUnit.HOURS.toMillis(24);
        if (items.size() > 0) {
            RewardItem curr = items.get(0);
            // Only an unlockTime of 0 is replaced. Note that unlocked is judged against firstTime,
            // not against unlockTime, even when a different unlockTime was stored. Example: a
            // start at 10:00 gives firstTime 10:20; at 10:19 the item is locked unless
            // forceUnlocked, and at 10:20 it is unlocked because the test is >=.
            if (curr.unlockTime == 0) curr.unlockTime = firstTime;
            curr.unlocked = (currTime >= firstTime) | curr.forceUnlocked;
        }
        if (items.size() > 1) {
            // Each later item depends only on its direct predecessor, so items are handled front
            // to back and an earlier item's claim can set the next item's time in the same pass.
            for (int i = 1; i < items.size(); i++) {
                RewardItem prev = items.get(i - 1);
                RewardItem curr = items.get(i);
                // An unset time (0 or less) is filled in only once the previous item has a claim
                // time. Example: a previous claim at 11:00 on day one gives an unlockTime of 11:00
                // on day two.
                if (prev.claimTime > 0 && curr.unlockTime <= 0) {
                    curr.unlockTime = prev.claimTime + nextDayInterval; // calc time if not predetermined
                }
                if (curr.unlockTime > 0) {
                    // Strictly later than unlockTime, unlike the >= used for the first item; when
                    // the test fails, unlocked is set back to false. With unlockTime still 0 this
                    // block is skipped and the stored unlocked value stays as it was.
                    curr.unlocked = ((currTime > curr.unlockTime) & prev.claimed); // if prev item claimed and curr time > unlock time
                }
                // Runs after the computed state, so a forced unlock wins even when the previous
                // item is unclaimed or the time has not come.
                if (curr.forceUnlocked) {
                    curr.unlocked = true; // is unlocked
                    if (curr.unlockTime <= 0) {
                        curr.unlockTime = System.currentTimeMillis(); // unlock now
                    }
                }
            }
        }
        // Items are changed in place and the same list is returned; nothing is written to
        // preferences here.
        return items;
    }

    public static List<RewardItem> readRewardItems(Context context) {
        // The "[]" default parses to an empty list.
        String json = MultiprocessPreferences.getDefaultSharedPreferences(context).getString("key_pref_reward_items", "[]");
        try {
            Type listType = new TypeToken<ArrayList<RewardItem>>() {}.getType();
            return new Gson().fromJson(json, listType);
        } catch (Exception e) {
            // On a parse error both the exception and the raw stored JSON are sent through
            // FirebaseHelper, and a new empty list is returned instead.
            FirebaseHelper.logException(e);
            FirebaseHelper.logKeyValue("readRewardItems", json);
        }
        return new ArrayList<>();
    }

    /**
     * Float with a default of 0f; separate from the value read by getFirebaseAccumulatedHighLtv.
     */
    public static float getAccumulatedAdRevenue(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(
                "pref_key_accumulated_ad_revenue", 0f);
    }

    public static void setAccumulatedAdRevenue(Context context, float revenue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat("pref_key_accumulated_ad_revenue", revenue).apply();
    }

    /**
     * A single global flag; the ...For variants below keep one flag per event name under a
     * suffixed key, and the two kinds do not affect each other.
     */
    public static boolean hasSentFirebaseHighLtvEventOnce(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "pref_key_has_sent_firebase_high_ltv_event_once", false);
    }

    public static void setFirebaseHighLtvEventSent(Context context, boolean firebaseHighLtvEventSent) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_key_has_sent_firebase_high_ltv_event_once", firebaseHighLtvEventSent)
                .apply();
    }

    /**
     * The key is the fixed prefix plus eventName: "e1" gives
     * pref_key_has_sent_firebase_high_ltv_event_once_e1. A name that was never set reads false.
     */
    public static boolean hasSentFirebaseHighLtvEventOnceFor(Context context, String eventName) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "pref_key_has_sent_firebase_high_ltv_event_once_" + eventName, false);
    }

    /**
     * Writes the per-event flag under the same suffixed key that
     * hasSentFirebaseHighLtvEventOnceFor reads.
     */
    public static void setFirebaseHighLtvEventSentFor(Context context, String eventName, boolean firebaseHighLtvEventSent) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_key_has_sent_firebase_high_ltv_event_once_" + eventName, firebaseHighLtvEventSent)
                .apply();
    }



}
