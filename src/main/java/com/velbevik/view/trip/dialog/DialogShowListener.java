/*
 * Bridges an AlertDialog's show event to DeleteItineraryDialogFragment.colorDeleteButton, holding
 * the owning fragment and the dialog so that static call gets both once the dialog appears.
 */
package com.velbevik.view.trip.dialog;

import android.content.DialogInterface;

final class DialogShowListener implements DialogInterface.OnShowListener {
    private final DeleteItineraryDialogFragment                                      ownerDialog2;
    private final androidx.appcompat.app.AlertDialog                                                                       dialog;

    public DialogShowListener(DeleteItineraryDialogFragment ownerDialog, androidx.appcompat.app.AlertDialog dialog) {
        this.                   ownerDialog2 = ownerDialog;
        this.                                                                                                                               dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // Passes the stored AlertDialog, not the callback argument, so the call gets the typed
        // androidx instance.
        DeleteItineraryDialogFragment.colorDeleteButton(ownerDialog2, this.dialog);
    }
}
