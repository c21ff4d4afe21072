/*
 * Loads and shows one Google Mobile Ads interstitial at a time, falling back through groups of ad
 * unit IDs when a load fails, and publishes each state change to both a LiveData and an RxJava
 * subject. loadAd checks the session impression caps, then requests an ad. The load callback
 * either stores the ad as READY or moves unitIndex/groupIndex on and calls loadAd again after 100
 * ms. showAd does nothing until a load has succeeded. Once the ad is shown, the full-screen
 * callback moves it to shownAd, counts impressions and clicks in ThemeSettings, and reports time
 * away and paid revenue.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.privolor.keyboard.settings.UserSettings;
import com.privolor.keyboard.theme.supercolor.helper.stats.StatisticsWorker;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Ad Manager interstitial ad loader that tries to load group of Ids.
 */

public class AdmobInterstitialLoader {
    /**
     * Shared instance built by the private constructor, which sets only the status holders and
     * leaves the context, placement, unit and analytics helper unset.
     */
    public static final AdmobInterstitialLoader instance = new AdmobInterstitialLoader();
    /**
     * Set when the first ad loads and never cleared, so after that any load failure skips the
     * unit/group fallback and goes straight to ERROR.
     */
    private boolean adLoaded;
    private WeakReference<Context> contextRef;
    private String adUnitId;
    private String placement;
    private AdAnalyticsHelper analyticsHelper;
    private boolean nonStartup;
    private MutableLiveData<AdStatus> statusData;
    private Subject<AdStatus> statusSubject;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<List<String>> adUnitGroups;
    private AdAnalyticsParams analyticsParams = AdAnalyticsParams.DEFAULT;
    /**
     * Position of adUnitId within adUnitGroups. -1 means no usable groups were given, which turns
     * off fallback and is also passed as the revenue index.
     */
    private int groupIndex = -1;
    private int unitIndex = -1;

    /**
     * Holds the ad waiting to be shown. When the SDK reports it shown, it moves to shownAd, which
     * revenue reporting reads.
     */
    private InterstitialAd loadedAd;
    private InterstitialAd shownAd;

    /**
     * Time of the last click in milliseconds, or 0 when no click is waiting for a dismissal
     * report.
     */
    private long showStartTime;

    public AdmobInterstitialLoader(Context context, String unitId, String placement, boolean nonStartup, AdAnalyticsParams analyticsParams) {
        this(context, unitId, placement, nonStartup, analyticsParams, new ArrayList<>());
    }

    public AdmobInterstitialLoader(Context context, String unitId, String placement, boolean nonStartup, AdAnalyticsParams analyticsParams, List<List<String>> adUnitGroups) {
        contextRef = new WeakReference<>(context);
        this.placement = placement;
        this.nonStartup = nonStartup;
        if (analyticsParams != null) {
            this.analyticsParams = analyticsParams;
        }
        analyticsHelper = new AdAnalyticsHelper(context);
        adUnitId = unitId;
        this.adUnitGroups = adUnitGroups;
        // Groups override unitId only when the first group has an entry. For example, groups
        // [[a,b],[c]] start at unit a with both indexes at 0.
        if (adUnitGroups != null && !adUnitGroups.isEmpty() && !adUnitGroups.get(0).isEmpty()) {
            groupIndex = 0;
            unitIndex = 0;
            adUnitId = adUnitGroups.get(0).get(0);
        }

        statusData = new MutableLiveData<>(AdStatus.CREATED);
        // BehaviorSubject replays the latest status to new subscribers, and toSerialized allows
        // onNext to be called from different threads.
        statusSubject = BehaviorSubject.<AdStatus>create().toSerialized();
        statusSubject.onNext(AdStatus.CREATED);
    }

    private AdmobInterstitialLoader() {
        statusData = new MutableLiveData<>(AdStatus.CREATED);
        statusSubject = BehaviorSubject.<AdStatus>create().toSerialized();
        statusSubject.onNext(AdStatus.CREATED);
    }

