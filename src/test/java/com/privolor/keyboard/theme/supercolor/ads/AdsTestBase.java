/*
 * Shared JUnit base for the ads tests, run under Robolectric. Before every test it takes the
 * application and empties the recorded ad fills, analytics events, revenue calls and traces. It
 * also sets an empty remote config, so no test sees another test's data. The helpers let a test
 * set remote values as key-value pairs, advance the main looper, build USD ad values, and read
 * back recorded events and request counts.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdFill;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.ResponseInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.singular.sdk.Singular;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Fresh stand-ins for each ads test, and short ways to drive and read them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdsTestBase {
    /**
     * One response info is shared by all revenue calls, and its adapter name shows up as the
     * network parameter.
     */
    static final ResponseInfo INFO = new ResponseInfo("AdMobAdapter");
    Application app;

    @Before
    public void resetStandIns() {
        app = RuntimeEnvironment.getApplication();
        AdFill.clear();
        FirebaseAnalytics.EVENTS.clear();
        AppEventsLogger.EVENTS.clear();
        Singular.AD_REVENUE.clear();
        Singular.EVENTS.clear();
        FirebasePerformance.TRACES.clear();
        // Called with no arguments, the defaults become an empty map, so every getter falls back
        // to its built-in value.
        remote();
    }

    /**
     * Arguments alternate key, then value. Each call replaces all defaults rather than adding to
     * them, so a test passes every key it needs in one call. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    static void remote(Object... keyValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put((String) keyValues[i], keyValues[i + 1]);
        }
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
    }

    static void idle(long millis) {
        // Runs the main-looper tasks due within the given time, moving the looper clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void idle() {
        idle(200);
    }

    static AdValue usd(long micros) {
        // usd(2500) is 0.0025 USD.
        return new AdValue(1, "USD", micros);
    }

    static List<String> events() {
        return FirebaseAnalytics.EVENTS.stream().map(e -> e.name).collect(Collectors.toList());
    }

    /** The last event of that name. */
    static Bundle event(String name) {
        // lastIndexOf picks the latest event when one name was logged several times.
        int i = events().lastIndexOf(name);
        if (i < 0) {
            throw new AssertionError("no " + name + " in " + events());
        }
        return FirebaseAnalytics.EVENTS.get(i).params;
    }

    static int requests(String unit) {
        // Counts how often a unit was requested, including repeats.
        return Collections.frequency(AdFill.REQUESTS, unit);
    }

    /** Turns Singular and Facebook on, as their manifest keys do. */
    void enableSdks() {
        Bundle metaData = new Bundle();
        metaData.putString("singular_api_key", "key");
        metaData.putString("com.facebook.sdk.ApplicationId", "id");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }
}
