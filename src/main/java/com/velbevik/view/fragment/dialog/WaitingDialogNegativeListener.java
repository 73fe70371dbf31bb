/*
 * Negative-button handler for MessageDialog and its subclasses: it delivers through
 * deliverFailure, which reaches the host's onDialogConfirmed, and then dismisses the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

final class WaitingDialogNegativeListener implements DialogInterface.OnClickListener {

    private final MessageDialog fragment;

    public WaitingDialogNegativeListener(MessageDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BaseDialogFragment.deliverFailure(fragment);
        fragment.dismiss();
    }
}
