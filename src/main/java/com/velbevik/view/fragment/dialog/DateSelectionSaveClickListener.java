package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

/**
 * Save button of the {@link DateSelectionDialog}: reports the chosen dates.
 */
final class DateSelectionSaveClickListener implements DialogInterface.OnClickListener {

    private final DateSelectionDialog dialog;

    DateSelectionSaveClickListener(DateSelectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        DateSelectionDialog.saveSelectedDates(dialog);
    }
}
