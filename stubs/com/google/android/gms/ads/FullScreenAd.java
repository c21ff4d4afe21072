package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads: what the interstitial and the rewarded ad share. show reports
 * showed and impression and pays the queued AdValue; then the ad (AdFill.lastShown()) can be
 * clicked and dismissed.
 */
public abstract class FullScreenAd {
    private final String adUnitId;
    private final AdValue paid;
    private final ResponseInfo responseInfo = AdFill.responseInfo();
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;

    protected FullScreenAd(String adUnitId, AdValue paid) {
        this.adUnitId = adUnitId;
        this.paid = paid;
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

    protected void showContent() {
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

    /** The user clicks the ad on screen. */
    public void click() {
        if (callback != null) {
            callback.onAdClicked();
        }
    }

    /** The user closes the ad. */
    public void dismiss() {
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
