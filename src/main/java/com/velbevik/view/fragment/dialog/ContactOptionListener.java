/*
 * Handles a tap on one of the contact option rows. The tapped index goes to the hosting activity
 * if it implements OptionSelectedListener, otherwise to the parent fragment, and then the dialog
 * is dismissed.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import com.velbevik.tools.AppUtils;

/**
 * Forwards the selected option to the listening activity or parent fragment.
 */
final class ContactOptionListener implements DialogInterface.OnClickListener {
    private final ContactOptionsDialog owner;

    public ContactOptionListener(ContactOptionsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        try {
            if (owner.getActivity() instanceof ContactOptionsDialog.OptionSelectedListener) {
                ((ContactOptionsDialog.OptionSelectedListener)owner.getActivity()).onOptionSelected(which);
            } else if (owner.getParentFragment() instanceof ContactOptionsDialog.OptionSelectedListener) {
                ((ContactOptionsDialog.OptionSelectedListener)owner.getParentFragment()).onOptionSelected(which);
            }
            // Dismissal also runs when neither host listens, so the dialog closes unless an
            // exception is thrown first, in which case the exception is only logged.
            owner.dismiss();
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }
}
