package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

/**
 * Forwards banner ad events to the loader. Every callback reads context and bannerLoader without a
 * null check, so both must be set before the ad view can fire events.
 */
class AdmobBannerLoader$1 extends AdListener {
    Context context;
    AdmobBannerLoader bannerLoader;

    private void reportRevenue(Context context, AdValue value) {
        AdRevenueManager.trackAdRevenue(context, value,
                AdmobBannerLoader.getAdView(bannerLoader).getResponseInfo(),
                AdmobBannerLoader.getAdView(bannerLoader).getAdUnitId(), AdRevenueManager.adTypeBanner);
    }

    @Override
    public void onAdClicked() {
        Context context = this.context;
        final String place = ThemeSettings.getCurrVisibleScreen(context);
        AdmobBannerLoader.getAnalyticsHelper(bannerLoader).onBannerClick(place);
        ThemeSettings.incrementAdsClicksThisSession(context);
    }

    @Override
    public void onAdClosed() {
        final AdmobBannerLoader loader = bannerLoader;
        // Closing the ad's overlay resets the loader's stored click time to 0.
        AdmobBannerLoader.setClickTime(loader, 0L);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        super.onAdFailedToLoad(adError);
        final AdmobBannerLoader loader = bannerLoader;
        AdmobBannerLoader.emitResult(loader, AdmobBannerResult.FAILED);
    }

    @Override
    public void onAdImpression() {
        Context context = this.context;
        final String place = ThemeSettings.getCurrVisibleScreen(context);
        AdmobBannerLoader.getAnalyticsHelper(bannerLoader).onBannerShow(place);
        ThemeSettings.incrementAdsImpressionsThisSession(context);
        super.onAdImpression();
    }

    @Override
    public void onAdLoaded() {
        final AdmobBannerLoader loader = bannerLoader;
        // The loader is marked loaded before the success result is emitted.
        AdmobBannerLoader.setLoaded(loader, true);
        BaseAdView view = AdmobBannerLoader.getAdView(bannerLoader);
        final Context context = this.context;
        // The paid-event listener is attached only after a successful load. Revenue then uses the
        // ad view's response info at the time of payment.
        view.setOnPaidEventListener(impl -> reportRevenue(context, impl));
        AdmobBannerLoader.emitResult(bannerLoader, AdmobBannerResult.success(AdmobBannerLoader.getAdView(bannerLoader)));
        super.onAdLoaded();
    }

    @Override
    public void onAdOpened() {
        // Opening is also counted as a session click, but it is reported under the banner name
        // instead of the visible screen.
        AdmobBannerLoader.getEventSubject(bannerLoader).onNext(AdEvent.OPEN);
        Context context = this.context;
        ThemeSettings.incrementAdsClicksThisSession(context);
        AdmobBannerLoader.getAnalyticsHelper(bannerLoader).onBannerClick(AdmobBannerLoader.getAnalyticsParams(bannerLoader).bannerName);
        super.onAdOpened();
    }
}
