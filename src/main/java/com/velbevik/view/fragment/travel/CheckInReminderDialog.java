/*
 * Shows an alert telling when online check-in opens, using the hour count from the
 * "preCheckingTime" argument, with an OK button that closes it.
 */
package com.velbevik.view.fragment.travel;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * Tells the traveller that the online check-in opens a given number of hours before departure
 * (argument "preCheckingTime").
 */
public class CheckInReminderDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the message says 0 hours, and Bundle.getInt also gives 0 when the key
        // is missing.
        int hours = getArguments() != null ? getArguments().getInt("preCheckingTime") : 0;
        return new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle)
                .setTitle(R.string.Check_in)
                .setMessage(getString(R.string.Check_in_opens_STRING_hours_before_departure, String.valueOf(hours)))
                .setPositiveButton(R.string.OK, (dialog, which) -> dismiss())
                .create();
    }
}
