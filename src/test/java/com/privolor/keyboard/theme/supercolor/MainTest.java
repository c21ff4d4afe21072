/*
 * Tests Main on its own, built fresh by Robolectric in each test without SheetTestBase. It covers
 * the exit popup that back opens and what closes it, and how Main stores themes and wallpapers
 * posted on GlobalEventBus. It also checks that the keyboard sheet requested from the popup exists
 * exactly once, even after the activity is recreated. FirebaseRemoteConfig is a shared instance,
 * so its defaults are emptied after every test.
 */
package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.InstalledAppRepository;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.customization.ForgotApplyKeyboardBSD;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.ui.fragment.UnlockApplyKeyboardBSD;
import com.privolor.keyboard.utils.ActivationStep;
import com.privolor.livewallpaper.events.OnApplyPackage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @After
    public void resetRemoteConfig() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.emptyMap());
    }

    @Test
    public void backShowsExitPopupAndItsCloseFinishesMain() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        // The first back press only posts the popup, and idling the looper commits it under
        // EXIT_POPUP_TAG.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        Fragment popup = main.getSupportFragmentManager().findFragmentByTag(Main.EXIT_POPUP_TAG);
        assertTrue(popup instanceof ForgotApplyKeyboardBSD);
        assertFalse(main.isFinishing());

        // The popup's close button is what finishes Main here.
        popup.getView().findViewById(R.id.keyboard_forgot_btn_close).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    @Test
    public void busEventsAreStored() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        GlobalEventBus.getInstance().post(new ActivationStep.SwitchTheme("neon"));
        // The package com.privolor.livewallpaper.waves yields the short name waves and a stored
        // path that ends in the full package name.
        GlobalEventBus.getInstance().post(new OnApplyPackage("com.privolor.livewallpaper.waves"));
        ShadowLooper.idleMainLooper();

        assertEquals("neon", ThemeSettings.getColor(main));
        assertEquals("waves", ThemeSettings.getUnityWallpaperShortname(main));
        assertTrue(ThemeSettings.getUnityWallpaperPath(main).endsWith("com.privolor.livewallpaper.waves"));
    }

    @Test
    public void secondBackFinishesMain() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // No looper idling happens between the presses; the second one alone finishes Main.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void keyboardSheetAskedForIsOpenedOnceAcrossRecreation() throws IOException {
        // Remote Config is set before Main is built, so the popup's apply button behaves as it
        // does with onboarding enabled.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("enable_onboarding", true));
        File theme = InstalledAppRepository.getThemeDir(ThemeUtils.getDefaultShortName());
        // Creates an empty theme.json in the default theme's folder before Main starts.
        theme.mkdirs();
        new File(theme, "theme.json").createNewFile();
        ActivityController<Main> host = Robolectric.buildActivity(Main.class).setup();

        host.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        Fragment popup = host.get().getSupportFragmentManager().findFragmentByTag(Main.EXIT_POPUP_TAG);
        popup.getView().findViewById(R.id.keyboard_forgot_btn_apply).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, keyboardSheets(host.get()));

        // recreate rebuilds Main from its saved state; a count still at one shows that the sheet
        // was restored and no second one was added.
        host.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(1, keyboardSheets(host.get()));
    }

    /**
     * Counts every UnlockApplyKeyboardBSD on Main's fragment manager, whatever its tag.
     */
    private static long keyboardSheets(Main main) {
        return main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof UnlockApplyKeyboardBSD).count();
    }
}
