package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Mobile Ads: the ad server's side. Every load gets no fill, unless a test's
 * own call to fill(adUnitId, paid) queued an ad for that unit; each queued ad answers one load and
 * pays the given AdValue when it is shown. Answers come later on the main thread, as the SDK's do.
 * The ad units asked for are kept, in order, in REQUESTS.
 */
public final class AdFill {
    public static final List<String> REQUESTS = new ArrayList<>();
    private static final Map<String, Deque<AdValue>> FILLS = new HashMap<>();
    private static FullScreenAd lastShown;

    private AdFill() {
    }

    public static synchronized void fill(String adUnitId, AdValue paid) {
        FILLS.computeIfAbsent(adUnitId, k -> new ArrayDeque<>()).offerLast(paid);
    }

    public static synchronized void clear() {
        FILLS.clear();
        REQUESTS.clear();
        lastShown = null;
    }

    /** The paid value of the next ad queued for this unit, or null for no fill. */
    public static synchronized AdValue take(String adUnitId) {
        List<AdValue> ads = take(adUnitId, 1);
        return ads.isEmpty() ? null : ads.get(0);
    }

    /** One request for up to max ads: the paid values of the ads queued for this unit. */
    public static synchronized List<AdValue> take(String adUnitId, int max) {
        REQUESTS.add(adUnitId);
        List<AdValue> ads = new ArrayList<>();
        Deque<AdValue> fills = FILLS.get(adUnitId);
        while (fills != null && !fills.isEmpty() && ads.size() < max) {
            ads.add(fills.pollFirst());
        }
        return ads;
    }

    public static synchronized FullScreenAd lastShown() {
        return lastShown;
    }

    public static synchronized void setShownAd(FullScreenAd ad) {
        lastShown = ad;
    }

    public static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.", "com.google.android.gms.ads");
    }

    public static ResponseInfo responseInfo() {
        return new ResponseInfo("com.google.ads.mediation.admob.AdMobAdapter");
    }
}
