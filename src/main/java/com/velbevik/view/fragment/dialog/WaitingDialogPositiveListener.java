/*
 * Positive-button handler for MessageDialog and its subclasses: it delivers through deliverResult,
 * which reaches the host's onDialogCancelled with the stored data string, and then dismisses.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

final class WaitingDialogPositiveListener implements DialogInterface.OnClickListener {

    private final MessageDialog fragment;

    public WaitingDialogPositiveListener(MessageDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BaseDialogFragment.deliverResult(fragment);
        fragment.dismiss();
    }
}
