/*
 * Drives the keyboard bottom sheets, ForgotApplyKeyboardBSD and UnlockApplyKeyboardBSD, inside the
 * Main activity that SheetTestBase builds before each test, and checks where each button leads:
 * the next sheet, a store intent, leaving the app, or a rewarded-ad unlock followed by a package
 * download from the local content server and the apply event. Each test opens a sheet with show
 * and clicks a view. It then drains the main looper with idle, or polls with waitUntil where work
 * runs on worker threads. Results are read from views, ThemeSettings, InstalledAppRepository and
 * the bus events that the base class records.
 */
package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;


import com.google.android.gms.ads.AdFill;
import com.google.android.gms.ads.AdValue;
import com.privolor.keyboard.InstalledAppRepository;
import com.privolor.keyboard.theme.supercolor.customization.ForgotApplyKeyboardBSD;
import com.privolor.keyboard.theme.supercolor.customization.ForgotApplyKeyboardBSD.NextScreen;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.ui.fragment.UnlockApplyKeyboardBSD;
import com.privolor.keyboard.utils.ActivationStep;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class KeyboardSheetsTest extends SheetTestBase {

    /**
     * The sheet's video view must receive exactly this string as its URI.
     */
    private static final String PREVIEW = "http://localhost/preview/neon.mp4";

    @Test
    public void forgotApplyKeyboardPlaysPreviewAndNextOpensKeyboardDetail() {
        // Remote Config defaults are set before the sheet is shown, and stopHost empties them
        // again after the test.
        setRemoteConfig("enable_onboarding", true);
        ForgotApplyKeyboardBSD sheet = show(ForgotApplyKeyboardBSD.newInstanceWithPreview(NextScreen.KEYBOARD_DETAIL, "back", true, false, "neon", PREVIEW, false));

        // The preview plays in a child fragment tagged ExoPlayerFragment whose view is a
        // VideoView, so its Robolectric shadow reports the URI and state the sheet set on it.
        VideoView video = (VideoView) sheet.getChildFragmentManager().findFragmentByTag("ExoPlayerFragment").getView();
        assertEquals(PREVIEW, shadowOf(video).getVideoURIString());
        // START means playback began as soon as the sheet was shown, with no click.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        TextView apply = sheet.getView().findViewById(R.id.keyboard_forgot_btn_apply);
        assertEquals("Next", apply.getText().toString());

        // Next dismisses this sheet; idle(0) runs the posted work that adds the unlock sheet under
        // its tag on Main's fragment manager.
        apply.performClick();
        idle(0);
        assertFalse(sheet.isAdded());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("UnlockApplyKeyboardBSD") instanceof UnlockApplyKeyboardBSD);
    }

    @Test
    public void forgotApplyKeyboardDownloadOpensStorePageWithReferrer() {
        // With NextScreen.KEYBOARD_DOWNLOAD the same button reads Download instead of Next.
        ForgotApplyKeyboardBSD sheet = show(ForgotApplyKeyboardBSD.newInstanceWithAdLabel(NextScreen.KEYBOARD_DOWNLOAD, "back", true, true, "neon"));
        TextView apply = sheet.getView().findViewById(R.id.keyboard_forgot_btn_apply);
        assertEquals("Download", apply.getText().toString());

        apply.performClick();
        // getNextStartedActivity removes the intent from Robolectric's queue, so it can be read
        // only once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The referrer value is URL-encoded as a whole inside the query, so values already encoded
        // within it are encoded twice: the plus sign in utm_term appears as %252B.
        assertEquals("https://play.google.com/store/apps/details?id=com.privolor.keyboard.theme.supercolor"
                + "&referrer=utm_source%3Dcom.privolor.keyboard.theme.supercolor%26utm_medium%3Dkbt_dialog_exit"
                + "%26utm_term%3Ddownload%252Bwave%252Bkeyboard%26shortName%3Dneon", intent.getDataString());
        // The click is also recorded in ThemeSettings, which is read back through main.
        assertTrue(ThemeSettings.isClickGetKeyboard(main));
    }

    @Test
    public void forgotApplyKeyboardCloseExitsTheAppOnlyWithExitOnDismiss() {
        // The third argument is true here and false below; it decides whether closing leaves the
        // app.
        ForgotApplyKeyboardBSD exiting = show(ForgotApplyKeyboardBSD.newInstance(NextScreen.KEYBOARD_DETAIL, "back", true));
        exiting.getView().findViewById(R.id.close).performClick();
        idle(0);
        // With it set, the close view posts Main.ExitAppEvent and Main finishes, while the sheet
        // itself stays added.
        assertTrue(event(Main.ExitAppEvent.class) != null);
        assertTrue(exiting.isAdded());
        assertTrue(main.isFinishing());

        // Clearing the shared list stops the first half's ExitAppEvent from failing the assertNull
        // below.
        events.clear();
        ForgotApplyKeyboardBSD closing = show(ForgotApplyKeyboardBSD.newInstance(NextScreen.KEYBOARD_DETAIL, "back", false));
        // A second close button, keyboard_forgot_btn_close, is used here; with the flag false it
        // only dismisses the sheet.
        closing.getView().findViewById(R.id.keyboard_forgot_btn_close).performClick();
        idle(0);
        assertNull(event(Main.ExitAppEvent.class));
        assertFalse(closing.isAdded());
    }

    @Test
    public void forgotApplyKeyboardFullscreenUsesItsOwnLayoutAndTheFullHeight() {
        // The same preview sheet with its last argument true, the fullscreen variant.
        ForgotApplyKeyboardBSD sheet = show(ForgotApplyKeyboardBSD.newInstanceWithPreview(NextScreen.KEYBOARD_DETAIL, "back", true, false, "neon", PREVIEW, true));

        // A weight of 1 gives the video all the space left in its LinearLayout.
        LinearLayout.LayoutParams video = (LinearLayout.LayoutParams) sheet.getView().findViewById(R.id.keyboard_forgot_video).getLayoutParams();
        assertEquals(1f, video.weight, 0f);
        // The bottom sheet container is stretched to the full display height taken from the system
        // metrics.
        assertEquals(Resources.getSystem().getDisplayMetrics().heightPixels,
                sheet.getDialog().findViewById(R.id.design_bottom_sheet).getLayoutParams().height);
    }

    @Test
    public void unlockApplyKeyboardRewardUnlocksThenDownloadsAndApplies() throws Exception {
        // A zip with a single theme.json entry is put where the neon keyboard package is
        // downloaded from.
        serve("content/keyboards/neon.zip", "theme.json", "{\"name\":\"neon\"}");
        // Queues a rewarded fill for the app's rewarded unit, so the tap below shows an ad
        // straight away.
        AdFill.fill(main.getString(R.string.admob_rewarded), new AdValue(1, "USD", 2000));
        UnlockApplyKeyboardBSD sheet = show(UnlockApplyKeyboardBSD.newInstance("neon"));
        TextView cta = view(sheet, R.id.cta);
        assertEquals("OK", text(cta));

        cta.performClick();
        idle(0);
        // After the ad is dismissed, Main goes through pause and resume, as when returning from a
        // full-screen ad; the unlock is checked only after that.
        AdFill.lastShown().dismiss();
        host.pause().resume();
        assertTrue(ThemeSettings.isKbUnlocked(main, "neon"));
        assertEquals(View.VISIBLE, view(sheet, R.id.progress_group).getVisibility());
        // The download runs off the main thread, so the test polls until the button reads Apply
        // and then expects 100% in the progress text.
        waitUntil(() -> "Apply".equals(text(cta)));
        assertEquals("100%", text(view(sheet, R.id.progress_text)));
        assertTrue(InstalledAppRepository.isInstalled("neon"));

        // The second tap applies the theme: it dismisses the sheet and posts SwitchTheme and
        // DialogDissmisedEvent with downloadCompleted set, and Main stores the name as the color
        // setting.
        cta.performClick();
        idle(0);
        assertFalse(sheet.isAdded());
        assertEquals("neon", event(ActivationStep.SwitchTheme.class).shortName);
        assertTrue(event(DialogDissmisedEvent.class).downloadCompleted);
        assertEquals("neon", ThemeSettings.getColor(main));
    }

    @Test
    public void unlockApplyKeyboardDownloadNeedsNetworkAndRestoresTheButtonOnError() throws Exception {
        // Marking the theme unlocked first makes the button read Download; nothing is served for
        // this name, so the download must fail.
        ThemeSettings.markKbUnlocked(main, "gone");
        UnlockApplyKeyboardBSD sheet = show(UnlockApplyKeyboardBSD.newInstance("gone"));
        TextView cta = view(sheet, R.id.cta);
        assertEquals("Download", text(cta));
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be restored after the no-network case.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // With a null active network the tap only shows a toast, and the progress group stays
        // hidden.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        cta.performClick();
        assertEquals("Please enable your internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(sheet, R.id.progress_group).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With a network the tap hides the button at once. The failure arrives later from a worker
        // thread, and the error path shows the Download button again, hides the progress and
        // installs nothing.
        cta.performClick();
        assertEquals(View.INVISIBLE, cta.getVisibility());
        waitUntil(() -> "Download error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, cta.getVisibility());
        assertEquals("Download", text(cta));
        assertEquals(View.GONE, view(sheet, R.id.progress_group).getVisibility());
        assertFalse(InstalledAppRepository.isInstalled("gone"));
    }

    @Test
    public void unlockApplyKeyboardStopsWatchingTheLoaderOnceItsAdIsShown() {
        UnlockApplyKeyboardBSD sheet = show(UnlockApplyKeyboardBSD.newInstance("neon"));
        // The shared scenario from SheetTestBase, with the unlock check for this keyboard.
        tapBeforeTheRewardedAdLoadsThenLoadTwiceMore(sheet, () -> ThemeSettings.isKbUnlocked(main, "neon"));
    }

    @Test
    public void keyboardSheetsEmbeddedInAScreenInflateIntoIt() {
        ForgotApplyKeyboardBSD forgot = ForgotApplyKeyboardBSD.newInstance(NextScreen.KEYBOARD_DETAIL, "back", true);
        UnlockApplyKeyboardBSD unlock = UnlockApplyKeyboardBSD.newInstance("neon");
        // Added to android.R.id.content as plain fragments instead of through show, the sheets
        // inflate into that container rather than into a dialog; commitNow attaches both before
        // the checks.
        main.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, forgot).add(android.R.id.content, unlock).commitNow();

        View content = main.findViewById(android.R.id.content);
        assertSame(content, forgot.getView().getParent());
        assertSame(content, unlock.getView().getParent());
        // Embedded sheets keep the same default button texts they have as dialogs.
        assertEquals("Next", text(view(forgot, R.id.keyboard_forgot_btn_apply)));
        assertEquals("OK", text(view(unlock, R.id.cta)));
    }
}
