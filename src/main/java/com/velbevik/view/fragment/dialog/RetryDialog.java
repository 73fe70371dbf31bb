package com.velbevik.view.fragment.dialog;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;

/**
 * "No connection" with a try-again button; the answer reaches the host's dialog callbacks with
 * request code {@link #REQUEST_CODE}.
 */
public class RetryDialog extends MessageDialog {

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
        getArguments().putString(FRAGMENT_ARG_TEXT, getString(R.string.You_are_not_connected_to_the_Internet));
        getArguments().putString(KEY_BTN_POSITIVE, getString(R.string.try_again));
        getArguments().putString(KEY_BTN_NEGATIVE, getString(R.string.Cancel));
        return super.buildDialog();
    }
}
