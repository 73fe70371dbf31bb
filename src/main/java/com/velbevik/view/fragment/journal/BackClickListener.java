package com.velbevik.view.fragment.journal;

import android.view.View;

import androidx.fragment.app.DialogFragment;

/**
 * Back in the journal settings closes them (starting a sync); back in the publish dialog closes it.
 */
final class BackClickListener implements View.OnClickListener {
    private final DialogFragment dialog;

    BackClickListener(final JournalSettingsDialog dialog) {
        this.dialog = dialog;
    }

    BackClickListener(final PublishJournalDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        if (dialog instanceof JournalSettingsDialog) {
            ((JournalSettingsDialog) dialog).closeSettings();
        } else {
            dialog.dismiss();
        }
    }
}
