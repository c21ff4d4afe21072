package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdFill;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Stand-in for Google Mobile Ads: a rewarded video. load answers on the main thread: no fill
 * unless a test queued one with AdFill.fill. show reports showed and impression and pays the
 * queued AdValue; the shown ad (AdFill.lastShown()) can be clicked, and dismissing it after the
 * video grants one "reward" before onAdDismissedFullScreenContent.
 */
public class RewardedAd extends FullScreenAd {
    private OnUserEarnedRewardListener rewardListener;

    private RewardedAd(String adUnitId, AdValue paid) {
        super(adUnitId, paid);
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

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        rewardListener = listener;
        showContent();
    }

    @Override
    public void dismiss() {
        if (rewardListener != null) {
            // The reward is always one "reward" and comes on dismiss, whatever was watched; the
            // SDK grants the amount and type set for the ad unit, once the video is watched.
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
        super.dismiss();
    }
}
