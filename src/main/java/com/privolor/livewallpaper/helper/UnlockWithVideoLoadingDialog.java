/*
 * DialogFragment whose dialog shows only an indeterminate spinner; newInstance passes no
 * arguments, so there is no state to restore.
 */
package com.privolor.livewallpaper.helper;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/** Shown while the rewarded video that unlocks an item is loading; its owner dismisses it. */
public class UnlockWithVideoLoadingDialog extends DialogFragment {

    public static UnlockWithVideoLoadingDialog newInstance() {
        return new UnlockWithVideoLoadingDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Built in onCreateDialog rather than the constructor, so the dialog is recreated along
        // with the fragment after a configuration change.
        Dialog dialog = new Dialog(requireContext());
        dialog.setContentView(new ProgressBar(requireContext()));
        return dialog;
    }
}
