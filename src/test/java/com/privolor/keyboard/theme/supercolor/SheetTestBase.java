/*
 * Gives sheet tests a running Main and a local content server. Before each test it serves a
 * temporary folder, points AppSettings.PROP_BASE_URL at the server, records every GlobalEventBus
 * event into events and clears queued ad fills; after each test it undoes all of these. Subclasses
 * open sheets with show, drive the main looper with idle and waitUntil, put package zips on the
 * server with serve, and read the latest posted event of a type with event.
 */
package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdFill;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.content.server.LocalContentServer;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.ads.AdmobRewardedLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.reactivex.disposables.Disposable;

/** Sheets hosted in Main, with the content server stand-in serving a temporary folder. */
public abstract class SheetTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Synchronized because downloads on worker threads can post events while a test reads the
     * list; event also locks it while streaming, as iterating a synchronized list requires.
     */
    protected final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    protected ActivityController<Main> host;
    protected Main main;
    protected File serverRoot;
    private LocalContentServer server;
    private Disposable subscription;

    @Before
    public void startHost() throws IOException {
        serverRoot = folder.newFolder("server");
        // Started on port 0, so the address is read back from the server rather than built here.
        server = LocalContentServer.start(serverRoot, 0);
        // Set before Main is built, so anything Main reads at startup already sees this address.
        System.setProperty(AppSettings.PROP_BASE_URL, server.getBaseUrl());
        subscription = GlobalEventBus.getInstance().getEvents().subscribe(events::add);
        // Without this, fills queued in an earlier test could be shown in this one.
        AdFill.clear();
        host = Robolectric.buildActivity(Main.class).setup();
        main = host.get();
    }

    @After
    public void stopHost() {
        subscription.dispose();
        server.stop();
        System.clearProperty(AppSettings.PROP_BASE_URL);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.emptyMap());
        AdFill.clear();
    }

    /** Remote Config values: keys and values in turn. */
    protected static void setRemoteConfig(Object... keysAndValues) {
        Map<String, Object> values = new HashMap<>();
        // Keys sit at even indexes and their values at the next odd index; for example ("a", true,
        // "b", 1) maps a to true and b to 1. An odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
    }

    protected <V extends View> V view(Fragment sheet, int id) {
        return sheet.getView().findViewById(id);
    }

    protected static String text(TextView view) {
        return view.getText().toString();
    }

    protected <T extends DialogFragment> T show(T sheet) {
        // Every sheet is shown under the tag sheet; idle(0) runs the pending transaction so the
        // sheet's view exists when it is returned.
        sheet.show(main.getSupportFragmentManager(), "sheet");
        idle(0);
        return sheet;
    }

    protected static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due by then; 0
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until done holds; downloads run on worker threads. */
    protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Uses wall-clock time, not looper time: a 10 s deadline, sleeping 10 ms between checks so
        // worker threads can progress, then idling to run what they posted.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle(0);
        }
    }

    /**
     * Taps the sheet's button before its rewarded ad has loaded and dismisses the ad that this load
     * brings; two later loads, with a fill and without, must neither show an ad nor unlock.
     */
    protected void tapBeforeTheRewardedAdLoadsThenLoadTwiceMore(Fragment sheet, BooleanSupplier unlocked) {
        String unit = main.getString(R.string.admob_rewarded);
        AdFill.fill(unit, new AdValue(1, "USD", 2000));
        view(sheet, R.id.cta).performClick();
        // The fill queued before the tap is what the pending load delivers, so nothing may be
        // unlocked until the looper runs.
        assertFalse(unlocked.getAsBoolean());
        idle(0);
        FullScreenAd shown = AdFill.lastShown();
        shown.dismiss();

        // The next load has a fill, yet assertSame shows it put no new ad on screen; the one after
        // has no fill. Neither may unlock, so the sheet only acted on the load it was waiting for.
        AdmobRewardedLoader loader = MainAdsLoader.getInstance(main).getRewardedLoader();
        AdFill.fill(unit, new AdValue(1, "USD", 2000));
        loader.loadAd();
        idle(0);
        assertSame(shown, AdFill.lastShown());
        loader.loadAd();
        idle(0);
        assertFalse(unlocked.getAsBoolean());
    }

    /** The host's part: starts the service that the app asked for. */
    protected static void runRequestedService() {
        // Robolectric does not run started services by itself, so the intent the sheet asked for
        // is taken and DownloadPackageService is built with it, then started with flags 0 and
        // start id 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(DownloadPackageService.class, intent).create().startCommand(0, 1);
    }

    protected <E> E event(Class<E> type) {
        synchronized (events) {
            // reduce keeps the last match, so the most recently posted event of the type is
            // returned, or null when none was posted.
            return events.stream().filter(type::isInstance).map(type::cast).reduce((a, b) -> b).orElse(null);
        }
    }

    /** A package zip on the server: entry names and texts in turn. */
    protected void serve(String path, String... entries) throws IOException {
        File file = new File(serverRoot, path);
        // path is relative to serverRoot; missing parent folders are created.
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Names sit at even indexes and their UTF-8 texts at the next odd index;
            // ("theme.json", "{}") gives a single entry.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
    }
}
