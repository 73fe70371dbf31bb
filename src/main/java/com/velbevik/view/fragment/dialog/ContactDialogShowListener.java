/*
 * Runs the owning dialog's button styling once the AlertDialog is on screen. It keeps both the
 * owner and the dialog, so that onShow hands this exact dialog back to styleButtons.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Styles the dialog buttons once the dialog is shown.
 */
final class ContactDialogShowListener implements DialogInterface.OnShowListener {
    private final ContactOptionsDialog owner;
    private final AlertDialog dialog;

    public ContactDialogShowListener(ContactOptionsDialog owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        owner.styleButtons(dialog);
    }
}
