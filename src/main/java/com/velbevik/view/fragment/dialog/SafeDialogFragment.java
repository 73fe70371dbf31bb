/*
 * A DialogFragment whose show and dismiss log exceptions instead of throwing them. Its dialog has
 * no title, has a transparent window background, and can be canceled by back press or by an
 * outside touch. Each resume reports the concrete subclass's simple name to EventTracker as a
 * screen.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventTracker;

/**
 * Handles lifecycle and fragment transaction with dismiss functionality
 */
public class SafeDialogFragment extends DialogFragment {

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Failures, such as a transaction attempted after the host saved its state, are
            // logged, and the dialog simply does not appear.
            super.show(manager, tag);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setCancelable(true);
        // Must run before the dialog's content view is set, which is why it is called in
        // onCreateDialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the runtime class, so each subclass is reported under its own name rather than as
        // SafeDialogFragment.
        EventTracker.trackScreen(getClass().getSimpleName());

        Activity activity = getActivity();
        if (activity != null) {
            getClass().getSimpleName();
        }
    }
}
