package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Mobile Ads: the ad server's side. Every load gets no fill, unless a test's
 * own call to fill(adUnitId, paid) queued an ad for that unit; each queued ad answers one load and
 * pays the given AdValue when it is shown. Answers come later on the main thread, as the SDK's do.
 */
public final class AdFill {
    private static final Map<String, Deque<AdValue>> FILLS = new HashMap<>();
    private static Shown lastShown;

    /** A full-screen ad on screen: the user can click it and close it. */
    public interface Shown {
        void click();

        void dismiss();
    }

    private AdFill() {
    }

    public static synchronized void fill(String adUnitId, AdValue paid) {
        FILLS.computeIfAbsent(adUnitId, k -> new ArrayDeque<>()).offerLast(paid);
    }

    public static synchronized void clear() {
        FILLS.clear();
        lastShown = null;
    }

    /** The paid value of the next ad queued for this unit, or null for no fill. */
    public static synchronized AdValue take(String adUnitId) {
        Deque<AdValue> fills = FILLS.get(adUnitId);
        return fills == null ? null : fills.pollFirst();
    }

    public static synchronized Shown lastShown() {
        return lastShown;
    }

    public static synchronized void setShownAd(Shown ad) {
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
