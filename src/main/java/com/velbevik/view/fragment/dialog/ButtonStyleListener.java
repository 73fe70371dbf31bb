/*
 * Defers button styling until the AlertDialog is shown, when its buttons exist, and keeps the
 * typed AlertDialog so MessageDialog.styleButtons can call getButton on it.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

final class ButtonStyleListener implements DialogInterface.OnShowListener {

    private final MessageDialog fragment;
    private final AlertDialog dialog;

    public ButtonStyleListener(MessageDialog fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface d) {
        fragment.styleButtons(dialog);
    }
}
