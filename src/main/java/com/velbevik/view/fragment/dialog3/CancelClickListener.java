package com.velbevik.view.fragment.dialog3;

import android.view.View;

/**
 * Cancel button of a waiting task dialog: asks to confirm the abort.
 */
final class CancelClickListener implements View.OnClickListener {

    private final BaseWaitingTaskDialog dialog;

    CancelClickListener(BaseWaitingTaskDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        BaseWaitingTaskDialog.showAbortConfirmation(dialog);
    }
}
