package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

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
        args.putString("arg_package_name", packageName);
        ApplyWallpaperBSD fragment = new ApplyWallpaperBSD();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        String packageName = requireArguments().getString("arg_package_name");
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white));

        TextView message = new TextView(requireContext());
        message.setText(R.string.remind_lw_message_apply);
        message.setPadding(0, 0, 0, padding);
        root.addView(message);

        TextView apply = new TextView(requireContext());
        apply.setText(R.string.apply);
        apply.setGravity(Gravity.CENTER);
        apply.setPadding(padding, padding, padding, padding);
        apply.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
        apply.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_cta_bluebg_rounded25));
        apply.setOnClickListener(v -> {
            GlobalEventBus.getInstance().post(new OnApplyPackage(packageName));
            dismissAllowingStateLoss();
        });
        root.addView(apply);
        return root;
    }
}
