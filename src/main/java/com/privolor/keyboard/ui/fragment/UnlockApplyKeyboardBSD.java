/*
 * A bottom sheet lets the user unlock a keyboard theme by watching a rewarded video, then download
 * it and apply it, while a native ad shows in the same sheet. updateCtaState reads the unlock and
 * install state and rebinds the single button to one of three actions: start the rewarded ad flow,
 * start a download, or post a theme switch and close. An earned reward only sets a flag, and
 * onResume later turns it into applyTheme, which marks the theme unlocked and downloads it.
 * Download progress drives the bar until SUCCESS or ERROR restores the button. On dismissal an
 * event reports whether the download finished.
 */
package com.privolor.keyboard.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.privolor.keyboard.InstalledAppRepository;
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
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.utils.ActivationStep;
import com.privolor.keyboard.utils.ThemeDownloadHelper;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.helper.UnlockWithVideoLoadingDialog;
import com.privolor.livewallpaper.util.Utility;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class UnlockApplyKeyboardBSD extends BottomSheetDialogFragment {
    private String themeShortName;
    private ThemeDownloadHelper downloadHelper;
    private Disposable downloadSubscription; // download of the theme files
    /**
     * Native ad request, disposed in onStop and created again by each onStart.
     */
    private Disposable nativeAdSubscription;
    /**
     * Reset by startDownload and set only by showDownloadComplete; its value at dismissal goes
     * into the dismiss event.
     */
    private boolean downloadComplete;

    private AdmobRewardedLoader rewardedLoader;
    private TextView ctaButton;
    private View rewardedAdIcon;
    private View progressGroup;
    private ProgressBar progressBar;
    private TextView progressText;

    /**
     * Set by the reward observer and consumed in onResume, so the theme is applied once, when the
     * fragment is next resumed.
     */
    private boolean rewardEarned = false;
    /**
     * Lets updateCtaState preload a rewarded ad only on its first completed bind.
     */
    private boolean firstBind = true;
    private final Observer<RewardItem> rewardObserver;
    /**
     * Kept as fields so the same observer instances can be removed from the loader later.
     */
    private final Observer<AdStatus> statusObserver;

    /**
     * Timer for the native ad currently on screen; replaced for each new ad and cancelled in
     * onDestroy.
     */
    private CountDownTimer countDownTimer;
    private ViewGroup nativeAdContainer;

    public UnlockApplyKeyboardBSD() {
        rewardObserver = this::onRewardEarned;
        statusObserver = this::onAdStatusChanged;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme);
        downloadHelper = new ThemeDownloadHelper(getContext());

        MainAdsLoader ads = MainAdsLoader.getInstance(getContext());
        rewardedLoader = ads.getRewardedLoader();
        // Observed with this fragment as lifecycle owner, so the observer is dropped when the
        // fragment is destroyed.
        rewardedLoader.getRewardLiveData().observe(this, rewardObserver);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialogTheme);
        // Runs when the dialog is shown and opens the sheet fully expanded.
        dialog.setOnShowListener(UnlockApplyKeyboardBSD::configureBottomSheet);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.bsd_unlock_apply_keyboard, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
        }

        Bundle args = getArguments();
        if (args != null) {
            // newInstance stores the theme short name under this key; without arguments it stays
            // null.
            themeShortName = args.getString("shortname");
        }

        this.ctaButton = root.findViewById(R.id.cta);
        this.rewardedAdIcon = root.findViewById(R.id.rewarded_ad_icon);
        this.progressGroup = root.findViewById(R.id.progress_group);
        this.progressBar = root.findViewById(R.id.progress_bar);
        this.progressText = root.findViewById(R.id.progress_text);
        nativeAdContainer = root.findViewById(R.id.native_ad_container);

        // Binds the button before any tap; on the first bind this may also start loading a
        // rewarded ad.
        updateCtaState();
        return root;
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Posted on every dismissal; downloadComplete is true only if the last started download
        // reached SUCCESS.
        GlobalEventBus.getInstance().post(new DialogDissmisedEvent(downloadComplete, themeShortName));
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.BottomSheetDialogAnimation);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the flag first means each earned reward applies the theme only once.
        if (rewardEarned) {
            rewardEarned = false;
            applyTheme();
        }

        ThemeSettings.setCurrVisibleScreen(getContext(), "kb_unlock_bsd");
    }

    @Override
    public void onStart() {
        super.onStart();
        // loadNativeAd does nothing unless the dialog is already showing at this point.
        loadNativeAd();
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
        // The sheet is gone: its download results and ad countdown are no longer wanted.
        if (downloadSubscription != null) {
            downloadSubscription.dispose();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Only records the reward; the theme is applied when onResume sees this flag.
     */
    private void onRewardEarned(RewardItem item) {
        rewardEarned = true;
    }


    private void onAdStatusChanged(AdStatus adStatus) {
        switch (adStatus) {
            // When no ad can be loaded, the theme is unlocked anyway so the user is not blocked.
            // Other statuses are ignored; the handled ones stop watching the loader.
            case ERROR:
                // Removing the observer first keeps a later status change from applying the theme
                // or showing the ad a second time.
                rewardedLoader.getStatus().removeObserver(statusObserver);
                dismissLoadingDialog();
                applyTheme();
                break;
            case READY:
                rewardedLoader.getStatus().removeObserver(statusObserver);
                dismissLoadingDialog();
                rewardedLoader.showAd(getActivity());
                break;
        }
    }

    /**
     * The peek height is 85% of the screen height, for example 1700 px on a 2000 px display. With
     * skipCollapsed, dragging the sheet down hides it instead of stopping at the collapsed state.
     */
    private static void configureBottomSheet(DialogInterface d) {
        BottomSheetDialog dialog = (BottomSheetDialog) d;
        final FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        int deviceHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int neededHeight = (int) (deviceHeight * 0.85f);
        behavior.setHideable(true);
        behavior.setSkipCollapsed(true);
        behavior.setPeekHeight(neededHeight);

        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }


    /**
     * The three states give three actions. Unlocked and installed switches the theme and closes
     * the sheet. Unlocked but not installed downloads, if there is a network. Locked goes through
     * the rewarded ad.
     */
    private void onCtaClicked(boolean unlocked, boolean installed, View v) {
        if (unlocked) {
            // apply keyboard
            if (installed) {
                dismissAllowingStateLoss();
                if (!StringUtils.isEmpty(themeShortName)) {
                    GlobalEventBus.getInstance().post(new ActivationStep.SwitchTheme(themeShortName));
                }
            } else {
                // check for internet connectivity
                if (!Utility.isNetworkAvailable(requireContext())) {
                    Toast.makeText(getContext(), R.string.please_enable_internet, Toast.LENGTH_LONG).show();
                } else {
                    startDownload();
                }
            }
        } else {
            // init rewarded ad flow and display a loading dialog while a video is loading
            if (rewardedLoader.isAdLoaded()) {
                rewardedLoader.showAd(getActivity());
            } else {
                // A new load starts only if none is already in progress, so repeated taps do not
                // request twice.
                if (!rewardedLoader.isLoading()) {

                    rewardedLoader.loadAd();
                }

                showLoadingDialog();
                // onAdStatusChanged stops observing once the status is READY or ERROR, closing the
                // loading dialog and then showing the ad or applying the theme.
                rewardedLoader.getStatus().observe(this, statusObserver);
            }
        }
    }


    private void showLoadingDialog() {
        // The tag must match the one dismissLoadingDialog looks up.
        UnlockWithVideoLoadingDialog.newInstance().show(getChildFragmentManager(), "UnlockWithVideoLoadingDialog");
    }


    /**
     * IN_PROGRESS only moves the bar; SUCCESS and ERROR end the subscription.
     */
    private void onDownloadResult(ThemeDownloadHelper.Result result) {
        switch (result.status) {
            case IN_PROGRESS:
                updateDownloadProgress(result.progress);
                break;
            case SUCCESS:
                // Disposing lets startDownload run again, since it refuses while a subscription is
                // still live.
                downloadSubscription.dispose();
                showDownloadComplete();
                break;
            case ERROR:
                downloadSubscription.dispose();
                Log.e("UnlockApplyKeyboardBSD", "downloadThemeZip > error status");
                // The toast is shown only while the fragment is resumed and its state is not
                // saved.
                if (isResumed() && !isStateSaved()) {
                    Toast.makeText(getContext(), "Download error", Toast.LENGTH_LONG).show();
                }
                updateCtaState();
                break;
        }
    }

    private void onDownloadError(Throwable throwable) {
        Log.e("UnlockApplyKeyboardBSD", "downloadThemeZip > error", throwable);
        downloadSubscription.dispose();
        // Restores the button, as an ERROR status does.
        updateCtaState();
    }


    /**
     * Once the configured on-screen time passes, the fresh ad is consumed only if retry has
     * reached the configured minimum of screen changes. For example, with a minimum of 3, retry 2
     * keeps the ad and retry 3 consumes it.
     */
    private void startAdCountdown(int retry, AdmobNativeBufferedLoader loader) {
        long countDownInterval = 100;
        long pendingMillis = AdConfigHelper.getImpressionTimeOnScreenMillis();
        // Cancelling the previous timer keeps at most one countdown running.
        if (countDownTimer != null)
            countDownTimer.cancel();
        countDownTimer = new CountDownTimer(pendingMillis, countDownInterval) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                if (retry >= AdConfigHelper.getMinNumberOfScreenChanges()) {
                    loader.consumeFreshAd();
                }
            }
        };
        countDownTimer.start();
    }


    private void loadNativeAd() {
        // Skipped when the fragment is detached or the dialog is not yet showing.
        if (getContext() == null
                || getDialog() == null
                || !getDialog().isShowing()) {
            return;
        }
        MainAdsLoader adsLoader = MainAdsLoader.getInstance(getContext());
        AdmobNativeBufferedLoader nativeLoader = adsLoader.getNativeLoader();
        // When the ad click limit is reached and no fresh ad is buffered, the container is cleared
        // and hidden instead of requesting an ad.
        if (ThemeSettings.hasExceededAdsClickLimit(getContext())
                && nativeLoader.isFreshEmpty()) {
            if (nativeAdContainer != null) {
                nativeAdContainer.removeAllViews();
                nativeAdContainer.setVisibility(View.GONE);
            }
            return;
        }
        // The subscription is stored so onStop can dispose it; each result goes on to
        // displayNativeAd.
        nativeAdSubscription = nativeLoader
                .getNativeAd(true)
                .subscribe(
                        nativeAdData ->
                                handleNativeAdResult(nativeLoader, nativeAdData),
                        UnlockApplyKeyboardBSD::logNativeAdError
                );
    }

    private static void logNativeAdError(Throwable throwable) {
        Log.e("UnlockApplyKeyboardBSD", "getNativeAdResult", throwable);
    }

    private void handleNativeAdResult(AdmobNativeBufferedLoader nativeAdsBufferedLoader, NativeAdResultAdmobUnified nativeAdData) {
        displayNativeAd(nativeAdData, nativeAdsBufferedLoader);
    }

    private void displayNativeAd(NativeAdResult nativeAdData, AdmobNativeBufferedLoader adsBufferedLoader) {
        Log.d("UnlockApplyKeyboardBSD", "displayAd");
        // Null or error results leave the container as it was.
        if (nativeAdData == null || nativeAdData.isError()) {
            Log.d("UnlockApplyKeyboardBSD", "displayNative - error. Skipping.");
            return;
        }

        // isAdmobUnified guards the cast; other result kinds are not displayed.
        if (nativeAdData.isAdmobUnified()) {
            showAdmobNative(((NativeAdResultAdmobUnified) nativeAdData).nativeAd, adsBufferedLoader);
        }
    }


    private void showAdmobNative(NativeAd nativeAd, AdmobNativeBufferedLoader loader) {
        Log.d("UnlockApplyKeyboardBSD", "displayAdmobNative");
        AdmobNativePresenter presenter = new AdmobNativePresenter(getContext());
        View adView = presenter.createAdView(nativeAd, R.layout.admob_native_unlock_apply_keyboard_callscreen_bsd);
        // Any earlier ad view is replaced, and its countdown restarts with the loader's next retry
        // count.
        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(adView);
        nativeAdContainer.setVisibility(View.VISIBLE);
        startAdCountdown(loader.nextRetryCount(), loader);
    }

    private void dismissLoadingDialog() {
        // Does nothing if no dialog with the tag used by showLoadingDialog is attached.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("UnlockWithVideoLoadingDialog");
        if (fragment instanceof UnlockWithVideoLoadingDialog) {
            ((UnlockWithVideoLoadingDialog) fragment).dismiss();
        }
    }

    private void startDownload() {
        // A download that is still subscribed is not restarted, so repeated taps or a reward
        // during a download are ignored.
        if (downloadSubscription != null && !downloadSubscription.isDisposed()) {
            return;
        }
        this.downloadComplete = false;

        // The button is hidden and progress shows 0% until the first update arrives.
        ctaButton.setVisibility(View.INVISIBLE);
        progressGroup.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressText.setText("0%");

        // start download observable
        downloadHelper.download(themeShortName, false);
        // Results are moved to the main thread because the handlers update views.
        this.downloadSubscription = downloadHelper.getResultObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDownloadResult, this::onDownloadError);
    }

    private void updateDownloadProgress(int percent) {
        progressBar.setProgress(percent);
        progressText.setText(percent + "%");
    }

    private void showDownloadComplete() {
        progressBar.setProgress(100);
        progressText.setText("100%");
        this.downloadComplete = true;

        updateCtaState();
    }

    private void updateCtaState() {
        // Nothing is bound when the fragment is not attached; with no context, the sheet is closed
        // instead.
        if (!isAdded()) {
            return;
        }
        if (getContext() == null) {
            dismissAllowingStateLoss();
            return;
        }

        boolean keyboardUnlocked = ThemeSettings.isKbUnlocked(getContext(), themeShortName);
        boolean isInstalled = isAppInstalled(themeShortName);

        // The ad icon shows only for a theme that is both locked and not installed.
        rewardedAdIcon.setVisibility(!keyboardUnlocked && !isInstalled ? View.VISIBLE : View.GONE);

        ctaButton.setVisibility(View.VISIBLE);
        progressGroup.setVisibility(View.GONE);

        ctaButton.setBackground(ContextCompat.getDrawable(requireContext(), keyboardUnlocked ? R.drawable.bg_cta_bluebg_rounded25 : R.drawable.bg_cta_whitebg_bluestroke_rounded25));
        // Unlocked and installed gives apply, unlocked but not installed gives download, and
        // locked gives ok.
        ctaButton.setText(getString(keyboardUnlocked ? isInstalled ? R.string.apply : R.string.download : R.string.ok));
        ctaButton.setTextColor(ContextCompat.getColor(requireContext(), keyboardUnlocked ? R.color.white : R.color.blue_4990DE));
        // The listener captures the states read above, so this method must run again whenever the
        // unlock or install state changes.
        ctaButton.setOnClickListener(v -> onCtaClicked(keyboardUnlocked, isInstalled, v));

        if (firstBind) {
            firstBind = false;
            if (!keyboardUnlocked && !rewardedLoader.isAdLoaded() && !rewardedLoader.isLoading()) {
                rewardedLoader.loadAd();
            }
        }
    }

    private void applyTheme() {
        // Marking the theme unlocked before rebinding makes the button leave the ad state. The
        // download then starts only with a network; otherwise it is silently skipped.
        ThemeSettings.markKbUnlocked(getContext(), themeShortName);
        updateCtaState();

        if (getContext() != null) {
            // download the theme
            if (!Utility.isNetworkAvailable(requireContext())) {
                return;
            }
            startDownload();
        }
    }

    private boolean isAppInstalled(String packageName) {
        return InstalledAppRepository.isInstalled(packageName);
    }

    /**
     * Puts the short name under the key that onCreateView reads.
     */
    public static UnlockApplyKeyboardBSD newInstance(String shortName) {
        Bundle args = new Bundle();
        args.putString("shortname", shortName);
        UnlockApplyKeyboardBSD fragment = new UnlockApplyKeyboardBSD();
        fragment.setArguments(args);

        return fragment;
    }

}
