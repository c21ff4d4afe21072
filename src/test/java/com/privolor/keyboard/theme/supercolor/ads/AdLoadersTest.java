/*
 * Drives the interstitial, banner and rewarded loaders through requests, fail-over across
 * waterfall units, showing, clicks and closing. It also checks the analytics events and session
 * counters that each step updates. Ads are made available per unit with AdFill.fill, and time
 * passes with idle(). Results are read back from AdFill.REQUESTS and the recorded Firebase events.
 * Loaders taken from MainAdsLoader start loading as soon as they are first fetched.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdFill;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

public class AdLoadersTest extends AdsTestBase {

    /** The ads classes are instrumented so that their clock is the looper's. */
    @Test
    @Config(instrumentedPackages = "com.privolor.keyboard.theme.supercolor.ads")
    public void interstitialFailsOverThenShowsIsClickedAndCloses() {
        // Two groups are set: a and b, then c. With nothing filled, the three idle() steps let the
        // loader try each unit in order and end in error.
        remote("confad_waterfall_interst_multiuse", "[[\"a\",\"b\"],[\"c\"]]");
        AdmobInterstitialLoader loader = MainAdsLoader.getInstance(app).getInterstitialLoader();
        idle();
        idle();
        idle();
        // Other units requested meanwhile have ids starting with ca-app-pub. Dropping them leaves
        // only the waterfall order to compare.
        AdFill.REQUESTS.removeIf(unit -> unit.startsWith("ca-app-pub"));
        assertEquals(asList("a", "b", "c"), AdFill.REQUESTS);
        assertTrue(loader.isError());

        // 2500 micros is 0.0025 USD, the value the revenue event reports below.
        AdFill.fill("c", usd(2500));
        loader.loadAd();
        idle();
        assertTrue(loader.isAdReady());
        // The place stored here is what the show event carries.
        ThemeSettings.setCurrInterstPlace(app, "home");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        loader.showAd(activity);
        idle();
        assertEquals(1, ThemeSettings.getInterstImpressionsThisSession(app));
        assertEquals("home", event("show_admob_interstitial").getString("place"));
        assertEquals(0.0025, event("user_rev_impression_real").getDouble("value"), 1e-9);

        AdFill.lastShown().click();
        assertEquals("admob_interstitial", event("click_admob_interstitial").getString("action"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("key_pref_interstitial_clicked", false));
        // Twelve seconds pass between the click and the dismissal, which ad_time_spent reports as
        // a duration of 12.
        idle(12_000);
        AdFill.lastShown().dismiss();
        assertEquals(AdStatus.CLOSED, loader.getStatus().getValue());
        assertEquals(12, event("ad_time_spent").getLong("duration"));
        assertEquals(2, event("ad_time_spent").getInt("clicks_total"));
        // Closing starts another load. Each full pass through the waterfall asks for c once, so c
        // is requested three times: the failed pass, the reload, and the reload after closing.
        idle();
        assertEquals(3, requests("c"));
    }

    @Test
    public void interstitialCapsStopLoading() {
        // The caps are two interstitial impressions and five impressions of any kind per session.
        remote("confad_max_interst_impressions", 2, "confad_max_total_impressions", 5);
        // Three impressions exceed the cap of 2, so fetching the loader starts no request and its
        // status stays CREATED.
        ThemeSettings.setInterstImpressionsThisSession(app, 3);
        String unit = app.getString(R.string.admob_interstitial);
        AdmobInterstitialLoader loader = MainAdsLoader.getInstance(app).getInterstitialLoader();
        assertEquals(0, requests(unit));
        assertEquals(AdStatus.CREATED, loader.getStatus().getValue());

        // A count of 2, equal to the cap, still allows a load, so loading is blocked only when the
        // count is above the cap.
        ThemeSettings.setInterstImpressionsThisSession(app, 2);
        loader.loadAd();
        assertEquals(1, requests(unit));

        // Six impressions in total exceed the cap of 5, so this load adds no request.
        ThemeSettings.setAdsImpressionsThisSession(app, 6);
        loader.loadAd();
        assertEquals(1, requests(unit));
    }

    @Test
    public void bannerReportsLoadImpressionClicksAndRevenue() {
        // The banner is built directly rather than taken from MainAdsLoader, so only this test's
        // calls request the banner unit.
        AdmobBannerLoader banner = new AdmobBannerLoader(app, "banner", AdAnalyticsParams.DEFAULT);
        List<AdmobBannerResult> results = new ArrayList<>();
        List<AdEvent> userEvents = new ArrayList<>();
        banner.getResultObservable().subscribe(results::add);
        banner.getEventObservable().subscribe(userEvents::add);
        banner.load();
        idle();
        // With no fill, the first result is the shared FAILED instance.
        assertSame(AdmobBannerResult.FAILED, results.get(0));
        assertFalse(banner.isLoaded());

        AdFill.fill("banner", usd(1500));
        // The visible screen supplies the banner's place.
        ThemeSettings.setCurrVisibleScreen(app, "home");
        banner.load();
        idle();
        assertNotNull(results.get(1).adView);
        assertEquals("home", event("show_admob_banner").getString("place"));
        assertEquals(1, ThemeSettings.getAdsImpressionsThisSession(app));
        assertEquals(0.0015, event("user_rev_impression_real").getDouble("value"), 1e-9);

        // One click sends exactly one OPEN event to the subscriber.
        results.get(1).adView.performClick();
        assertEquals(asList(AdEvent.OPEN), userEvents);
        assertEquals(2, ThemeSettings.getAdsClicksThisSession(app));
        assertEquals("home", event("click_admob_banner").getString("place"));
    }

    @Test
    public void rewardedLoadsShowsAndPostsTheEarnedReward() {
        AdmobRewardedLoader loader = MainAdsLoader.getInstance(app).getRewardedLoader();
        // Fetching the loader has already started a request, so it is loading before any idle.
        assertTrue(loader.isLoading());
        idle();
        assertEquals(AdStatus.ERROR, loader.getStatus().getValue());
        assertFalse(loader.isAdLoaded());

        // 3000 micros gives the 0.003 value checked after showing.
        AdFill.fill(app.getString(R.string.admob_rewarded), usd(3000));
        loader.loadAd();
        idle();
        assertTrue(loader.isAdLoaded());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<RewardItem> rewards = new ArrayList<>();
        loader.getRewardLiveData().observe(activity, rewards::add);
        loader.showAd(activity);
        idle();
        assertTrue(events().contains("show_admob_rewarded"));
        assertEquals(0.003, event("user_rev_impression_real").getDouble("value"), 1e-9);
        // The reward is held back until the ad is dismissed.
        assertTrue(rewards.isEmpty());

        AdFill.lastShown().dismiss();
        assertEquals(1, rewards.size());
        assertEquals(AdStatus.CLOSED, loader.getStatus().getValue());
        // An observer added after the reward was delivered receives nothing, so the delivered
        // reward is not replayed to late observers.
        List<RewardItem> later = new ArrayList<>();
        loader.getRewardLiveData().observe(activity, later::add);
        idle();
        assertTrue(later.isEmpty());
    }
}
