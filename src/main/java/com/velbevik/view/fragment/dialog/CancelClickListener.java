package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

/**
 * Closes the {@link DateSelectionDialog} when it is cancelled, without reporting dates.
 */
final class CancelClickListener implements DialogInterface.OnCancelListener {

    private final DateSelectionDialog dialog;

    CancelClickListener(DateSelectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        dialog.dismiss();
    }
}
