package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdFill;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * Stand-in for Google Mobile Ads: a rewarded video. load answers on the main thread: no fill
 * unless a test queued one with AdFill.fill. show reports showed and impression and pays the
 * queued AdValue; the shown ad (AdFill.lastShown()) can be clicked, and dismissing it after the
 * video grants one "reward" before onAdDismissedFullScreenContent.
 */
public class RewardedAd implements AdFill.Shown {
    private final String adUnitId;
    private final AdValue paid;
    private final ResponseInfo responseInfo = AdFill.responseInfo();
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;
    private OnUserEarnedRewardListener rewardListener;

    private RewardedAd(String adUnitId, AdValue paid) {
        this.adUnitId = adUnitId;
        this.paid = paid;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        final AdValue paid = AdFill.take(adUnitId);
        AdFill.answer(() -> {
            if (paid == null) {
                loadCallback.onAdFailedToLoad(AdFill.noFill());
            } else {
                loadCallback.onAdLoaded(new RewardedAd(adUnitId, paid));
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

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        rewardListener = listener;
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
        if (rewardListener != null) {
            rewardListener.onUserEarnedReward(new RewardItem() {
                @Override
                public int getAmount() {
                    return 1;
                }

                @Override
                public String getType() {
                    return "reward";
                }
            });
            rewardListener = null;
        }
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