    /**
     * Reports how long the user stayed away after clicking the ad.
     */
    private void reportAdDismissed() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        // With no click since the last dismissal, there is no time away to report.
        if (showStartTime <= 0L) {
            return;
        }
        // A click at 10,000 ms and a dismissal at 25,500 ms give 15,500 ms, which toSeconds
        // truncates to 15.
        long elapsed = System.currentTimeMillis() - showStartTime;
        int count = ThemeSettings.getAdsClicksThisSession(context) + ThemeSettings.getAdsImpressionsThisSession(context);
        analyticsHelper.sendAdTimeSpent(placement, TimeUnit.MILLISECONDS.toSeconds(elapsed), count);
    }

    /**
     * Load instance of interstitial ad
     */
    public void loadAd() {
        Context context = contextRef.get();
        if (context != null) {
            int impressionsThisSession = ThemeSettings.getInterstImpressionsThisSession(context);
            long capping = AdConfigHelper.getMaxInterstImpressions();
            // A cap of zero or less turns the check off. Because the comparison is strictly
            // greater, with a cap of 3 a load is still allowed after three impressions and is
            // blocked only after four.
            if (capping > 0 && impressionsThisSession > capping) {
                return;
            }
        }
        // check max total impressions cap
        if (context != null) {
            int totalImpressionsThisSession = ThemeSettings.getAdsImpressionsThisSession(context);
            long totalCapping = AdConfigHelper.getMaxTotalImpressions();
            if (totalCapping > 0 && totalImpressionsThisSession > totalCapping) {
                return;
            }
        }
        if (context == null) {
            return;
        }
        // LiveData.setValue must run on the main thread. The retries posted through mainHandler
        // keep to that.
        statusData.setValue(AdStatus.LOADING);
        statusSubject.onNext(AdStatus.LOADING);
        AdManagerAdRequest request = new AdManagerAdRequest.Builder().build();
        InterstitialAd.load(context, adUnitId, request, loadCallback);
    }

    public boolean isError() {
        return AdStatus.ERROR.equals(statusData.getValue());
    }

    public boolean isAdReady() {
        if (loadedAd == null) {
            return false;
        } else {
            // The status stays READY while the ad is displayed, until dismissal, so the null check
            // on loadedAd is what makes this false during display.
            return AdStatus.READY.equals(statusData.getValue());
        }
    }

    public void showAd(Activity act) {
        if (loadedAd != null) {
            // Show ad with this ad listener
            loadedAd.show(act);
            analyticsHelper.reportActivityStateOnInterstitialShow();
        }
    }

    public LiveData getStatus() {
        return statusData;
    }

    public Observable getStatusObservable() {
        return statusSubject;
    }

    // set callback
    private final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        private void retryLoad() {
            loadAd();
        }

        @Override
        public void onAdClicked() {
            // Starts the time-away clock that reportAdDismissed reads.
            showStartTime = System.currentTimeMillis();
            String place = "";
            Context context = contextRef.get();
            if (context != null) {
                ThemeSettings.incrementAdsClicksThisSession(context);
                ThemeSettings.incrementInterstitialClickCount(context);
                ThemeSettings.incrementInterstitialAdsClicksThisSession(context);
                if (placement.equals("admob_interstitial_nonstartup")) {
                    UserSettings.setInterstitialClicked(context, true);
                }
                ThemeSettings.saveFirstTimeTotalInstalledApps(context);
                StatisticsWorker.enqueue(context);
                place = ThemeSettings.getCurrInterstPlace(context);
            }
            analyticsHelper.onInterstitialClick(analyticsParams.interstitialName, place);
            super.onAdClicked();
        }

        /**
         * Called when fullscreen content is dismissed.
         */
        @Override
        public void onAdDismissedFullScreenContent() {
            statusData.setValue(AdStatus.CLOSED);
            statusSubject.onNext(AdStatus.CLOSED);
            reportAdDismissed();
            // Reset so that a later dismissal without a click is not reported again.
            showStartTime = 0;
            // Only non-startup loaders reload after closing, and the reload still passes through
            // loadAd's caps.
            if (nonStartup) {
                // preload the next ad
                mainHandler.postDelayed(() -> retryLoad(), 100);
            }
        }

        /**
         * Called when fullscreen content failed to show.
         */
        @Override
        public void onAdFailedToShowFullScreenContent(AdError error) {
        }

        /**
         * Called when fullscreen content is shown.
         */
        @Override
        public void onAdShowedFullScreenContent() {
            // Moving the ad out of loadedAd stops a second showAd call on the same ad and lets
            // paid events find it in shownAd.
            shownAd = loadedAd;
            loadedAd = null;
            String place = "";
            Context context = contextRef.get();
            if (context != null) {
                ThemeSettings.incrementInterstImpressionsThisSession(context);
                ThemeSettings.incrementAdsImpressionsThisSession(context);
                place = ThemeSettings.getCurrInterstPlace(context);
            }

            analyticsHelper.onInterstitialShow(analyticsParams.interstitialName, place);
        }
    };

    private final InterstitialAdLoadCallback loadCallback = new InterstitialAdLoadCallback() {

        private void retryNextUnit() {
            loadAd();
        }

        private void retryNextGroup() {
            loadAd();
        }

        private void reportRevenue(AdValue value) {
            // Paid events that arrive before the show callback are dropped.
            if (shownAd == null) {
                return;
            }
            AdRevenueManager.trackAdRevenueAtIndex(contextRef.get(), value,
                    shownAd.getResponseInfo(), shownAd.getAdUnitId(),
                    AdRevenueManager.adTypeInterstitial, groupIndex);
        }

        /**
         * Called when ad fails to load.
         */
        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            Log.e("AdmobInterstitialLoader", "adListener - onAdFailedToLoad " + adError.getCode());
            loadedAd = null;
            // With groups [[a,b],[c]], a failure on a moves to b in the same group, a failure on b
            // moves to c as unit 0 of group 1, and a failure on c ends in ERROR. Each retry runs
            // loadAd again after 100 ms, so the caps are checked again.
            if (!adLoaded && groupIndex >= 0 && groupIndex < adUnitGroups.size()) {
                List<String> group = adUnitGroups.get(groupIndex);
                if (unitIndex + 1 < group.size()) {
                    //try next unit
                    unitIndex++;
                    adUnitId = group.get(unitIndex);
                    mainHandler.postDelayed(() -> retryNextUnit(), 100);
                    return;
                } else if (groupIndex + 1 < adUnitGroups.size()) {
                    //try next group
                    groupIndex++;
                    unitIndex = 0;
                    adUnitId = adUnitGroups.get(groupIndex).get(0);
                    mainHandler.postDelayed(() -> retryNextGroup(), 100);
                    return;
                }
            }
            // Reached when fallback is exhausted, when there are no groups, or when an ad has
            // already loaded once. The indexes are not reset, so a later loadAd retries the last
            // unit tried.
            statusData.setValue(AdStatus.ERROR);
            statusSubject.onNext(AdStatus.ERROR);
        }

        /**
         * Called when an ad is successfully loaded.
         */
        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            adLoaded = true;
            loadedAd = interstitialAd;
            // The callbacks are attached before READY is published, so a show triggered by the
            // status change is already tracked.
            loadedAd.setFullScreenContentCallback(fullScreenCallback);
            loadedAd.setOnPaidEventListener(adValue -> reportRevenue(adValue));
            statusData.setValue(AdStatus.READY);
            statusSubject.onNext(AdStatus.READY);
        }
    };
}
