/*
 * Builds one interstitial, one rewarded and one native loader from string resources and
 * AdConfigHelper waterfall groups, and keeps them in a process-wide singleton. Creating the set
 * fires all three loads, so the first getInstance() call starts ad requests. Because the rewarded
 * loader sets LiveData values, that call must be on the main thread.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * The app's ad loaders, one set per application: the non-startup interstitial, the rewarded
 * video and the buffered native loader of the unlock sheets. They are built with the application
 * context and start loading at once.
 */
public class MainAdsLoader {
    private static MainAdsLoader instance;

    private final Context context;
    private final AdmobInterstitialLoader interstitialLoader;
    private final AdmobRewardedLoader rewardedLoader;
    private final AdmobNativeBufferedLoader nativeLoader;

    private MainAdsLoader(Context context) {
        this.context = context;
        interstitialLoader = new AdmobInterstitialLoader(context, context.getString(R.string.admob_interstitial),
                "admob_interstitial_nonstartup", true, AdAnalyticsParams.DEFAULT,
                AdConfigHelper.getWaterfallInterstMultiuseGroups());
        rewardedLoader = new AdmobRewardedLoader(context, context.getString(R.string.admob_rewarded));
        nativeLoader = AdmobNativeBufferedLoader.with(context)
                .setPlacementId(context.getString(R.string.admob_native_main))
                .setExtraId("admob_native_main")
                .setWaterfalls(AdConfigHelper.getWaterfallUnlockGroups())
                .build();
        // Loads start at the end of the constructor, once every field is assigned.
        interstitialLoader.loadAd();
        rewardedLoader.loadAd();
        nativeLoader.loadNewAd();
    }

    /**
     * The set of the given context's application; a new application gets a new set.
     */
    public static synchronized MainAdsLoader getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Compared by identity with the application context. Within one process this is the same
        // Application object, so the set is built once; a different context replaces the set
        // without touching the old loaders.
        if (instance == null || instance.context != app) {
            instance = new MainAdsLoader(app);
        }
        return instance;
    }

    public AdmobInterstitialLoader getInterstitialLoader() {
        return interstitialLoader;
    }

    public AdmobRewardedLoader getRewardedLoader() {
        return rewardedLoader;
    }

    public AdmobNativeBufferedLoader getNativeLoader() {
        return nativeLoader;
    }
}
