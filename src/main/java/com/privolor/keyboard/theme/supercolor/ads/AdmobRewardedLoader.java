/*
 * Holds at most one loaded rewarded ad. loadAd() sets LOADING, and the load callback then either
 * stores the ad and sets READY or clears it and sets ERROR; showAd() hands the ad out once, and
 * CLOSED follows its dismissal. All status changes go through setValue, so loadAd() and the SDK
 * callbacks must run on the main thread.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

/**
 * Loads and shows one AdMob rewarded video at a time. Its stage is published on getStatus(), and
 * each reward earned on getRewardLiveData().
 */
public class AdmobRewardedLoader {
    private final Context context;
    private final String adUnitId;
    private final AdAnalyticsHelper analyticsHelper;
    private final MutableLiveData<AdStatus> statusData = new MutableLiveData<>(AdStatus.CREATED);
    private final RewardLiveData rewardData = new RewardLiveData();
    /**
     * Non-null only between a successful load and the next showAd(); loadAd() does not clear it
     * before a new request.
     */
    private RewardedAd loadedAd;

    /**
     * Delivers only rewards earned after an observer was added, so a screen opened later is not
     * handed an earlier reward.
     */
    private static class RewardLiveData extends MutableLiveData<RewardItem> {
        private int rewards;

        @Override
        public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super RewardItem> observer) {
            // Example: with two rewards already posted, seen is 2. The value LiveData replays to
            // the new observer is dropped because rewards is still 2, and the next setValue makes
            // it 3 and is delivered.
            final int seen = rewards;
            super.observe(owner, item -> {
                if (rewards > seen) {
                    observer.onChanged(item);
                }
            });
        }

        @Override
        public void setValue(RewardItem value) {
            // Counted before super.setValue, which dispatches at once, so the wrappers see the new
            // count when they compare.
            rewards++;
            super.setValue(value);
        }
    }

    public AdmobRewardedLoader(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.analyticsHelper = new AdAnalyticsHelper(context);
    }

    public LiveData<RewardItem> getRewardLiveData() {
        return rewardData;
    }

    public LiveData<AdStatus> getStatus() {
        return statusData;
    }

    public boolean isAdLoaded() {
        // Both checks are needed: after showAd() the status stays READY until dismissal, while
        // loadedAd is already null.
        return loadedAd != null && AdStatus.READY.equals(statusData.getValue());
    }

    public boolean isLoading() {
        return AdStatus.LOADING.equals(statusData.getValue());
    }

    public void loadAd() {
        statusData.setValue(AdStatus.LOADING);
        RewardedAd.load(context, adUnitId, new AdRequest.Builder().build(), loadCallback);
    }

    /**
     * Does nothing when no ad is loaded. The ad is shown once; a reward earned while it plays is
     * posted to getRewardLiveData().
     */
    public void showAd(Activity activity) {
        if (loadedAd == null) {
            return;
        }
        RewardedAd ad = loadedAd;
        // Cleared before show, so a second call during playback returns early instead of showing
        // the same ad again.
        loadedAd = null;
        ad.show(activity, rewardData::setValue);
    }

    private final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            ThemeSettings.incrementAdsClicksThisSession(context);
            analyticsHelper.onRewardedClick(ThemeSettings.getCurrVisibleScreen(context));
        }

        @Override
        public void onAdShowedFullScreenContent() {
            ThemeSettings.incrementAdsImpressionsThisSession(context);
            analyticsHelper.onRewardedShow(ThemeSettings.getCurrVisibleScreen(context));
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // This is the only status the full-screen callback sets, and nothing here starts a new
            // load.
            statusData.setValue(AdStatus.CLOSED);
        }
    };

    private final RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(RewardedAd rewardedAd) {
            loadedAd = rewardedAd;
            // Callbacks are attached as soon as the ad arrives, before READY lets a caller show
            // it.
            rewardedAd.setFullScreenContentCallback(fullScreenCallback);
            rewardedAd.setOnPaidEventListener(value -> AdRevenueManager.trackAdRevenue(context, value,
                    rewardedAd.getResponseInfo(), rewardedAd.getAdUnitId(), AdRevenueManager.adTypeRewardedVideo));
            statusData.setValue(AdStatus.READY);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            Log.e("AdmobRewardedLoader", "onAdFailedToLoad " + adError.getCode());
            // Dropped so isAdLoaded() stays false after a failure.
            loadedAd = null;
            statusData.setValue(AdStatus.ERROR);
        }
    };
}
