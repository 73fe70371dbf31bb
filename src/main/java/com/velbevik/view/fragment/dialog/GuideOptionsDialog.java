package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;

/**
 * Lists what can be done with the guide the user tapped in the store, one neither bought, free nor
 * downloaded (the store opens those). The tapped option's code becomes the request code, so the
 * host's onDialogDismissed receives it; Cancel or back hands on {@link #REQUEST_CODE}.
 */
public class GuideOptionsDialog extends MessageDialog {

    private static final int REQUEST_CODE = 14560;

    /** Option codes as the host reads them (coupon 40, download 41 and 42, buy 43, restore 44, app info 45), in list order. */
    private static final int[] OPTIONS = {43, 41, 42, 40, 44, 45};
    private static final int[] LABELS = {R.string.component_buy_guide, R.string.component_guide_download,
            R.string.component_download_guide, R.string.Enter_your_coupon_code, R.string.Restore_purchased,
            R.string.More_info};

    /**
     * The host of the dialog hears of the chosen option through the dialog callbacks.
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
        CharSequence[] items = new CharSequence[LABELS.length];
        for (int i = 0; i < LABELS.length; i++) {
            items[i] = getString(LABELS[i]);
        }
        return new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The list dismisses the dialog after this, and onDismiss hands the code on.
                        getArguments().putInt(FRAGMENT_ARG_REQUEST_CODE, OPTIONS[which]);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
