package com.google.android.gms.ads;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for Google Mobile Ads: a banner view. loadAd answers on the main thread: no fill
 * (onAdFailedToLoad) unless a test queued one with AdFill.fill; a filled banner is loaded, makes
 * its impression and pays. A click opens the ad (onAdOpened, onAdClicked); dismiss() is the user
 * coming back (onAdClosed).
 */
public class BaseAdView extends ViewGroup {
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener paidListener;
    private ResponseInfo responseInfo;

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdRequest request) {
        final AdValue paid = AdFill.take(adUnitId);
        AdFill.answer(() -> {
            if (adListener == null) {
                return;
            }
            if (paid == null) {
                adListener.onAdFailedToLoad(AdFill.noFill());
                return;
            }
            responseInfo = AdFill.responseInfo();
            adListener.onAdLoaded();
            // Impression and payment follow the load at once, visible or not; the SDK reports them
            // only when the banner is shown on screen.
            adListener.onAdImpression();
            if (paidListener != null) {
                paidListener.onPaidEvent(paid);
            }
        });
    }

    @Override
    public boolean performClick() {
        if (responseInfo != null && adListener != null) {
            adListener.onAdOpened();
            adListener.onAdClicked();
        }
        return super.performClick();
    }

    /** The user clicks the banner. */
    public void click() {
        performClick();
    }

    /** The user comes back from the opened ad. */
    public void dismiss() {
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }

    /**
     * Empty, so nothing inside is laid out, unlike the SDK's banner.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
