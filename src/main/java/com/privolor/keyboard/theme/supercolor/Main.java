/*
 * Launcher activity tying MainViewModel to the global event bus. onCreate sets the layout, gets
 * the view model, starts the ads loader, observes the requested screen and subscribes to bus
 * events on the main thread; onDestroy disposes that subscription. The first back press marks the
 * exit popup as shown and opens one of two sheets, chosen by live wallpaper mode; a later back
 * press, with the flag set, finishes. The flag lives in the ViewModel, so it survives a
 * configuration change.
 */
package com.privolor.keyboard.theme.supercolor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.privolor.keyboard.InstalledAppRepository;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.customization.ForgotApplyKeyboardBSD;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.wallpaper.ForgotApplyWallpaperBSD;
import com.privolor.keyboard.ui.fragment.UnlockApplyKeyboardBSD;
import com.privolor.keyboard.utils.ActivationStep;
import com.privolor.livewallpaper.data.WallpaperDiskManager;
import com.privolor.livewallpaper.events.OnApplyPackage;

import java.io.File;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * The launcher screen. It answers the events that the sheets post on the bus, and back shows the
 * exit popup before the app closes.
 */
public class Main extends AppCompatActivity {

    public static final String EXIT_POPUP_TAG = "ExitPopup";
    private static final String WALLPAPER_PACKAGE_PREFIX = "com.privolor.livewallpaper.";

    /** Posted by the exit popups: the app closes. */
    public static class ExitAppEvent {
    }

    private MainViewModel viewModel;
    private Disposable eventsDisposable;

    public static void openDownloadPage(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an activity start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        viewModel = new ViewModelProvider(this).get(MainViewModel.class);
        MainAdsLoader.getInstance(this);
        // With this activity as owner, delivery stops after destruction, and a pending screen is
        // delivered again to a recreated Main unless openScreen has cleared it.
        viewModel.getScreen().observe(this, this::openScreen);
        // Events are handled on the main thread whichever thread posted them, and only those
        // posted while this Main is subscribed are seen.
        eventsDisposable = GlobalEventBus.getInstance().getEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onEvent);
    }

    @Override
    protected void onDestroy() {
        eventsDisposable.dispose();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Boolean.TRUE.equals treats a null value as not shown.
        if (Boolean.TRUE.equals(viewModel.getExitPopupShown().getValue())) {
            finish();
            return;
        }
        // Set before the sheet is shown, so any later back press finishes the activity instead of
        // showing another popup.
        viewModel.setExitPopupShown(this, true);
        if (ThemeSettings.isLiveWallpaperMode(this)) {
            ForgotApplyWallpaperBSD.newInstance(ThemeSettings.getPairedLwShortname(this),
                    ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_APPLY, true, "back")
                    .show(getSupportFragmentManager(), EXIT_POPUP_TAG);
        } else {
            // an installed theme is shown in detail, a missing one is offered for download
            ForgotApplyKeyboardBSD.NextScreen next = InstalledAppRepository.isInstalled(ThemeUtils.getDefaultShortName())
                    ? ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DETAIL : ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DOWNLOAD;
            ForgotApplyKeyboardBSD.newInstance(next, "back", true)
                    .show(getSupportFragmentManager(), EXIT_POPUP_TAG);
        }
    }

    private void openScreen(String screen) {
        // Both screens lead to the same unlock sheet for the default theme.
        if (MainViewModel.SCREEN_KEYBOARD_DETAIL.equals(screen) || MainViewModel.SCREEN_LOCAL_THEMES.equals(screen)) {
            UnlockApplyKeyboardBSD.newInstance(ThemeUtils.getDefaultShortName())
                    .show(getSupportFragmentManager(), "UnlockApplyKeyboardBSD");
            // Clearing posts null back to this observer, which matches neither screen, so the
            // sheet does not open twice.
            viewModel.clearScreen();
        }
    }

    private void onEvent(Object event) {
        if (event instanceof ExitAppEvent) {
            finish();
        } else if (event instanceof ActivationStep.SwitchTheme) {
            ThemeSettings.setColor(this, ((ActivationStep.SwitchTheme) event).shortName);
        } else if (event instanceof OnApplyPackage) {
            String packageName = ((OnApplyPackage) event).getPackageName();
            // Example: the package com.privolor.livewallpaper.rain gives the short name rain; a
            // name without the prefix is stored whole.
            ThemeSettings.setUnityWallpaperShortname(this, packageName.replace(WALLPAPER_PACKAGE_PREFIX, ""));
            // The path is built under the downloadedThemes/ apps dir and stored whether or not the
            // folder exists.
            File dir = new File(WallpaperDiskManager.getAppsDir(this, "downloadedThemes/"), packageName);
            ThemeSettings.setUnityWallpaperPath(this, dir.getAbsolutePath());
        }
    }
}
