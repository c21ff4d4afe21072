/*
 * Exercises AdmobNativeBufferedLoader end to end. It covers filling the buffer through waterfalls,
 * serving and consuming fresh ads, and rendering through AdmobNativePresenter. It also covers
 * dropping a clicked ad, failing over on errors, and stopping requests under remote limits,
 * install age and premium status. serve() takes the first ad the loader emits. build() starts a
 * loader and waits for a chain of requests. requestsWithFills counts the requests a new loader
 * makes when five ads are available.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdFill;
import com.google.firebase.perf.FirebasePerformance;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NativeAdsTest extends AdsTestBase {
    /**
     * Two groups are defined: n1 then n2, and a second group holding n3.
     */
    private static final String WATERFALLS = "[[\"n1\",\"n2\"],[\"n3\"]]";

    private static NativeAdResultAdmobUnified serve(AdmobNativeBufferedLoader loader) {
        List<NativeAdResultAdmobUnified> served = new ArrayList<>();
        // Subscribes and idles so the loader can emit. If nothing was emitted, get(0) throws
        // IndexOutOfBoundsException.
        loader.getNativeAd(true).subscribe(served::add);
        idle();
        return served.get(0);
    }

    private AdmobNativeBufferedLoader build(AdmobNativeBufferedLoader.Builder builder) {
        AdmobNativeBufferedLoader loader = builder.build();
        loader.loadNewAd();
        // This is a longer wait than idle(), so a chain of sequential requests can finish.
        idle(1200);
        return loader;
    }

    @Test
    public void buffersServesDisplaysAndRecyclesNativeAds() {
        remote("confad_waterfall_native_unlock", WATERFALLS, "confad_waterfall_v3_country_config",
                "{\"enabled_waterfall_groups\":{\"high\":[],\"low\":[]}}");
        // Two fills for n1 let the default buffer of 2 hold two different ads, both from n1.
        AdFill.fill("n1", usd(1000));
        AdFill.fill("n1", usd(2000));
        AdmobNativeBufferedLoader loader = MainAdsLoader.getInstance(app).getNativeLoader();
        idle();
        idle();
        // Both buffer slots are filled from n1 without trying n2.
        assertEquals(2, requests("n1"));
        // The first performance trace records a successful load.
        assertEquals("true", FirebasePerformance.TRACES.get(0).getAttribute("load_success"));

        NativeAdResultAdmobUnified first = serve(loader);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The headline carries the unit name, showing that the view is bound to this ad.
        View adView = new AdmobNativePresenter(activity).createAdView(first.nativeAd, R.layout.admob_native_unlock_apply_wallpaper_bsd);
        assertEquals("Ad n1", ((TextView) adView.findViewById(R.id.ad_headline)).getText().toString());
        // Attaching the view lets the impression fire on the next idle.
        activity.setContentView(adView);
        idle();
        assertEquals("admob_native_main", event("show_admob_native").getString("place"));
        // The first waterfall has index 0, which gives the _w0 event, at 1000 micros = 0.001.
        assertEquals(0.001, event("user_rev_impression_real_w0").getDouble("value"), 1e-9);

        // Consuming drops the shown ad, so serve() now returns the other buffered ad.
        loader.consumeFreshAd();
        idle();
        NativeAdResultAdmobUnified second = serve(loader);
        assertNotEquals(first.adId, second.adId);
        // With both ads consumed and no fills left, the fresh buffer is empty, and serve() then
        // hands back the last ad again.
        loader.consumeFreshAd();
        idle();
        assertTrue(loader.isFreshEmpty());
        assertEquals(second.adId, serve(loader).adId);
    }

    @Test
    public void clickedAdIsDroppedAndTheNextPlacementLoads() {
        // A buffer of 1 means a single fill fills it.
        remote("confad_waterfall_native_unlock", WATERFALLS, "confad_natives_buffer_size", 1);
        AdFill.fill("n1", usd(1000));
        AdmobNativeBufferedLoader loader = MainAdsLoader.getInstance(app).getNativeLoader();
        idle();
        NativeAdResultAdmobUnified ad = serve(loader);
        View adView = new AdmobNativePresenter(app).createAdView(ad.nativeAd, R.layout.admob_native_unlock_apply_keyboard_callscreen_bsd);
        // Clicking the call-to-action counts a native click, removes the ad from the buffer and
        // starts a new load. n1's only fill is used up, so that load asks n1 and then n2.
        adView.findViewById(R.id.ad_call_to_action).performClick();
        assertEquals(1, ThemeSettings.getNativeAdsClicksThisSession(app));
        assertEquals(1, event("click_admob_native").getInt("count"));
        assertTrue(loader.isFreshEmpty());
        assertEquals(asList("n1", "n2"), AdFill.REQUESTS.subList(AdFill.REQUESTS.size() - 2, AdFill.REQUESTS.size()));
    }

    @Test
    public void errorsStepToTheNextPlacementThenTheNextWaterfall() {
        remote("confad_waterfall_native_unlock", WATERFALLS);
        // Built on the unlock groups with placement p. Only the waterfall units are requested,
        // never p.
        AdmobNativeBufferedLoader loader = build(AdmobNativeBufferedLoader.with(app)
                .setPlacementId("p").setWaterfalls(AdConfigHelper.getWaterfallUnlockGroups()));
        assertEquals(asList("n1", "n2", "n3"), AdFill.REQUESTS);
        // No unit filled, so the only event is a single no-fill after the last unit.
        assertEquals(asList("user_rev_no_fill"), events());

        AdFill.fill("n3", usd(1000));
        // Once n3 has a fill, another load puts an ad in the buffer.
        loader.loadNewAd();
        idle();
        assertFalse(loader.isFreshEmpty());
    }

    @Test
    public void limitsStopRequests() {
        // A limit of one request total allows only one request, even though five ads are
        // available.
        remote("confad_max_ad_requests", 1);
        assertEquals(1, requestsWithFills(AdmobNativeBufferedLoader.with(app)));
        // remote() replaces the previous keys, so each limit is checked on its own.
        remote("confad_max_successful_ad_requests", 1, "confad_natives_buffer_size", 5);
        assertEquals(2, requestsWithFills(AdmobNativeBufferedLoader.with(app)));
        remote("confad_natives_buffer_size", 1);
        // With a buffer of 1 alone, one request fills it.
        assertEquals(1, requestsWithFills(AdmobNativeBufferedLoader.with(app)));
        remote();
        // With defaults, setThreshold(3) raises the requests to 3, above the default buffer of 2.
        assertEquals(3, requestsWithFills(AdmobNativeBufferedLoader.with(app).setThreshold(3)));

        // build fills two slots from p. The first impression and consume trigger a third request.
        // After that, the cap of one impression keeps the total at 3.
        remote("confad_max_native_impressions", 1);
        AdFill.fill("p", usd(1000));
        AdFill.fill("p", usd(1000));
        AdmobNativeBufferedLoader loader = build(AdmobNativeBufferedLoader.with(app).setPlacementId("p"));
        for (int i = 0; i < 2; i++) {
            serve(loader).nativeAd.recordImpression(null);
            loader.consumeFreshAd();
        }
        assertEquals(3, requests("p"));

        // The app was installed 10 days ago. A limit of 5 days blocks all requests, while a limit
        // of 20 allows the usual two.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10);
        remote("confad_max_native_days_since_install", 5);
        assertEquals(0, requestsWithFills(AdmobNativeBufferedLoader.with(app)));
        remote("confad_max_native_days_since_install", 20);
        assertEquals(2, requestsWithFills(AdmobNativeBufferedLoader.with(app)));

        remote();
        // With premium features allowed, no request is made.
        ThemeSettings.setPremiumFeaturesAllowed(app, true);
        assertEquals(0, requestsWithFills(AdmobNativeBufferedLoader.with(app)));
    }

    /** Requests a new loader makes while five ads are on offer. */
    private int requestsWithFills(AdmobNativeBufferedLoader.Builder builder) {
        // Clears leftover fills and requests so the count covers this loader only.
        AdFill.clear();
        for (int i = 0; i < 5; i++) {
            AdFill.fill("q", usd(1000));
        }
        // No waterfalls are set, so the placement id q is the unit requested.
        build(builder.setPlacementId("q"));
        return requests("q");
    }
}
