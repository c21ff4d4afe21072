/*
 * Shows a bottom sheet that unlocks one live wallpaper per package by a rewarded ad and then hands
 * it on to be applied. The unlock flag is kept per package in ThemeSettings; updateUi reads it to
 * set the title, CTA style and click action. A reward reported by the shared rewarded loader only
 * sets rewardEarned, and onResume turns that into markLwUnlocked plus a UI refresh. A native ad is
 * requested in onStart and dropped in onStop. Once one is shown, a countdown may consume it as the
 * buffered fresh ad after the configured on-screen time.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativeBufferedLoader;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.AdmobRewardedLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.helper.UnlockWithVideoLoadingDialog;

import io.reactivex.disposables.Disposable;

public class UnlockWallpaperBSD extends BottomSheetDialogFragment {

    private String packageName;

    private TextView titleText, ctaButton;
    private View rewardedIcon;

    /**
     * Shared instance from the MainAdsLoader singleton, so loads and reward events may also come
     * from other screens using it.
     */
    private AdmobRewardedLoader rewardedLoader;

    /**
     * Makes only the first updateUi call start an ad preload.
     */
    private boolean firstRun = true;
    /**
     * Set by the reward observer and consumed in onResume, so the unlock happens when the sheet is
     * back in front after the ad.
     */
    private boolean rewardEarned = false;

    private ViewGroup nativeAdContainer;

    private CountDownTimer countdownTimer;

    /**
     * Held so onStop can stop the pending native ad request.
     */
    private Disposable nativeAdSubscription;

    /**
     * A public no-argument constructor lets the framework recreate the fragment; data comes only
     * through newInstance arguments.
     */
    public UnlockWallpaperBSD() {

    }

    public static UnlockWallpaperBSD newInstance(String packageName) {
        Bundle args = new Bundle();
        args.putString("arg_package_name", packageName);
        UnlockWallpaperBSD fragment = new UnlockWallpaperBSD();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog() != null && getDialog().getWindow() != null) {
            final Window window = getDialog().getWindow();
            window.setWindowAnimations(R.style.BottomSheetDialogAnimation);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme);

        rewardedLoader = MainAdsLoader.getInstance(getContext()).getRewardedLoader();
        // Observed with the fragment as lifecycle owner, so reward events stop when it is
        // destroyed.
        rewardedLoader.getRewardLiveData().observe(this, rewardObserver);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialogTheme);
        dialog.setOnShowListener(UnlockWallpaperBSD::configureBottomSheet);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bsd_unlock_wallpaper, container, false);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Tapping outside closes the sheet, and the window below is laid out edge to edge in
            // immersive mode with navigation hidden.
            getDialog().setCanceledOnTouchOutside(true);

            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        Bundle args = getArguments();
        if (args != null) {
            packageName = args.getString("arg_package_name");
        }

        titleText = rootView.findViewById(R.id.title);
        ctaButton = rootView.findViewById(R.id.cta);
        rewardedIcon = rootView.findViewById(R.id.rewarded_ad_icon);

        nativeAdContainer = rootView.findViewById(R.id.native_ad_container);

        updateUi();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rewardEarned) {
            // Reset before unlocking so a later resume does not unlock or refresh again.
            rewardEarned = false;
            unlockWallpaper();
        }

        ThemeSettings.setCurrVisibleScreen(getContext(), "lw_unlock_bsd");
    }

    private static void configureBottomSheet(DialogInterface dialogInterface) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
        FrameLayout sheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int screenHeight = displayMetrics.heightPixels;
        int MAX_HEIGHT_PERCENT = 85;
        int height = (int) (screenHeight * ((float)MAX_HEIGHT_PERCENT / 100));
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(sheet);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setSkipCollapsed(true);

        bottomSheetBehavior.setPeekHeight(height);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * alreadyUnlocked is the value captured by the updateUi call that set this listener.
     */
    private void onUnlockClick(boolean alreadyUnlocked, View view) {
        if (alreadyUnlocked) {
            dismissAllowingStateLoss();
            if (AdConfigHelper.isEnableApplyLwBsd()) {
                // The apply sheet is used only when the ad config enables it; otherwise an apply
                // event for the package is posted directly.
                ApplyWallpaperBSD.newInstance(packageName).show(getParentFragmentManager(), "ApplyLwBSD");
            } else {
                GlobalEventBus.getInstance().post(new OnApplyPackage(packageName));
            }
        } else if (rewardedLoader.isAdLoaded()) {
            // The reward, if earned, comes back through rewardObserver rather than from this call.
            rewardedLoader.showAd(getActivity());
        } else {
            // Ad not ready: a loading dialog is shown and the loader status watched from the
            // load on, so an earlier ERROR is not taken for this one. A load error unlocks
            // without the ad; READY shows it.
            // No second load is started while one is already in progress.
            if (!rewardedLoader.isLoading()) {
                rewardedLoader.loadAd();
            }
            showLoadingDialog();
            rewardedLoader.getStatus().observe(this, statusObserver);
        }
    }

    private void showLoadingDialog() {
        UnlockWithVideoLoadingDialog.newInstance().show(getChildFragmentManager(), "UnlockWithVideoLoadingDialog");
    }

    private void dismissLoadingDialog() {
        // Does nothing when no loading dialog with this tag and type exists.
        Fragment prev = getChildFragmentManager().findFragmentByTag("UnlockWithVideoLoadingDialog");
        if (prev instanceof UnlockWithVideoLoadingDialog) {
            ((UnlockWithVideoLoadingDialog) prev).dismiss();
        }
    }

    public void unlockWallpaper() {
        ThemeSettings.markLwUnlocked(getContext(), packageName);
        // Rebuilds the UI so the CTA now shows Apply and its listener gets alreadyUnlocked as
        // true.
        updateUi();
    }

    private void updateUi() {
        final boolean alreadyUnlocked = ThemeSettings.isLwUnlocked(getContext(), packageName);
        titleText.setText(getString(alreadyUnlocked ? R.string.unlock_successfully
                : R.string.watch_ad_to_apply_theme));
        rewardedIcon.setVisibility(alreadyUnlocked ? View.GONE : View.VISIBLE);

        ctaButton.setBackground(ContextCompat.getDrawable(requireContext(),
                alreadyUnlocked ? R.drawable.bg_cta_bluebg_rounded25
                        : R.drawable.bg_cta_whitebg_bluestroke_rounded25));
        ctaButton.setText(getString(alreadyUnlocked ? R.string.apply : R.string.ok));
        ctaButton.setTextColor(ContextCompat.getColor(requireContext(),
                alreadyUnlocked ? R.color.white : R.color.blue_4990DE));

        // Set again on each refresh, so the captured unlock state follows the latest ThemeSettings
        // value.
        ctaButton.setOnClickListener(v -> {
            onUnlockClick(alreadyUnlocked, v);
        });

        if (firstRun) {
            firstRun = false;

            // Preloads only for a locked wallpaper with no ad ready and no load running, so the
            // first CTA click is more likely to show it at once.
            if (!alreadyUnlocked && !rewardedLoader.isAdLoaded() && !rewardedLoader.isLoading()) {
                rewardedLoader.loadAd();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the dispose in onStop, so a native ad is requested each time the sheet
        // becomes visible again.
        loadNativeAdIfNeeded();
    }

    @Override
    public void onStop() {
        // Asked for again in onStart.
        if (nativeAdSubscription != null) {
            nativeAdSubscription.dispose();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The sheet is gone: its ad countdown is no longer wanted.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }

    private void loadNativeAdIfNeeded() {
        final Context context = getContext();
        // Skipped before the dialog is showing or once it is detached, so no ad is requested for
        // an unseen sheet.
        if (context == null || getDialog() == null || !getDialog().isShowing()) {
            return;
        }

        AdmobNativeBufferedLoader nativeLoader = MainAdsLoader.getInstance(context).getNativeLoader();
        // Past the click limit with no fresh ad buffered, the container is emptied and hidden
        // instead of asking for a new ad.
        if (ThemeSettings.hasExceededAdsClickLimit(context) && nativeLoader.isFreshEmpty()) {
            if (nativeAdContainer != null) {
                nativeAdContainer.removeAllViews();
                nativeAdContainer.setVisibility(View.GONE);
            }
            return;
        }

        // Errors are only logged, and the container keeps whatever it showed before.
        nativeAdSubscription = nativeLoader.getNativeAd(true).subscribe(
                adResult -> onAdLoaded(nativeLoader, adResult),
                UnlockWallpaperBSD::logAdError
        );
    }

    private static void logAdError(Throwable error) {
        Log.e("UnlockWallpaperBSD", "getNativeAdResult", error);
    }

    private void onAdLoaded(AdmobNativeBufferedLoader loader, NativeAdResultAdmobUnified unifiedResult) {
        displayAd(unifiedResult, loader);
    }

    private void displayAd(@Nullable NativeAdResult adResult, AdmobNativeBufferedLoader loader) {
        Log.d("UnlockWallpaperBSD", "displayAd");
        // A null or failed result leaves the container unchanged; results that are not Admob
        // unified are ignored as well.
        if (adResult == null || adResult.isError()) {
            Log.d("UnlockWallpaperBSD", "displayNative - error. Skipping.");
            return;
        }
        if (adResult.isAdmobUnified()) {
            showNativeAd(((NativeAdResultAdmobUnified) adResult).nativeAd, loader);
        }
    }

    private void showNativeAd(NativeAd nativeAd, AdmobNativeBufferedLoader loader) {
        Log.d("UnlockWallpaperBSD", "displayAdmobNative");
        AdmobNativePresenter presenter = new AdmobNativePresenter(getContext());
        View nativeView = presenter.createAdView(nativeAd, R.layout.admob_native_unlock_apply_wallpaper_bsd);
        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(nativeView);
        nativeAdContainer.setVisibility(View.VISIBLE);
        // The loader's nextRetryCount decides in the countdown whether this display may consume
        // the fresh ad.
        startCountdown(loader.nextRetryCount(), loader);
    }

    private void startCountdown(int retryCount, AdmobNativeBufferedLoader loader) {
        final long period = AdConfigHelper.getImpressionTimeOnScreenMillis();
        // Only one countdown runs at a time; a new ad display restarts the wait.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        // Ticks every 100 ms but acts only on finish; for example, with a 3000 ms impression time
        // and a minimum of 2, a retryCount of 1 keeps the fresh ad and 2 consumes it.
        countdownTimer = new CountDownTimer(period, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (retryCount >= AdConfigHelper.getMinNumberOfScreenChanges()) {
                    loader.consumeFreshAd();
                }
            }
        }.start();
    }

    private final Observer<RewardItem> rewardObserver = this::onRewardEarned;

    private void onRewardEarned(RewardItem reward) {
        rewardEarned = true;
    }

    private final Observer<AdStatus> statusObserver = this::onAdStatusChanged;

    private void onAdStatusChanged(AdStatus status) {
        // Other statuses are ignored; both handled cases stop watching the loader and close the
        // loading dialog first.
        switch (status) {
            case ERROR:
                rewardedLoader.getStatus().removeObserver(statusObserver);
                dismissLoadingDialog();
                // Unlocking refreshes the sheet to its Apply state; applying still needs another
                // CTA click.
                unlockWallpaper();
                break;
            case READY:
                rewardedLoader.getStatus().removeObserver(statusObserver);
                dismissLoadingDialog();
                // The reward from this ad comes back through rewardObserver, like a direct show.
                rewardedLoader
                        .showAd(getActivity());
                break;
        }
    }
}
