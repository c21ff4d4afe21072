package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Loads an AdMob banner into its own view. Load results and user events are published; the ad
 * events themselves are handled by AdmobBannerLoader$1, which reaches this loader through the
 * package-level accessors below.
 */
public class AdmobBannerLoader {
    private final Context context;
    private final BaseAdView adView;
    private final AdAnalyticsHelper analyticsHelper;
    private final AdAnalyticsParams analyticsParams;
    private final Subject<AdmobBannerResult> resultSubject = PublishSubject.<AdmobBannerResult>create().toSerialized();
    private final Subject<AdEvent> eventSubject = PublishSubject.<AdEvent>create().toSerialized();
    private boolean loaded;
    private long clickTime;

    public AdmobBannerLoader(Context context, String adUnitId, AdAnalyticsParams analyticsParams) {
        this.context = context;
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
        AdmobBannerLoader$1 listener = new AdmobBannerLoader$1();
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
}
