/*
 * Exposes ad state for the customization screen through LiveData. The constructor builds a native
 * ad loader, starts its load and feeds it into a mediator whose observer republishes failed
 * results. It also watches the interstitial loader from MainAdsLoader and emits false each time
 * its status becomes CLOSED. getNativeAd and getInterstitialClosed hand these mediators to
 * observers, while getNativeAdObservable exposes the loader's Rx stream.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdAnalyticsParams;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.AdmobInterstitialLoader;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativeLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.SplitNativeFullscreenStartAndFill;

import io.reactivex.Observable;

import java.util.ArrayList;

public class CustomizationViewModel extends AndroidViewModel {
    private AdmobNativeLoader nativeLoader;
    private AdmobInterstitialLoader interstitialLoader;

    /**
     * Publishes only non-null results that report failure. For any other value it just makes sure
     * a loader exists, creating and attaching one when nativeLoader is still null, so no
     * successful result is set on the mediator from here.
     */
    private final Observer<NativeAdResult> nativeAdObserver = new Observer<NativeAdResult>() {
        @Override
        public void onChanged(NativeAdResult nativeAdResult) {
            if (nativeAdResult != null && !nativeAdResult.isSuccess()) {
                nativeAdLiveData.setValue(nativeAdResult);
                return;
            }
            // Attach the native loader as a source once it has been created
            if (nativeLoader == null) {
                nativeAdLiveData.addSource(initNativeLoader(), nativeAdObserver);
            }
        }
    };
    private MediatorLiveData<NativeAdResult> nativeAdLiveData;
    private MediatorLiveData<Boolean> interstitialClosedLiveData;

    public CustomizationViewModel(@NonNull Application application) {
        super(application);
        Application context = getApplication();
        getStringRes(R.string.new_ads_fb_native_customization);
        // Building and loading the loader before the mediator exists does no harm, because a
        // MediatorLiveData only forwards source values once it has an active observer.
        AdmobNativeLoader nativeLoader = initNativeLoader();
        nativeAdLiveData = new MediatorLiveData<>();
        nativeAdLiveData.addSource(nativeLoader, nativeAdObserver);

        interstitialLoader = MainAdsLoader.getInstance(context).getInterstitialLoader();
        interstitialClosedLiveData = new MediatorLiveData<>();
        interstitialClosedLiveData.addSource(interstitialLoader.getStatus(), new Observer<AdStatus>() {
            @Override
            public void onChanged(AdStatus adStatus) {
                Log.d("CustomizationViewModel", "customizationInterstitial status changed " + adStatus);
                // Only CLOSED is forwarded, and it maps to false; other statuses are just logged,
                // so observers get nothing until the first close.
                if (AdStatus.CLOSED.equals(adStatus)) {
                    interstitialClosedLiveData.setValue(false);
                }
            }
        });
    }

    /**
     * Lazy: the first call builds the loader with the apply-keyboard ad unit, 1 or 0 depending on
     * SplitNativeFullscreenStartAndFill's enabled flag, and a "detail_kb" analytics source, then
     * starts loading. Later calls return the same instance without loading again.
     */
    private AdmobNativeLoader initNativeLoader() {
        if (nativeLoader == null) {
            nativeLoader = new AdmobNativeLoader(getApplication(), getStringRes(R.string.admob_native_apply_keyboard),
                    "admob_native_apply_keyboard",
                    SplitNativeFullscreenStartAndFill.getInstance().enabled ? 1 : 0,
                    AdAnalyticsParams.getInstance().setSource("detail_kb").build(), new ArrayList<>());
            nativeLoader.load();
        }
        return nativeLoader;
    }

    private String getStringRes(int id) {
        return getApplication().getString(id);
    }

    LiveData getNativeAd() {
        return nativeAdLiveData;
    }

    /**
     * Falls back to an empty stream, which completes without items, so callers never receive null.
     */
    Observable getNativeAdObservable() {
        if (nativeLoader == null) {
            return Observable.empty();
        }
        return nativeLoader.getAdObservable();
    }

    LiveData getInterstitialClosed() {
        return interstitialClosedLiveData;
    }
}
