/*
 * Shows a three-row list dialog and reports the chosen row's index through OptionSelectedListener.
 * ContactOptionListener delivers the choice, and ContactDialogShowListener styles the buttons once
 * the dialog appears.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;

public class ContactOptionsDialog extends MessageDialog {

    public interface OptionSelectedListener {
        void onOptionSelected(int option);
    }

    public ContactOptionsDialog() {
    }

    public static void showDialog(FragmentManager fm, int messResId) {
        // Any dialog already shown under the same tag is dismissed first, so only one of these
        // dialogs is on screen at a time.
        BaseDialogFragment.dismissDialog(fm, ContactOptionsDialog.class.toString());

        ContactOptionsDialog dialog = new ContactOptionsDialog();
        Bundle args = new Bundle();
        args.putInt("facebook-session", -111);
        args.putInt("mess", messResId);
        dialog.setArguments(args);
        dialog.show(fm, ContactOptionsDialog.class.toString());
    }

    @Override
    public final AlertDialog buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        // The order of this array sets the index passed to onOptionSelected: 0 for Email, 1 for
        // Message and 2 for Add to calendar.
        builder.setItems(new CharSequence[]{
                getString(R.string.Email),
                getString(R.string.Message),
                getString(R.string.Add_to_calendar)
        }, new ContactOptionListener(this));

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new ContactDialogShowListener(this, dialog));

        return dialog;
    }
}
