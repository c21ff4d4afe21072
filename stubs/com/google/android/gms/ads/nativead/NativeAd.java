package com.google.android.gms.ads.nativead;

import android.os.Bundle;

import com.google.android.gms.ads.AdFill;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * Stand-in for Google Mobile Ads: a loaded native ad. Its texts name its ad unit; its first
 * recorded impression reports onAdImpression and pays the AdValue the test queued; a click reports
 * onAdClicked.
 */
public class NativeAd {
    private final String adUnitId;
    private final AdValue paid;
    private final AdListener adListener;
    private final ResponseInfo responseInfo = AdFill.responseInfo();
    private OnPaidEventListener paidListener;
    private boolean impressionRecorded;

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public NativeAd(String adUnitId, AdValue paid, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.paid = paid;
        this.adListener = adListener;
    }

    public String getHeadline() {
        // The texts are made from the ad unit id, with a fixed call to action, where the SDK
        // returns what the advertiser supplied.
        return "Ad " + adUnitId;
    }

    public String getBody() {
        return "A native ad of " + adUnitId;
    }

    public String getCallToAction() {
        return "Open";
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidListener = listener;
    }

    public boolean recordImpression(Bundle bundle) {
        if (impressionRecorded) {
            return false;
        }
        impressionRecorded = true;
        if (adListener != null) {
            adListener.onAdImpression();
        }
        if (paidListener != null) {
            paidListener.onPaidEvent(paid);
        }
        return true;
    }

    public void performClick(Bundle bundle) {
        if (adListener != null) {
            adListener.onAdClicked();
        }
    }
}
