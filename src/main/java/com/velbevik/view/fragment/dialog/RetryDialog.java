package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMainMtripActivity;

/**
 * The app-rating prompt that AutoSyncManadgerIntentService asks for ({@link #REQUEST_CODE}) once the
 * launch counter passes its threshold. Its answers set what the service reads: rate marks the app voted
 * and opens its store page, later asks to be reminded (rate withdraws that), no stops the prompt; rate and
 * later count the launches anew.
 */
public class RetryDialog extends MessageDialog implements DialogInterface.OnClickListener {

    public static final int REQUEST_CODE = 1322;

    public static void show(FragmentManager fragmentManager) {
        dismissDialog(fragmentManager, RetryDialog.class.toString());
        RetryDialog dialog = new RetryDialog();
        Bundle arguments = new Bundle();
        arguments.putInt(FRAGMENT_ARG_REQUEST_CODE, REQUEST_CODE);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, RetryDialog.class.toString());
    }

    @Override
    public AlertDialog buildDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle)
                .setTitle(R.string.app_name)
                .setMessage(R.string.Rate_it__)
                .setPositiveButton(R.string.Rate, this)
                .setNeutralButton(R.string.Later, this)
                .setNegativeButton(R.string.No, this)
                .create();
        dialog.setOnShowListener(new ButtonStyleListener(this, dialog));
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppPreferences prefs = AppPreferences.getInstance(getContext());
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            prefs.writeBoolean("DONT_ASK_AGAIN", true);
            return;
        }
        prefs.writeInt("COUNTER", 0);
        prefs.writeBoolean("REMIND_ME_LATER", which == DialogInterface.BUTTON_NEUTRAL);
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            return;
        }
        prefs.writeBoolean("ALREADY_VOTED", true);
        BaseMainMtripActivity activity = (BaseMainMtripActivity) getActivity();
        AppNavigator.openUrlInBrowser("market://details?id=" + activity.getPackageName(), activity);
    }
}
