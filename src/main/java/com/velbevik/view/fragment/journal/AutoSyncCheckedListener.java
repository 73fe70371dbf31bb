/*
 * Switch listener that sends the new checked state to one owner. Each constructor sets one target
 * and nulls the other, and onCheckedChanged goes to the load task when it is set, else to the
 * publish dialog.
 */
package com.velbevik.view.fragment.journal;

import android.widget.CompoundButton;

/**
 * Stores the journal auto-sync switch, from the settings (through their load task) or from the
 * publish dialog.
 */
final class AutoSyncCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final JournalLoadTask loadTask;
    private final PublishJournalDialogFragment publishDialog;

    AutoSyncCheckedListener(final JournalLoadTask loadTask) {
        this.loadTask = loadTask;
        this.publishDialog = null;
    }

    AutoSyncCheckedListener(final PublishJournalDialogFragment publishDialog) {
        this.loadTask = null;
        this.publishDialog = publishDialog;
    }

    @Override
    public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
        if (loadTask != null) {
            loadTask.onAutoSyncChanged(isChecked);
        } else {
            publishDialog.setAutoSync(isChecked);
        }
    }
}
