package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads: the AdMob banner view (see BaseAdView).
 */
public class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
