/*
 * Show listener for WaitingDialog: it applies MessageDialog's button styling to the stored
 * AlertDialog and centers the built-in message view. The message is looked up by the platform id
 * android.R.id.message, and gravity is set only when that view exists and is a TextView.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

final class WaitingDialogShowListener implements DialogInterface.OnShowListener {

    private final WaitingDialog fragment;
    private final AlertDialog dialog;

    public WaitingDialogShowListener(WaitingDialog fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        fragment.styleButtons(this.dialog);

        View msgView = this.dialog.findViewById(android.R.id.message);
        if (msgView instanceof TextView) {
            TextView msgTextView = (TextView) msgView;
            msgTextView.setGravity(Gravity.CENTER);
        }
    }
}
