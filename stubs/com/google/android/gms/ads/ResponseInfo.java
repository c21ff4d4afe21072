package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads: what the server said about a filled ad (its mediation adapter).
 */
public class ResponseInfo {
    private final String mediationAdapterClassName;

    public ResponseInfo(String mediationAdapterClassName) {
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }
}
