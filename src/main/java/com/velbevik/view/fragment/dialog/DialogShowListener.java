/*
 * Forwards the show event of the date-selection alert to a static hook on DateSelectionDialog,
 * passing both the owning fragment and the built AlertDialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Hands the shown {@link DateSelectionDialog} its positive button.
 */
final class DialogShowListener implements DialogInterface.OnShowListener {

    private final DateSelectionDialog dialog;
    private final AlertDialog alertDialog;

    DialogShowListener(DateSelectionDialog dialog, AlertDialog alertDialog) {
        this.dialog = dialog;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onShow(DialogInterface d) {
        // Runs only after show, because an AlertDialog creates its buttons only once it is shown.
        DateSelectionDialog.onDialogShown(dialog, alertDialog);
    }
}
