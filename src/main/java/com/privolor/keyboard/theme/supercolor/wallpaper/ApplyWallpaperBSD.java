/*
 * A bottom sheet for one package name. Its apply button posts OnApplyPackage with that name on the
 * global bus, then dismisses the sheet.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.livewallpaper.events.OnApplyPackage;

/**
 * Asks to apply an unlocked wallpaper; its button posts OnApplyPackage and closes the sheet.
 */
public class ApplyWallpaperBSD extends BottomSheetDialogFragment {

    public static ApplyWallpaperBSD newInstance(String packageName) {
        Bundle args = new Bundle();
        // The name lives in the arguments, so it survives the fragment being recreated.
        args.putString("arg_package_name", packageName);
        ApplyWallpaperBSD fragment = new ApplyWallpaperBSD();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style must be chosen before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog and its window normally exist by this point; the checks skip the animation
        // rather than fail if either is missing.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.BottomSheetDialogAnimation);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // requireArguments throws if the sheet was built without newInstance.
        String packageName = requireArguments().getString("arg_package_name");
        View rootView = inflater.inflate(R.layout.bsd_apply_wallpaper, container, false);
        rootView.findViewById(R.id.apply_wallpaper_btn_apply).setOnClickListener(v -> {
            GlobalEventBus.getInstance().post(new OnApplyPackage(packageName));
            // The event is posted first. dismissAllowingStateLoss does not throw when the click
            // lands after the state was saved.
            dismissAllowingStateLoss();
        });
        return rootView;
    }
}
