/*
 * Shows a bottom sheet that offers to apply a paired live wallpaper, first downloading its package
 * if it is not yet on disk. The arguments set by newInstance are read in onCreateView, and
 * bindViews picks the button and message text from nextScreen. An apply click may dismiss, apply
 * at once, or start a download through DownloadPackageService. In that case a DownloadStateHandler
 * feeds onDownloadState, which moves the progress bar and, on zip_success, goes through
 * showDownloadComplete into applyWallpaper. applyWallpaper may first ask for the camera
 * permission, whose result calls it again. It then closes the sheet and posts OnApplyPackage on
 * the main looper after 200 ms, and each dismissal posts a DialogDissmisedEvent carrying
 * downloadCompleted and shortName.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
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
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.MainViewModel;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.callscreen.ExoPlayerFragment;
import com.privolor.keyboard.theme.supercolor.callscreen.PermissionHelper;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.AppManagerWallpapers;
import com.privolor.livewallpaper.data.LiveWallpaper;
import com.privolor.livewallpaper.data.WallpaperDiskManager;
import com.privolor.livewallpaper.data.WallpapersRepository;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;

/**
 * when download is completed, applies the wallpaper and shows the preview screen
 */
public class ForgotApplyWallpaperBSD extends BottomSheetDialogFragment {

    private static final String TAG = "ForgotApplyWallpaperBSD";

    /**
     * Argument keys: newInstance writes all four and onCreateView reads them back.
     */
    private static final String ARG_PACKAGE_SHORT_NAME = "shortname";

    private static final String ARG_NEXT_SCREEN = "next_screen";

    private static final String ARG_EXIT_ON_DISMISS = "exit_on_dismiss";

    private static final String ARG_EVENT_PARAM_CASE = "event_param_case";

    /**
     * Kept when the arguments lack ARG_NEXT_SCREEN; WALLPAPER_DETAIL makes the apply button read
     * "next" and only dismiss the sheet.
     */
    private NextScreen nextScreen = NextScreen.WALLPAPER_APPLY;

    /**
     * When true, close and back post Main.ExitAppEvent instead of dismissing; the default matches
     * the getBoolean fallback in onCreateView.
     */
    private boolean exitOnDismiss = true;

    /**
     * Set only on zip_success, and reported to listeners by the event posted in onDismiss.
     */
    private boolean downloadCompleted = false;

    /**
     * Sent as the "case" parameter of every analytics event from logEvent.
     */
    private String eventParamCase = "";

    public enum NextScreen {
        WALLPAPER_APPLY,
        WALLPAPER_DETAIL
    }

    private String shortName;
    private MainViewModel viewModel;
    /**
     * Non-null only while a download is being watched; cleared on each terminal state and
     * unregistered in onDestroy if still set.
     */
    private DownloadPackageService.DownloadStateHandler downloadStateHandler;
    private TextView applyButton, percentageText, downloadingText;

    private FirebaseAnalytics analytics;

    private View closeButton, downloadParent, closeView;
    /**
     * Lazy cache for getThemeType; empty means not yet read.
     */
    private String themeType = "";
    private ProgressBar progressBar;

    /**
     * Built once so bindViews can attach the same instances, and closeClickListener serves both
     * close views.
     */
    private final View.OnClickListener applyClickListener = this::onApplyClick;
    private final View.OnClickListener closeClickListener = this::onCloseClick;

