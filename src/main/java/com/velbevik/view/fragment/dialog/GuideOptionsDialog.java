package com.velbevik.view.fragment.dialog;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;

/**
 * Offers to download the guide the user tapped; the answer reaches the host's dialog callbacks
 * with request code {@link #REQUEST_CODE}.
 */
public class GuideOptionsDialog extends MessageDialog {

    public static final int REQUEST_CODE = 14560;

    /**
     * The host of the dialog hears of the answer through the dialog callbacks.
     */
    public interface DialogCallback extends BaseDialogFragment.DialogCallback {
    }

    public static void show(FragmentManager fragmentManager) {
        dismissDialog(fragmentManager, GuideOptionsDialog.class.toString());
        GuideOptionsDialog dialog = new GuideOptionsDialog();
        Bundle arguments = new Bundle();
        arguments.putInt(FRAGMENT_ARG_REQUEST_CODE, REQUEST_CODE);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, GuideOptionsDialog.class.toString());
    }

    @Override
    public AlertDialog buildDialog() {
        getArguments().putString(FRAGMENT_ARG_TEXT, getString(R.string.component_download_guide));
        getArguments().putString(KEY_BTN_POSITIVE, getString(R.string.OK));
        getArguments().putString(KEY_BTN_NEGATIVE, getString(R.string.Cancel));
        return super.buildDialog();
    }
}
