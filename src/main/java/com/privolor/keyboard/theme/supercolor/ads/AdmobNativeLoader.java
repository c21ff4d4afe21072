/*
 * Wraps the AdMob AdLoader so native ad results reach callers in two ways. The LiveData value
 * keeps only the latest result for new observers, while the serialized PublishSubject hands each
 * result only to current subscribers. load() captures the placement, waterfall index and analytics
 * place as they are at call time, so later setters do not affect a request already in flight.
 * Stage changes go on a separate status stream, always emitted before the matching result.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.List;
import java.util.UUID;

/**
 * Loads AdMob native ads for one placement id. Each result (an ad or an error) becomes the
 * LiveData value and is published on getAdObservable(); the ads' stages go to
 * getStatusObservable(). Clicks, impressions and paid values are reported as they happen.
 */
public class AdmobNativeLoader extends LiveData<NativeAdResult> {
    /**
     * Has no context, so load() on it returns at once without emitting anything.
     */
    public static final AdmobNativeLoader INSTANCE = new AdmobNativeLoader();
    private static final String TAG = "AdmobNativeLoader";

    private Context context;
    private String placementId;
    private String extraId;
    private int bufferSize;
    /**
     * Stays DEFAULT when the constructor is given null, so load() can read source without a null
     * check.
     */
    private AdAnalyticsParams analyticsParams = AdAnalyticsParams.DEFAULT;
    private List<List<String>> waterfalls;
    private AdAnalyticsHelper analyticsHelper;
    /**
     * Serialized so onNext calls from different threads are delivered one at a time; as a
     * PublishSubject it replays nothing to late subscribers.
     */
    private final Subject<NativeAdResult> adSubject = PublishSubject.<NativeAdResult>create().toSerialized();
    private final Subject<AdStatus> statusSubject = PublishSubject.<AdStatus>create().toSerialized();

    private AdmobNativeLoader() {
    }

    /**
     * @param extraId    the loader's name, reported as the place when the params have no source
     * @param bufferSize how many ads one request asks for (at least one)
     * @param waterfalls groups of placement ids; an ad's revenue is reported with the index of
     *                   the group its placement is in
     */
    public AdmobNativeLoader(Context context, String placementId, String extraId, int bufferSize,
                             AdAnalyticsParams analyticsParams, List<List<String>> waterfalls) {
        this.context = context;
        this.placementId = placementId;
        this.extraId = extraId;
        this.bufferSize = bufferSize;
        if (analyticsParams != null) {
            this.analyticsParams = analyticsParams;
        }
        this.waterfalls = waterfalls;
        this.analyticsHelper = new AdAnalyticsHelper(context);
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public Observable<NativeAdResult> getAdObservable() {
        return adSubject;
    }

    public Observable<AdStatus> getStatusObservable() {
        return statusSubject;
    }

    /**
     * Requests ads for the current placement. Without a context (the shared INSTANCE) nothing is
     * requested.
     */
    public void load() {
        if (context == null) {
            return;
        }
        // Copied into finals so the callbacks report the unit this request used, even if
        // setPlacementId changes it meanwhile.
        final String unitId = placementId;
        final int waterfallIndex = waterfallIndexOf(unitId);
        final String place = analyticsParams.source != null ? analyticsParams.source : extraId;
        statusSubject.onNext(AdStatus.LOADING);
        AdLoader adLoader = new AdLoader.Builder(context, unitId)
                .forNativeAd(nativeAd -> onNativeAdLoaded(nativeAd, unitId, waterfallIndex))
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.d(TAG, "onAdFailedToLoad " + unitId + " " + adError.getCode());
                        // The status goes first: the buffered loader's answer to the error may
                        // already start the next request.
                        statusSubject.onNext(AdStatus.ERROR);
                        publish(new NativeAdResultError(adError.getCode()));
                    }

                    @Override
                    public void onAdClicked() {
                        int clicks = ThemeSettings.incrementNativeAdClickCount(context);
                        ThemeSettings.incrementNativeAdsClicksThisSession(context);
                        ThemeSettings.incrementAdsClicksThisSession(context);
                        analyticsHelper.onNativeClick(clicks, place);
                        statusSubject.onNext(AdStatus.CLICK);
                    }

                    @Override
                    public void onAdImpression() {
                        ThemeSettings.incrementAdsImpressionsThisSession(context);
                        analyticsHelper.onNativeShow(place);
                        statusSubject.onNext(AdStatus.IMPRESSION);
                    }
                })
                .build();
        // Asks for bufferSize ads in one request, raising zero or negative sizes to one: 0 gives
        // 1, 3 gives 3.
        adLoader.loadAds(new AdRequest.Builder().build(), Math.max(1, bufferSize));
    }

    private void onNativeAdLoaded(NativeAd nativeAd, String unitId, int waterfallIndex) {
        // The paid listener is attached before the ad is published, so revenue is tracked for any
        // ad a caller shows. waterfallIndex is -1 when the unit is in no group.
        nativeAd.setOnPaidEventListener(value -> AdRevenueManager.trackAdRevenueAtIndex(context, value,
                nativeAd.getResponseInfo(), unitId, AdRevenueManager.adTypeNative, waterfallIndex));
        statusSubject.onNext(AdStatus.READY);
        publish(new NativeAdResultAdmobUnified(nativeAd, UUID.randomUUID().toString(), System.currentTimeMillis()));
    }

    private void publish(NativeAdResult result) {
        // LiveData.setValue must run on the main thread, so this relies on the SDK's callbacks
        // arriving there; the subject then emits the same object.
        setValue(result);
        adSubject.onNext(result);
    }

    /**
     * Returns the index of the first group containing the unit, or -1 when waterfalls is null or
     * no group has it. Example: groups [[a, b], [c]] give 1 for c and -1 for d, and a unit listed
     * twice takes its first index.
     */
    private int waterfallIndexOf(String unitId) {
        if (waterfalls != null) {
            for (int i = 0; i < waterfalls.size(); i++) {
                if (waterfalls.get(i).contains(unitId)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