    public static ForgotApplyWallpaperBSD newInstance(String shortName, NextScreen nextScreen, boolean exitOnDismiss, String eventParamCase) {
        Bundle args = new Bundle();
        args.putString(ARG_PACKAGE_SHORT_NAME, shortName);
        args.putSerializable(ARG_NEXT_SCREEN, nextScreen);
        args.putBoolean(ARG_EXIT_ON_DISMISS, exitOnDismiss);
        args.putString(ARG_EVENT_PARAM_CASE, eventParamCase);

        ForgotApplyWallpaperBSD fragment = new ForgotApplyWallpaperBSD();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The checks run in order: detail mode always just dismisses, then a missing package
     * dismisses, and only then is disk state checked. For example, shortName "none" with
     * WALLPAPER_APPLY closes the sheet without any download.
     */
    private void onApplyClick(View v) {
        logEvent("Popup_Exit", "click_apply");
        if (NextScreen.WALLPAPER_DETAIL.equals(nextScreen)) {
            dismissSheet();
        } else if (isPackageMissing()) {
            dismissSheet();
        } else {
            if (WallpaperHelper.isWallpaperDownloaded(getContext(), shortName)) {
                applyWallpaper();
            } else {
                startDownload();
            }
        }
    }

    /**
     * With exitOnDismiss, close posts the exit event when shown as a dialog and leaves the sheet
     * open; without it, close dismisses the sheet.
     */
    private void onCloseClick(View v) {
        // When the fragment is not shown as a dialog and exitOnDismiss is true, neither branch
        // runs and the click has no effect.
        if (getShowsDialog() && exitOnDismiss) {
            GlobalEventBus.getInstance().post(new Main.ExitAppEvent());
        } else if (!exitOnDismiss) {
            dismissSheet();
        }
    }

    private void applyWallpaper() {

        Context context = requireContext();

        // The same prefix plus shortName is built in startDownload, so the applied package matches
        // the downloaded one; for example, shortName "ocean" gives
        // "com.privolor.livewallpaper.ocean".
        String packageName = "com.privolor.livewallpaper." + shortName;

        LiveWallpaper lw = AppManagerWallpapers.getInstance(context).getAppByPackageName(packageName);
        // A lookup miss makes the repository refetch the installed list, followed by a single
        // second lookup; lw can still be null afterwards.
        if (lw == null) {
            WallpapersRepository.get().setContext(context);
            WallpapersRepository.get().fetchInstalledApps("on apply package");
            lw = AppManagerWallpapers.getInstance(context).getAppByPackageName(packageName);
        }
        // camera wallpapers need the camera permission first
        if (lw != null && lw.isTypeCamera()) {
            // Returns with the sheet still open; onRequestPermissionsResult calls applyWallpaper
            // again once every requested permission is granted.
            if (!PermissionHelper.hasCameraPermission(getContext())) {
                PermissionHelper.requestCameraPermission(ForgotApplyWallpaperBSD.this);
                return;
            }
        }

        // The delayed task only captures packageName and calls a static method, so it can run
        // after the sheet below is dismissed.
        Handler handler = new Handler(Looper.getMainLooper());

        ThemeSettings.markClickPopupExitApplyLw(context);
        if (getShowsDialog()) {
            dismissAllowingStateLoss();
        }
        // Also clears the exit-popup flag in the shared view model, which the
        // dismissAllowingStateLoss call above does not do.
        dismissSheet();

        // make sure only if wallpaper found
        if (lw == null) {
            return;
        }

        // apply with the preview screen shown
        handler.postDelayed(() -> postApplyEvent(packageName), 200);
    }

    private FirebaseAnalytics getAnalytics(Context context) {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
        return analytics;
    }

    private String getContentType() {
         return "wallpaper";
    }

    @NonNull
    private String getThemeType() {
        // A non-empty value is cached, while an empty result from ThemeSettings is asked for again
        // on the next call.
        if (StringUtils.isEmpty(themeType)) {
            themeType = ThemeSettings.getMainFeature(getContext());
        }
        return themeType;
    }

    /**
     * Reads preview_video from the config's pairedLW and returns "" when the config or pairedLW is
     * absent.
     */
    private String getPreviewVideo() {
        ConfigResponse configResponse = ConfigResponse.load(getContext());
        String previewVideo = "";
        if (configResponse != null) {
            AppAttrib appAttrib = configResponse.pairedLW;
            if (appAttrib != null) {
               previewVideo = appAttrib.preview_video;
            }
        }
        return previewVideo;
    }

    private void hideButtons() {
        applyButton.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.INVISIBLE);
    }

    private void hideDownloadParent() {
        downloadParent.setVisibility(View.GONE);
    }

    private boolean isPackageMissing() {
        // A null, empty or literal "none" short name means there is nothing to apply or download.
        return StringUtils.isEmpty(shortName) || "none".equals(shortName);
    }

