/*
 * Each loader owns one AdView, made in its constructor with the given unit id and reused for every
 * load. load attaches a fresh BannerAdListener linked back to this loader, then requests an ad;
 * success sets loaded and emits a result wrapping that same view, and failure emits FAILED.
 * Results and events go through serialized PublishSubjects, so only subscribers present when a
 * callback fires see it: subscribe before calling load. No callback here sets loaded back to
 * false, so a failed reload after a success leaves isLoaded true.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Loads an AdMob banner into its own view. Load results and user events are published; the ad
 * events themselves are handled by BannerAdListener, which reaches this loader through the
 * package-level accessors below.
 */
public class AdmobBannerLoader {
    private final Context context;
    private final BaseAdView adView;
    private final AdAnalyticsHelper analyticsHelper;
    private final AdAnalyticsParams analyticsParams;
    /**
     * toSerialized lets ad callbacks from any thread emit on these subjects without interleaving.
     */
    private final Subject<AdmobBannerResult> resultSubject = PublishSubject.<AdmobBannerResult>create().toSerialized();
    private final Subject<AdEvent> eventSubject = PublishSubject.<AdEvent>create().toSerialized();
    private boolean loaded;
    private long clickTime;

    public AdmobBannerLoader(Context context, String adUnitId, AdAnalyticsParams analyticsParams) {
        this.context = context;
        // Null params fall back to DEFAULT, so the listener can read bannerName without a null
        // check.
        this.analyticsParams = analyticsParams != null ? analyticsParams : AdAnalyticsParams.DEFAULT;
        this.analyticsHelper = new AdAnalyticsHelper(context);
        AdView view = new AdView(context);
        view.setAdUnitId(adUnitId);
        this.adView = view;
    }

    /**
     * Attaches the listener and requests a banner; the answer comes on getResultObservable().
     */
    public void load() {
        // Each load sets a new listener in place of the previous one, and its fields are set
        // before setAdListener, so no callback sees them null.
        BannerAdListener listener = new BannerAdListener();
        listener.context = context;
        listener.bannerLoader = this;
        adView.setAdListener(listener);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public boolean isLoaded() {
        return loaded;
    }

    public Observable<AdmobBannerResult> getResultObservable() {
        return resultSubject;
    }

    public Observable<AdEvent> getEventObservable() {
        return eventSubject;
    }

    /**
     * Package-private static accessors: the nested listener reads and writes the loader's private
     * state only through these.
     */
    static BaseAdView getAdView(AdmobBannerLoader loader) {
        return loader.adView;
    }

    static AdAnalyticsHelper getAnalyticsHelper(AdmobBannerLoader loader) {
        return loader.analyticsHelper;
    }

    static AdAnalyticsParams getAnalyticsParams(AdmobBannerLoader loader) {
        return loader.analyticsParams;
    }

    static void setClickTime(AdmobBannerLoader loader, long time) {
        loader.clickTime = time;
    }

    static void setLoaded(AdmobBannerLoader loader, boolean loaded) {
        loader.loaded = loaded;
    }

    static void emitResult(AdmobBannerLoader loader, AdmobBannerResult result) {
        loader.resultSubject.onNext(result);
    }

    static Subject<AdEvent> getEventSubject(AdmobBannerLoader loader) {
        return loader.eventSubject;
    }

    /**
     * Forwards banner ad events to the loader. Every callback reads context and bannerLoader
     * without a null check, so both must be set before the ad view can fire events.
     */
    static class BannerAdListener extends AdListener {
        Context context;
        AdmobBannerLoader bannerLoader;

        private void reportRevenue(Context context, AdValue value) {
            // Revenue is reported with the banner ad type and the view's current response info and
            // unit id.
            AdRevenueManager.trackAdRevenue(context, value,
                    AdmobBannerLoader.getAdView(bannerLoader).getResponseInfo(),
                    AdmobBannerLoader.getAdView(bannerLoader).getAdUnitId(), AdRevenueManager.adTypeBanner);
        }

        @Override
        public void onAdClicked() {
            // The click is credited to the screen that ThemeSettings reports as visible at that
            // moment.
            final String place = ThemeSettings.getCurrVisibleScreen(context);
            AdmobBannerLoader.getAnalyticsHelper(bannerLoader).onBannerClick(place);
            ThemeSettings.incrementAdsClicksThisSession(context);
        }

        @Override
        public void onAdClosed() {
            // Closing the ad's overlay resets the loader's stored click time to 0.
            AdmobBannerLoader.setClickTime(bannerLoader, 0L);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            // Only FAILED is emitted and loaded is left as it was, so a failure after an earlier
            // success keeps isLoaded true.
            super.onAdFailedToLoad(adError);
            AdmobBannerLoader.emitResult(bannerLoader, AdmobBannerResult.FAILED);
        }

        @Override
        public void onAdImpression() {
            final String place = ThemeSettings.getCurrVisibleScreen(context);
            // The impression is reported under the visible screen and counted for the session
            // before the superclass is told.
            AdmobBannerLoader.getAnalyticsHelper(bannerLoader).onBannerShow(place);
            ThemeSettings.incrementAdsImpressionsThisSession(context);
            super.onAdImpression();
        }

        @Override
        public void onAdLoaded() {
            // The loader is marked loaded before the success result is emitted.
            AdmobBannerLoader.setLoaded(bannerLoader, true);
            BaseAdView view = AdmobBannerLoader.getAdView(bannerLoader);
            // The paid-event listener is attached only after a successful load. Revenue then uses
            // the ad view's response info at the time of payment.
            view.setOnPaidEventListener(adValue -> reportRevenue(context, adValue));
            // The success result carries the loader's own AdView instance, the one that just
            // loaded.
            AdmobBannerLoader.emitResult(bannerLoader, AdmobBannerResult.success(AdmobBannerLoader.getAdView(bannerLoader)));
            super.onAdLoaded();
        }

        @Override
        public void onAdOpened() {
            // Opening is also counted as a session click, but it is reported under the banner name
            // instead of the visible screen.
            AdmobBannerLoader.getEventSubject(bannerLoader).onNext(AdEvent.OPEN);
            ThemeSettings.incrementAdsClicksThisSession(context);
            AdmobBannerLoader.getAnalyticsHelper(bannerLoader).onBannerClick(AdmobBannerLoader.getAnalyticsParams(bannerLoader).bannerName);
            super.onAdOpened();
        }
    }
}
