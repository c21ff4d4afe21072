package com.singular.sdk;

/**
 * Stand-in for Singular (ad attribution): one ad revenue report.
 */
public class SingularAdData {
    public final String platform;
    public final String currency;
    public final double revenue;
    public String adUnitId;
    public String networkName;

    public SingularAdData(String platform, String currency, double revenue) {
        this.platform = platform;
        this.currency = currency;
        this.revenue = revenue;
    }

    public SingularAdData withAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public SingularAdData withNetworkName(String networkName) {
        this.networkName = networkName;
        return this;
    }
}
