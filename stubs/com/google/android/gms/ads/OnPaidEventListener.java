package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads: told the value an ad paid for its impression.
 */
public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
