/*
 * Exercises the wallpaper bottom sheets in Main. ForgotApplyWallpaperBSD is tested downloading a
 * package zip through DownloadPackageService, retrying after an error, asking for camera
 * permission and closing. UnlockWallpaperBSD is tested unlocking with or without a rewarded ad,
 * applying at once or through ApplyWallpaperBSD as Remote Config decides, and showing a buffered
 * native ad. The download service is started by hand with runRequestedService, worker-thread
 * results are awaited with waitUntil, and delayed steps are reached by advancing the looper clock
 * with idle. Outcomes are read from views, ThemeSettings, WallpaperHelper and the recorded bus
 * events.
 */
package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.ads.AdFill;
import com.google.android.gms.ads.AdValue;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativeBufferedLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.wallpaper.ApplyWallpaperBSD;
import com.privolor.keyboard.theme.supercolor.wallpaper.ForgotApplyWallpaperBSD;
import com.privolor.keyboard.theme.supercolor.wallpaper.UnlockWallpaperBSD;
import com.privolor.keyboard.theme.supercolor.wallpaper.WallpaperHelper;
import com.privolor.livewallpaper.data.WallpaperDiskManager;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.events.OnApplyPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSheetsTest extends SheetTestBase {

    private ForgotApplyWallpaperBSD showForgotApply(String shortName) {
        // Opens the forgot-apply sheet aimed at WALLPAPER_APPLY with the third argument true, as
        // most tests here need.
        return show(ForgotApplyWallpaperBSD.newInstance(shortName, ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_APPLY, true, "back"));
    }

    @Test
    public void forgotApplyWallpaperDownloadsFromContentServerThenApplies() throws Exception {
        // The zip is served under res/ by its full package name and holds a video-type
        // wallpaper.json and one scene file.
        serve("res/com.privolor.livewallpaper.sea.zip", "wallpaper.json", "{\"type\":\"video\"}", "scene/sea.txt", "waves");
        ForgotApplyWallpaperBSD sheet = showForgotApply("sea");
        View root = sheet.getView();

        // The tap swaps the apply button for the download progress and asks for the download
        // service, which the test then starts itself.
        root.findViewById(R.id.wallpaper_forgot_btn_apply).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.wallpaper_forgot_download_parent).getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.wallpaper_forgot_btn_apply).getVisibility());
        runRequestedService();
        // The sheet dismisses itself once the download completes; root still holds its views, with
        // 100% and the completion text written into them.
        waitUntil(() -> !sheet.isAdded());

        assertEquals("100%", text(root.findViewById(R.id.percentage)));
        assertEquals("Download complete", text(root.findViewById(R.id.downloadingTheme)));
        assertTrue(WallpaperHelper.isWallpaperDownloaded(main, "sea"));
        assertTrue(ThemeSettings.isClickPopupExitApplyLw(main));
        DialogDissmisedEvent dismissed = event(DialogDissmisedEvent.class);
        assertTrue(dismissed.downloadCompleted);
        assertEquals("sea", dismissed.shortName);

        // Dismissal and apply are separate steps. OnApplyPackage is posted only after a delay,
        // reached by advancing the looper 200 ms; it asks for the preview screen, and Main stores
        // sea as the wallpaper short name.
        assertNull(event(OnApplyPackage.class));
        idle(200);
        OnApplyPackage apply = event(OnApplyPackage.class);
        assertEquals("com.privolor.livewallpaper.sea", apply.getPackageName());
        assertTrue(apply.isShowPreviewScreen());
        assertEquals("sea", ThemeSettings.getUnityWallpaperShortname(main));
    }

    @Test
    public void forgotApplyWallpaperDownloadErrorBringsTheButtonsBackForARetry() throws Exception {
        // Nothing is served for late at first, so the first download fails.
        ForgotApplyWallpaperBSD sheet = showForgotApply("late");
        View apply = view(sheet, R.id.wallpaper_forgot_btn_apply);

        apply.performClick();
        runRequestedService();
        // On failure both buttons come back and the progress hides. Serving the zip afterwards
        // lets the same sheet succeed on a second tap, and each tap needs its own service start.
        waitUntil(() -> apply.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(sheet, R.id.wallpaper_forgot_btn_close).getVisibility());
        assertEquals(View.GONE, view(sheet, R.id.wallpaper_forgot_download_parent).getVisibility());

        serve("res/com.privolor.livewallpaper.late.zip", "wallpaper.json", "{\"type\":\"video\"}");
        apply.performClick();
        runRequestedService();
        waitUntil(() -> !sheet.isAdded());
        assertTrue(event(DialogDissmisedEvent.class).downloadCompleted);
    }

    @Test
    public void forgotApplyWallpaperCloseWithoutExitOnDismissClosesTheSheet() {
        // The view model's exit-popup flag is set first, so the test can see the close button
        // clear it.
        MainViewModel viewModel = new ViewModelProvider(main).get(MainViewModel.class);
        viewModel.setExitPopupShown(main, true);
        ForgotApplyWallpaperBSD sheet = show(ForgotApplyWallpaperBSD.newInstance("sea", ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_APPLY, false, "back"));

        view(sheet, R.id.wallpaper_forgot_btn_close).performClick();
        idle(0);
        assertFalse(sheet.isAdded());
        assertFalse(viewModel.getExitPopupShown().getValue());
        assertNull(event(Main.ExitAppEvent.class));
    }

    /** Answers the permission request that the sheet made through Main, as the system would. */
    private void answerCameraRequest(int result) {
        // Main started the permission request as an activity for result; only the low 16 bits of
        // its request code are compared.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(9799, request.requestCode & 0xffff);
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, names);
        // Answers with the permission names and a single result in the extras that the system
        // permission dialog returns.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void forgotApplyWallpaperCameraNeedsPermission() throws IOException {
        // The package is already on disk with a camera-type wallpaper.json, so the tap asks for
        // the camera instead of downloading.
        File dir = new File(WallpaperDiskManager.getAppsDir(main, "downloadedThemes/"), "com.privolor.livewallpaper.cam");
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "wallpaper.json"))) {
            writer.write("{\"type\":\"camera\"}");
        }
        ForgotApplyWallpaperBSD sheet = showForgotApply("cam");

        sheet.getView().findViewById(R.id.wallpaper_forgot_btn_apply).performClick();
        // When the permission is denied, a toast explains why and the sheet stays open for another
        // tap.
        answerCameraRequest(PackageManager.PERMISSION_DENIED);
        assertEquals("Camera permission is required for this wallpaper", ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isAdded());

        sheet.getView().findViewById(R.id.wallpaper_forgot_btn_apply).performClick();
        // The grant is also set on the application so that later permission checks pass. After the
        // 200 ms advance the wallpaper is applied, and downloadCompleted is false since nothing
        // was downloaded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerCameraRequest(PackageManager.PERMISSION_GRANTED);
        idle(200);
        assertFalse(sheet.isAdded());
        assertEquals("com.privolor.livewallpaper.cam", event(OnApplyPackage.class).getPackageName());
        assertFalse(event(DialogDissmisedEvent.class).downloadCompleted);
    }

    @Test
    public void forgotApplyWallpaperWithoutShortNameOnlyCloses() {
        // Nothing is on disk or served for none: the tap only closes the sheet, starts no service
        // and posts no apply, yet the dismiss event still carries the name.
        ForgotApplyWallpaperBSD sheet = showForgotApply("none");

        sheet.getView().findViewById(R.id.wallpaper_forgot_btn_apply).performClick();
        idle(200);
        assertFalse(sheet.isAdded());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(event(OnApplyPackage.class));
        assertEquals("none", event(DialogDissmisedEvent.class).shortName);
    }

    /**
     * UnlockWallpaperBSD and ThemeSettings are keyed by this full package name, not by a short
     * name.
     */
    private static final String PKG = "com.privolor.livewallpaper.sky";

    @Test
    public void unlockWallpaperWithoutFillClosesTheLoadingDialogAndUnlocksAnyway() {
        UnlockWallpaperBSD sheet = show(UnlockWallpaperBSD.newInstance(PKG));
        assertEquals("Watch a short video to unlock this theme", text(view(sheet, R.id.title)));
        assertEquals(View.VISIBLE, view(sheet, R.id.rewarded_ad_icon).getVisibility());

        view(sheet, R.id.cta).performClick();
        // executePendingTransactions adds the loading dialog without running the looper. The idle
        // that follows lets the unfilled load finish, which removes the dialog and unlocks the
        // wallpaper although no ad was shown.
        sheet.getChildFragmentManager().executePendingTransactions();
        assertTrue(sheet.getChildFragmentManager().findFragmentByTag("UnlockWithVideoLoadingDialog").isAdded());
        idle(0);
        assertNull(sheet.getChildFragmentManager().findFragmentByTag("UnlockWithVideoLoadingDialog"));
        assertTrue(ThemeSettings.isLwUnlocked(main, PKG));
        assertEquals("Unlocked successfully", text(view(sheet, R.id.title)));
        assertEquals("Apply", text(view(sheet, R.id.cta)));
        assertEquals(View.GONE, view(sheet, R.id.rewarded_ad_icon).getVisibility());
    }

    @Test
    public void unlockWallpaperRewardEarnedUnlocksOnResume() {
        AdFill.fill(main.getString(R.string.admob_rewarded), new AdValue(1, "USD", 2000));
        UnlockWallpaperBSD sheet = show(UnlockWallpaperBSD.newInstance(PKG));

        view(sheet, R.id.cta).performClick();
        idle(0);
        AdFill.lastShown().dismiss();
        // Dismissing the ad is not enough; the unlock arrives only when Main resumes, and the
        // button then reads Apply.
        assertFalse(ThemeSettings.isLwUnlocked(main, PKG));
        host.pause().resume();
        assertTrue(ThemeSettings.isLwUnlocked(main, PKG));
        assertEquals("Apply", text(view(sheet, R.id.cta)));
    }

    @Test
    public void unlockedWallpaperAppliesThroughTheApplySheetWhenEnabledElseAtOnce() {
        ThemeSettings.markLwUnlocked(main, PKG);
        // With enable_apply_lw_bsd on, tapping an unlocked wallpaper opens the sheet tagged
        // ApplyLwBSD, and nothing is posted until its apply button is pressed.
        setRemoteConfig("enable_apply_lw_bsd", true);
        UnlockWallpaperBSD sheet = show(UnlockWallpaperBSD.newInstance(PKG));
        view(sheet, R.id.cta).performClick();
        idle(0);
        assertFalse(sheet.isAdded());
        assertNull(event(OnApplyPackage.class));
        view(main.getSupportFragmentManager().findFragmentByTag("ApplyLwBSD"), R.id.apply_wallpaper_btn_apply).performClick();
        assertEquals(PKG, event(OnApplyPackage.class).getPackageName());

        events.clear();
        // With the flag off, the same tap posts OnApplyPackage at once, without idling and without
        // asking for the preview screen.
        setRemoteConfig("enable_apply_lw_bsd", false);
        UnlockWallpaperBSD direct = show(UnlockWallpaperBSD.newInstance(PKG));
        view(direct, R.id.cta).performClick();
        assertEquals(PKG, event(OnApplyPackage.class).getPackageName());
        assertFalse(event(OnApplyPackage.class).isShowPreviewScreen());
    }

    @Test
    public void unlockWallpaperShowsABufferedNativeAdAndConsumesItAfterTheCountdown() throws Exception {
        // confad_impression_time_on_screen_milis is set to 1000, which the idle(1000) below
        // matches.
        setRemoteConfig("confad_load_ad_if_emptybuffer_displays_step", 1, "confad_impression_time_on_screen_milis", 1000);
        String unit = main.getString(R.string.admob_native_main);
        AdFill.fill(unit, new AdValue(1, "USD", 1000));
        UnlockWallpaperBSD sheet = show(UnlockWallpaperBSD.newInstance(PKG));
        ViewGroup container = view(sheet, R.id.native_ad_container);

        // The native ad arrives through the loop of waitUntil, so the test polls until the
        // container has a child; its headline is Ad followed by the unit id.
        waitUntil(() -> container.getChildCount() > 0);
        assertEquals("Ad " + unit, text(container.findViewById(R.id.ad_headline)));
        AdmobNativeBufferedLoader loader = MainAdsLoader.getInstance(main).getNativeLoader();
        // The shown ad stays in the loader's fresh buffer until the on-screen time has passed;
        // advancing the looper 1000 ms consumes it.
        assertFalse(loader.isFreshEmpty());
        idle(1000);
        assertTrue(loader.isFreshEmpty());
    }

    @Test
    public void unlockWallpaperClickedBeforeItsAdLoadsWaitsForThatLoadAlone() {
        UnlockWallpaperBSD sheet = show(UnlockWallpaperBSD.newInstance(PKG));
        // The same shared scenario as the keyboard sheet, with the wallpaper unlock check.
        tapBeforeTheRewardedAdLoadsThenLoadTwiceMore(sheet, () -> ThemeSettings.isLwUnlocked(main, PKG));
    }

    @Test
    public void wallpaperSheetsEmbeddedInAScreenInflateIntoIt() {
        ForgotApplyWallpaperBSD forgot = ForgotApplyWallpaperBSD.newInstance("sea", ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_APPLY, true, "back");
        UnlockWallpaperBSD unlock = UnlockWallpaperBSD.newInstance(PKG);
        ApplyWallpaperBSD apply = ApplyWallpaperBSD.newInstance(PKG);
        // All three sheets inflate in place inside android.R.id.content; ApplyWallpaperBSD is
        // checked only for its parent.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, forgot)
                .add(android.R.id.content, unlock).add(android.R.id.content, apply).commitNow();

        View content = main.findViewById(android.R.id.content);
        assertSame(content, forgot.getView().getParent());
        assertSame(content, unlock.getView().getParent());
        assertSame(content, apply.getView().getParent());
        assertEquals("Apply", text(view(forgot, R.id.wallpaper_forgot_btn_apply)));
        assertEquals("OK", text(view(unlock, R.id.cta)));
    }
}
