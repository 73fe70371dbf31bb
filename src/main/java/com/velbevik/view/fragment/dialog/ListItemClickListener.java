/*
 * Cancel listener holding the owning AddToTripDialog and passing it to that class's static
 * closeDialog whenever the dialog is cancelled.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

/**
 * Closes the {@link AddToTripDialog} when it is cancelled.
 */
final class ListItemClickListener implements DialogInterface.OnCancelListener {

    private final AddToTripDialog owner;

    ListItemClickListener(AddToTripDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        AddToTripDialog.closeDialog(owner);
    }
}