    private static void postApplyEvent(String packageName) {
        OnApplyPackage event = OnApplyPackage.newBuilder().packageName(packageName).showPreviewScreen(true).build();
        GlobalEventBus.getInstance().post(event);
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
        // Scoped to the host activity, so the exit-popup flag cleared in dismissSheet is shared
        // with the activity's other users.
        viewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialogTheme) {
            @Override
            public void onBackPressed() {
                // With exitOnDismiss, back posts the exit event and leaves the dialog open;
                // otherwise back falls through to the normal cancel.
                if (!exitOnDismiss) {
                    super.onBackPressed();
                    return;
                }
                GlobalEventBus.getInstance().post(new Main.ExitAppEvent());
            }
        };
        dialog.setOnShowListener(ForgotApplyWallpaperBSD::configureBottomSheet);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.bsd_wallpaper_forgot_apply, container, false);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Arguments are read here, not in onCreate, so bindViews below and logEvent in
        // onViewCreated see the passed nextScreen and eventParamCase.
        Bundle args = getArguments();
        if (args != null) {
            shortName = args.getString(ARG_PACKAGE_SHORT_NAME);
            if (args.containsKey(ARG_NEXT_SCREEN)) {
                nextScreen = (NextScreen) args.getSerializable(ARG_NEXT_SCREEN);
            }
            exitOnDismiss = args.getBoolean(ARG_EXIT_ON_DISMISS, true);
            eventParamCase = args.getString(ARG_EVENT_PARAM_CASE, "");
        }

        // add video fragment
        String previewVideo = getPreviewVideo();
        ExoPlayerFragment videoFragment = ExoPlayerFragment.newInstance(previewVideo, getContentType());
        // The preview player is swapped into the sheet's video container, replacing any earlier
        // one under the same tag.
        getChildFragmentManager().beginTransaction().replace(R.id.wallpaper_forgot_video, videoFragment, "ExoPlayerFragment").commit();

        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every dismissal, including the one made by applyWallpaper, so downloadCompleted
        // must already be set by then.
        GlobalEventBus.getInstance().post(new DialogDissmisedEvent(downloadCompleted, shortName));
    }

    @Override
    public void onDestroy() {
        if (downloadStateHandler != null) {
            // Stops callbacks into a destroyed fragment when the sheet goes away mid-download.
            downloadStateHandler.unregister(requireContext());
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // camera permission request
        if (requestCode == PermissionHelper.REQUEST_CODE_CAMERA && grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getContext(), "Camera permission is required for this wallpaper", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            applyWallpaper();
        }
    }

    private void dismissSheet() {
        // Always clears the flag, but only dismisses when shown as a dialog; an embedded fragment
        // stays in place.
        viewModel.setExitPopupShown(getActivity(), false);
        if (getShowsDialog()) {
            dismiss();
        }
    }

    private static void configureBottomSheet(DialogInterface dialogInterface) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
        FrameLayout sheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int screenHeight = displayMetrics.heightPixels;
        int MAX_HEIGHT_PERCENT = 85;
        // 85% of the screen height as peek height; for example, 2000 px gives 1700 px.
        int height = (int) (screenHeight * ((float)MAX_HEIGHT_PERCENT / 100));
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(sheet);
        // Hideable with collapsing skipped, so a downward swipe hides the sheet instead of
        // stopping at the peek height, and it opens fully expanded.
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setSkipCollapsed(true);

        bottomSheetBehavior.setPeekHeight(height);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void logEvent(String event, String action) {
        // Any analytics failure is logged and reported but never thrown, so UI actions still go
        // on.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("type", getThemeType());
            bundle.putString("action", action);
            bundle.putString("case", eventParamCase);
            getAnalytics(getContext()).logEvent(event, bundle);
        } catch (Exception ex) {
            Log.e(TAG, "sendFirebaseEvent", ex);
            FirebaseHelper.logException(ex);
        }
    }

    /**
     * The handler is unregistered on zip_success, download_error and no_download; started and
     * progress states leave it registered. A download that ends without success brings the buttons
     * back, and the next apply click registers a new handler.
     */
    private void onDownloadState(final Bundle data) {
        String downloadState = data.getString("package_status");
        boolean duplicate = data.getBoolean("package_duplicate", false);
        // States not listed here are ignored, and the handler stays registered.
        switch (downloadState) {
            case "download_started":
                Log.d(TAG, "mDownloadStateHandler - STARTED");
                break;
            case "download_progress":
                // For example, 42 shows as "42%" beside a bar at 42.
                int progress = data.getInt("package_progress");
                updateProgress(progress);
                break;
            case "zip_success":
                updateProgress(100);
                // Set before showDownloadComplete, whose apply dismisses the sheet and so posts
                // the DialogDissmisedEvent.
                downloadCompleted = true;
                showDownloadComplete();
                downloadStateHandler.unregister(getContext());
                downloadStateHandler = null;
                break;
            case "download_error":
                downloadStateHandler.unregister(getContext());
                downloadStateHandler = null;
                showButtons();
                hideDownloadParent();
                break;
            case "no_download":
                downloadStateHandler.unregister(getContext());
                downloadStateHandler = null;
                showButtons();
                hideDownloadParent();
                break;
        }
    }

    private void showDownloadComplete() {
        downloadingText.setText(R.string.download_complete);
        showButtons();
        hideDownloadParent();

        // Logged before the visibility check, so it counts even when the apply below is skipped.
        logEvent("Popup_Exit", "show_preview");

        Activity activity = getActivity();
        // When the activity is gone or the sheet is hidden or being removed, the package stays
        // downloaded and the buttons are visible again, so a later apply click applies it
        // directly.
        if (activity == null || activity.isDestroyed() ||
                !isVisible() || isRemoving()) {
            return;
        }
        applyWallpaper();
    }

    private void updateProgress(int progress) {
        String progressVal = progress + "%";
        progressBar.setProgress(progress);
        percentageText.setText(progressVal);
    }

    private void bindViews(@NonNull View rootView) {
        boolean nextScreenIsDetail = NextScreen.WALLPAPER_DETAIL.equals(nextScreen);
        applyButton = rootView.findViewById(R.id.wallpaper_forgot_btn_apply);
        // Detail mode labels the button "next" and picks the detail message, matching
        // onApplyClick's dismiss-only path.
        applyButton.setText(nextScreenIsDetail ? R.string.next : R.string.remind_lw_btn_apply);
        applyButton.setOnClickListener(applyClickListener);

        closeButton = rootView.findViewById(R.id.wallpaper_forgot_btn_close);
        closeButton.setOnClickListener(closeClickListener);

        closeView = rootView.findViewById(R.id.close);
        closeView.setOnClickListener(closeClickListener);

        downloadParent = rootView.findViewById(R.id.wallpaper_forgot_download_parent);
        progressBar = rootView.findViewById(R.id.progress_bar);
        downloadingText = rootView.findViewById(R.id.downloadingTheme);
        percentageText = rootView.findViewById(R.id.percentage);

        TextView explainerText = rootView.findViewById(R.id.wallpaper_forgot_text);
        // The chosen message is shown after this run of leading spaces.
        String explainerPrefix = "       ";
        String explainerString = getString(nextScreenIsDetail
                ? R.string.remind_lw_message_detail
                : R.string.remind_lw_message_apply);
        explainerText.setText(explainerPrefix + explainerString);
    }

    private void showButtons() {
        applyButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    private void showDownloadParent() {
        downloadParent.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starting state: buttons visible, progress area hidden until startDownload swaps them.
        showButtons();
        hideDownloadParent();

        logEvent("Popup_Exit", "show");
    }

    private void startDownload() {
        // Buttons stay hidden until onDownloadState reaches a terminal state and shows them again.
        hideButtons();
        showDownloadParent();
        // else start download
        String packageName = "com.privolor.livewallpaper." + shortName;
        // Reused on later apply clicks while a download for the package is still running.
        if (downloadStateHandler == null) {
            // Registered for this package name so onDownloadState gets the progress and status
            // broadcasts for it.
            downloadStateHandler = new DownloadPackageService.DownloadStateHandler(getContext(), packageName, this::onDownloadState);
        }
        String destDir = WallpaperDiskManager.getAppsDir(getContext(), "downloadedThemes/").getAbsolutePath();

        ConfigResponse configResponse = ConfigResponse.load(getContext());
        // Without a paired wallpaper in the config, the service gets the app base URL plus "res/";
        // otherwise it gets the full URL built from the content base and the pairedLW resource
        // path.
        if (configResponse == null || configResponse.pairedLW == null) {
            String url = AppSettings.getBaseUrl() + "res/";

            // zip name key optional
            String zipFileNameKey = null;
            DownloadPackageService.doStartDownload(getContext(), packageName, url, destDir, zipFileNameKey);
        } else {
            AppAttrib appAttrib = configResponse.pairedLW;
            String resUrl = appAttrib.resource;
            String urlBase = AppSettings.getContentBaseUrl(getContext());
            String url = urlBase + resUrl;

            // zip name key optional
            String zipFileNameKey = null;
            DownloadPackageService.doStartDownloadWithFullUrl(getContext(), packageName, url, destDir, zipFileNameKey);
        }
    }
}
