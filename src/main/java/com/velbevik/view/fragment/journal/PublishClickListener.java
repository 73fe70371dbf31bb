/*
 * Turns a click on its view into a call to the dialog's publish method; the clicked view itself is
 * not looked at.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

/**
 * The publish button of the publish dialog.
 */
final class PublishClickListener implements View.OnClickListener {
    private final PublishJournalDialogFragment dialog;

    PublishClickListener(final PublishJournalDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        dialog.publish();
    }
}
