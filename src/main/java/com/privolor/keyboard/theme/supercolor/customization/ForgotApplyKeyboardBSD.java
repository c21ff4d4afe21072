/*
 * Shows a bottom sheet that reminds the user to apply or download a keyboard, with a preview video
 * on top. Factory methods pack options into arguments, onCreate reads them back with defaults, and
 * onCreateDialog plus the show listener size the sheet. onViewCreated picks the video URL, embeds
 * a player fragment, wires the buttons and logs a show event. Apply either advances the activity's
 * MainViewModel or sends the user to local themes or a store page, while close and back either
 * post an app-exit event or just dismiss, as exitOnDismiss decides.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.MainViewModel;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.OnboardingConfigHelper;
import com.privolor.keyboard.theme.supercolor.callscreen.ExoPlayerFragment;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.utils.Constants;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.util.Config;
import com.privolor.livewallpaper.util.Utility;

public class ForgotApplyKeyboardBSD extends BottomSheetDialogFragment {
    public enum NextScreen {
        KEYBOARD_DETAIL,
        KEYBOARD_DOWNLOAD
    }

    private MainViewModel mainViewModel;

    private TextView applyButton;
    private View closeButton;
    private View closeIcon;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Default when no next_screen argument is given; it decides the button text, the message and
     * what apply does.
     */
    private NextScreen nextScreen = NextScreen.KEYBOARD_DETAIL;
    /**
     * When true, the close button, the close icon and back do not dismiss the sheet but post
     * Main.ExitAppEvent instead.
     */
    private boolean exitOnDismiss = true;
    private String eventParamCase = "";
    private String themeType = "";
    private boolean showAdLabel;
    private String shortName;
    private String previewVideoUrl;
    private boolean showFullscreen;

    /**
     * Caches the main feature from ThemeSettings; an empty cached value is looked up again on
     * every call, so an empty result is never kept.
     */
    private String getThemeType() {
        if (StringUtils.isEmpty(themeType)) {
            themeType = ThemeSettings.getMainFeature(getContext());
        }
        return themeType;
    }

    private String getDefaultPreviewUrl() {
        String shortName = ThemeUtils.getDefaultShortName();
        return Utility.getPreviewUrl(getContext(), shortName);
    }

    private final View.OnClickListener applyClickListener = view -> onApplyClicked(view);

    /**
     * Logs the click first so the event is sent whichever branch runs. The KEYBOARD_DETAIL branch
     * returns early, so the download path below never runs for it.
     */
    private void onApplyClicked(View view) {
        sendFirebaseEvent("Popup_Exit", "click_apply");

        if (NextScreen.KEYBOARD_DETAIL.equals(nextScreen)) {
            if (OnboardingConfigHelper.isEnabled()) {
                mainViewModel.openKeyboardDetail(getActivity(), false);
            } else {
                mainViewModel.setKeyboardApplied(false);
            }
            // Dismiss only when shown as a dialog; hosted as a plain fragment there is no dialog
            // to close.
            if (getShowsDialog()) {
                dismiss();
            }
            return;
        }

        ThemeSettings.markClickGetKeyboard(getContext());
        // Download path: after recording the click, bundled themes open only when onboarding and
        // local-disk themes are both enabled; otherwise a store URL is built.
        if (OnboardingConfigHelper.isEnabled() && Config.THEMES_FROM_LOCAL_DISK.isEnabled()) {
            mainViewModel.openLocalThemes();
        } else {
            Context context = requireContext();
            // The referrer value is percent-encoded so its own utm fields and shortName travel
            // inside one query parameter. shortName falls back to the default when null or empty.
            String storeUrl = Constants.STORE_URL +
                    "&referrer=utm_source%3D" + ThemeUtils.getUtmSource() + "%26utm_medium%3Dkbt_dialog_exit%26utm_term%3Ddownload%252Bwave%252Bkeyboard%26shortName%3D" + (this.shortName != null && !this.shortName.isEmpty() ? this.shortName : ThemeUtils.getDefaultShortName());
            Main.openDownloadPage(context, storeUrl);
        }

        if (getShowsDialog()) {
            dismiss();
        }
    }

    private final View.OnClickListener closeClickListener = view -> onCloseClicked(view);

    /**
     * Does nothing when not shown as a dialog, so in that mode both close views are inert.
     */
    private void onCloseClicked(View view) {
        if (getShowsDialog()) {
            if (exitOnDismiss) {
                GlobalEventBus.getInstance().post(new Main.ExitAppEvent());
            } else {
                dismiss();
            }
        }
    }

    /**
     * Runs from the show listener, once the sheet's container view exists. Peek height is 85% of
     * the screen height from system metrics, e.g. 2000 px gives 1700; fullscreen uses all 2000 and
     * stretches the container too. Expanded state with skipCollapsed means a downward drag hides
     * the sheet instead of collapsing it.
     */
    private void configureBottomSheet(DialogInterface dialog) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        int height = (int) (Resources.getSystem().getDisplayMetrics().heightPixels * 0.85f);
        if (showFullscreen) {
            height = Resources.getSystem().getDisplayMetrics().heightPixels;
            ViewGroup.LayoutParams lp = bottomSheet.getLayoutParams();
            if (lp != null) {
                lp.height = height;
            }
            bottomSheet.setLayoutParams(lp);
        }

        behavior.setHideable(true);
        behavior.setSkipCollapsed(true);
        behavior.setPeekHeight(height);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Minimal variant: without these keys onCreate leaves the ad label hidden, shortName and the
     * preview URL null, and the sheet not fullscreen.
     */
    public static ForgotApplyKeyboardBSD newInstance(NextScreen nextScreen, String eventParamCase, boolean exitOnDismiss) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("next_screen", nextScreen);
        bundle.putString("event_param_case", eventParamCase);
        bundle.putBoolean("exit_on_dismiss", exitOnDismiss);
        ForgotApplyKeyboardBSD dialog = new ForgotApplyKeyboardBSD();
        dialog.setArguments(bundle);
        return dialog;
    }

    public static ForgotApplyKeyboardBSD newInstanceWithAdLabel(NextScreen nextScreen, String eventParamCase, boolean exitOnDismiss, boolean showAdLabel, String shortName) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("next_screen", nextScreen);
        bundle.putString("event_param_case", eventParamCase);
        bundle.putBoolean("exit_on_dismiss", exitOnDismiss);
        bundle.putBoolean("show_ad_label", showAdLabel);
        bundle.putString("arg_shortname", shortName);
        ForgotApplyKeyboardBSD dialog = new ForgotApplyKeyboardBSD();
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Full variant; a non-empty previewVideoUrl beats every other video source, and showFullscreen
     * also switches the layout.
     */
    public static ForgotApplyKeyboardBSD newInstanceWithPreview(NextScreen nextScreen, String eventParamCase, boolean exitOnDismiss, boolean showAdLabel, String shortName, String previewVideoUrl, boolean showFullscreen) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("next_screen", nextScreen);
        bundle.putString("event_param_case", eventParamCase);
        bundle.putBoolean("exit_on_dismiss", exitOnDismiss);
        bundle.putBoolean("show_ad_label", showAdLabel);
        bundle.putString("arg_shortname", shortName);
        bundle.putString("arg_preview_video_url", previewVideoUrl);
        bundle.putBoolean("arg_show_fullscreen", showFullscreen);
        ForgotApplyKeyboardBSD dialog = new ForgotApplyKeyboardBSD();
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Every event carries the theme type, the action and the case passed in by the caller. Any
     * exception is logged and reported, so an analytics failure never interrupts click handling or
     * view setup.
     */
    private void sendFirebaseEvent(String event, String action) {
        try {
            String type = getThemeType();

            Bundle bundle = new Bundle();
            bundle.putString("type", type);
            bundle.putString("action", action);
            bundle.putString("case", eventParamCase);
            getFirebaseAnalytics(getContext()).logEvent(event, bundle);
        } catch (Exception e) {
            Log.e("ForgotApplyKeyboardBSD", "sendFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }

    /**
     * Labels follow nextScreen; this runs after the video transaction is committed in
     * onViewCreated.
     */
    private void bindViews(View view) {
        boolean isKeyboardDetail = NextScreen.KEYBOARD_DETAIL.equals(nextScreen);

        applyButton = view.findViewById(R.id.keyboard_forgot_btn_apply);
        applyButton.setText(isKeyboardDetail ? R.string.next : R.string.remind_kb_btn_download);
        applyButton.setOnClickListener(applyClickListener);

        closeButton = view.findViewById(R.id.keyboard_forgot_btn_close);
        closeButton.setOnClickListener(closeClickListener);

        closeIcon = view.findViewById(R.id.close);
        closeIcon.setOnClickListener(closeClickListener);

        View adLabel = view.findViewById(R.id.ad_label);
        // The ad label view may be absent from the inflated layout, so a missing view is skipped.
        if (adLabel != null) {
            adLabel.setVisibility(showAdLabel ? View.VISIBLE : View.GONE);
        }
        TextView messageView = view.findViewById(R.id.keyboard_forgot_text);
        messageView.setText("       " + getString(isKeyboardDetail ? R.string.remind_kb_message_detail : R.string.remind_kb_message_download));

        // Runs after the defaults above, so in the local-themes onboarding flow this text wins
        // whatever nextScreen is.
        if (OnboardingConfigHelper.isEnabled() && Config.THEMES_FROM_LOCAL_DISK.isEnabled()) {
            // LW onboarding flow
            messageView.setText("       " + getString(R.string.remind_kb_message_detail));
            applyButton.setText(R.string.remind_lw_btn_apply);
            if (adLabel != null) {
                adLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Created on first use and reused for every later event.
     */
    private FirebaseAnalytics getFirebaseAnalytics(Context context) {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        return firebaseAnalytics;
    }

    private String getPreviewKey() {
        return "preview_img";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog and its window exist by now, so the enter and exit animation can be set here.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.BottomSheetDialogAnimation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before onCreateDialog builds the dialog, or the theme would
        // not apply.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme);
        // Scoped to the activity, so the sheet shares one MainViewModel with its host screen.
        mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);

        Bundle args = getArguments();
        if (args != null) {
            // Overwrite only when the key is present so the KEYBOARD_DETAIL default survives
            // otherwise.
            if (args.containsKey("next_screen")) {
                nextScreen = (NextScreen) args.getSerializable("next_screen");
            }

            eventParamCase = args.getString("event_param_case", "");
            exitOnDismiss = args.getBoolean("exit_on_dismiss", true);
            showAdLabel = args.getBoolean("show_ad_label", false);
            shortName = args.getString("arg_shortname", null);
            previewVideoUrl = args.getString("arg_preview_video_url", null);
            showFullscreen = args.getBoolean("arg_show_fullscreen", false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialogTheme) {
            @Override
            public void onBackPressed() {
                // Back mirrors the close buttons: exit the app, or fall through to the normal
                // dismissal.
                if (exitOnDismiss) {
                    GlobalEventBus.getInstance().post(new Main.ExitAppEvent());
                } else {
                    super.onBackPressed();
                }
            }
        };
        dialog.setOnShowListener(dlg -> configureBottomSheet(dlg));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fullscreen uses a different layout; bindViews looks up the same ids in either.
        View view = inflater.inflate(showFullscreen ? R.layout.bsd_more_themes_apply_keyboard : R.layout.bsd_keyboard_forgot_apply, container, false);
        if (getShowsDialog()) {
            // The title feature must be dropped before content is added, and a transparent window
            // background leaves only the inflated layout visible.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ConfigResponse config = ConfigResponse.load(getContext());

        String videoUrl;
        // Video source priority: an explicit argument, then the config's preview when it has a
        // paired keyboard, then the default theme preview.
        if (StringUtils.isNotEmpty(previewVideoUrl)) {
            videoUrl = previewVideoUrl;
        } else if (config != null && config.hasPairedKeyboard()) {
            videoUrl = config.getPreviewVideo();
        } else {
            videoUrl = getDefaultPreviewUrl();
        }

        ExoPlayerFragment videoPlayerFragment = ExoPlayerFragment.newInstance(videoUrl, getPreviewKey());

        // replace, unlike add, leaves a single player in the container even if the view is created
        // again.
        getChildFragmentManager().beginTransaction().replace(R.id.keyboard_forgot_video, videoPlayerFragment, "ExoPlayerFragment").commit();

        bindViews(view);

        // The show event is logged only after the views are bound.
        sendFirebaseEvent("Popup_Exit", "show");
    }
}
