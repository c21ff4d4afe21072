package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdFill;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * Stand-in for Google Mobile Ads: an interstitial. load answers on the main thread: no fill unless
 * a test queued one with AdFill.fill. show reports showed and impression and pays the queued
 * AdValue; then the ad (AdFill.lastShown()) can be clicked and dismissed.
 */
public class InterstitialAd implements AdFill.Shown {
    private final String adUnitId;
    private final AdValue paid;
    private final ResponseInfo responseInfo = AdFill.responseInfo();
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;

    private InterstitialAd(String adUnitId, AdValue paid) {
        this.adUnitId = adUnitId;
        this.paid = paid;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        final AdValue paid = AdFill.take(adUnitId);
        AdFill.answer(() -> {
            if (paid == null) {
                loadCallback.onAdFailedToLoad(AdFill.noFill());
            } else {
                loadCallback.onAdLoaded(new InterstitialAd(adUnitId, paid));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void show(Activity activity) {
        AdFill.answer(() -> {
            AdFill.setShownAd(this);
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            if (paidListener != null) {
                paidListener.onPaidEvent(paid);
            }
        });
    }

    @Override
    public void click() {
        if (callback != null) {
            callback.onAdClicked();
        }
    }

    @Override
    public void dismiss() {
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
