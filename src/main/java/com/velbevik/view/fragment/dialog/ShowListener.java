/*
 * Forwards the dialog's show event to the static AddToTripDialog.onDialogShown, passing the owner
 * and the AlertDialog kept since construction instead of the DialogInterface that onShow receives.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Styles the buttons of the {@link AddToTripDialog} once they exist.
 */
final class ShowListener implements DialogInterface.OnShowListener {

    private final AddToTripDialog owner;
    private final AlertDialog dialog;

    ShowListener(AddToTripDialog owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface d) {
        AddToTripDialog.onDialogShown(owner, dialog);
    }
}
