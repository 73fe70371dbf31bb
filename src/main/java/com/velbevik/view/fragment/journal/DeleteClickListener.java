package com.velbevik.view.fragment.journal;

import android.view.View;

/**
 * The delete button of the journal settings asks for confirmation first.
 */
final class DeleteClickListener implements View.OnClickListener {
    private final JournalSettingsDialog dialog;

    DeleteClickListener(final JournalSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        dialog.confirmDelete();
    }
}
