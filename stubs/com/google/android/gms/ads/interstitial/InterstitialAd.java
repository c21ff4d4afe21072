package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdFill;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenAd;

/**
 * Stand-in for Google Mobile Ads: an interstitial. load answers on the main thread: no fill unless
 * a test queued one with AdFill.fill. show reports showed and impression and pays the queued
 * AdValue; then the ad (AdFill.lastShown()) can be clicked and dismissed.
 */
public class InterstitialAd extends FullScreenAd {

    private InterstitialAd(String adUnitId, AdValue paid) {
        super(adUnitId, paid);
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

    /**
     * Each call shows and pays again and ignores the activity; the SDK fails any show of an ad
     * after the first.
     */
    public void show(Activity activity) {
        showContent();
    }
}
