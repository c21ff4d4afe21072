/*
 * Inflates a layout, fills its three text views from a NativeAd, and reports clicks and
 * impressions to the ad by calling performClick and recordImpression directly.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.google.android.gms.ads.nativead.NativeAd;
import com.privolor.keyboard.theme.supercolor.R;

/**
 * Renders a native ad into a layout holding ad_headline, ad_body and ad_call_to_action. The ad's
 * impression is recorded when the view is shown (attached), and the call to action clicks the ad.
 */
public class AdmobNativePresenter {
    private final Context context;

    public AdmobNativePresenter(Context context) {
        this.context = context;
    }

    public View createAdView(NativeAd nativeAd, @LayoutRes int layout) {
        // Inflated with no parent, so the root's layout params are dropped and the caller sets
        // them when adding the view.
        View adView = LayoutInflater.from(context).inflate(layout, null);
        ((TextView) adView.findViewById(R.id.ad_headline)).setText(nativeAd.getHeadline());
        ((TextView) adView.findViewById(R.id.ad_body)).setText(nativeAd.getBody());
        TextView callToAction = adView.findViewById(R.id.ad_call_to_action);
        callToAction.setText(nativeAd.getCallToAction());
        callToAction.setOnClickListener(v -> nativeAd.performClick(new Bundle()));
        // Fires on every attach, so a view that is removed and added again records another
        // impression. Only the call-to-action button clicks the ad; the headline and body do not.
        adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                nativeAd.recordImpression(new Bundle());
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return adView;
    }
}
