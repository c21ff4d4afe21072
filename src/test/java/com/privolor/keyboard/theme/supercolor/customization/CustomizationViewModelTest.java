/*
 * Checks what CustomizationViewModel passes on from the ad loaders. A failed native load is
 * published to its native-ad LiveData, a successful one is not, and a dismissed interstitial sets
 * its closed LiveData to false. Each test builds the view model through ViewModelProvider on one
 * activity and records everything the loader observable emits in loaderResults. It idles the main
 * looper so loads complete. Fills and remote values are cleared before and after each test.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.ads.AdFill;
import com.google.android.gms.ads.AdValue;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdmobInterstitialLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomizationViewModelTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own activity and view
     * model store.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    private final List<Object> loaderResults = new ArrayList<>();

    @Before
    @After
    public void noFillsAndNoRemoteValues() {
        AdFill.clear();
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(new HashMap<>());
    }

    @Test
    public void failedNativeResultReachesTheScreen() {
        CustomizationViewModel viewModel = create();
        viewModel.getNativeAd().observe(activity, result -> { });
        idle();

        // Exactly one loader result shows that a single load ran.
        assertEquals(1, loaderResults.size());
        assertTrue(viewModel.getNativeAd().getValue() instanceof NativeAdResultError);
        // The screen gets the very error object the loader emitted.
        assertSame(loaderResults.get(0), viewModel.getNativeAd().getValue());
    }

    @Test
    public void loadedNativeAdNeitherReachesTheScreenNorStartsAnotherLoad() {
        // A 2000-micro fill on the apply-keyboard native unit makes the load succeed.
        AdFill.fill(activity.getString(R.string.admob_native_apply_keyboard), new AdValue(1, "USD", 2000));
        CustomizationViewModel viewModel = create();
        viewModel.getNativeAd().observe(activity, result -> { });
        idle();

        // There is still one result: a success starts no further load, and the LiveData stays
        // null.
        assertEquals(1, loaderResults.size());
        assertTrue(((NativeAdResult) loaderResults.get(0)).isSuccess());
        assertNull(viewModel.getNativeAd().getValue());
    }

    @Test
    public void closedInterstitialBecomesFalse() {
        CustomizationViewModel viewModel = create();
        viewModel.getInterstitialClosed().observe(activity, closed -> { });
        // The loader the view model listens to. (Its application can be an earlier test's: the
        // lifecycle library keeps one AndroidViewModelFactory per process.)
        AdmobInterstitialLoader interstitial = MainAdsLoader.getInstance(viewModel.getApplication()).getInterstitialLoader();
        // A 5000-micro fill on the interstitial unit lets the load below succeed.
        AdFill.fill(activity.getString(R.string.admob_interstitial), new AdValue(1, "USD", 5000));
        interstitial.loadAd();
        idle();
        assertTrue(interstitial.isAdReady());

        interstitial.showAd(activity);
        idle();
        // Showing alone leaves the value null; only dismissal sets it.
        assertNull(viewModel.getInterstitialClosed().getValue());

        AdFill.lastShown().dismiss();
        assertFalse((Boolean) viewModel.getInterstitialClosed().getValue());
    }

    private static void idle() {
        // This class does not extend AdsTestBase, so it has its own shorter 50 ms step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private CustomizationViewModel create() {
        CustomizationViewModel viewModel = new ViewModelProvider(activity).get(CustomizationViewModel.class);
        // Subscribes before any idle, so the first load's result is captured.
        viewModel.getNativeAdObservable().subscribe(loaderResults::add);
        return viewModel;
    }
}
