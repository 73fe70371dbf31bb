package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;

/**
 * Asks whether to add the item as a private place of one's own. The answer goes to the host
 * (parent fragment, else activity) as an {@link AlertListener}.
 */
public class AlertFragment extends DialogFragment {

    private static final String KEY_ID = "alert_key_id";

    public interface AlertListener {
        /**
         * @param keyId      the id the alert was shown for
         * @param titleResId the alert's title
         * @param confirmed  whether the user said yes
         */
        default void onAlertChosen(int keyId, int titleResId, boolean confirmed) {
        }
    }

    public static void show(FragmentManager fragmentManager, int keyId) {
        BaseDialogFragment.dismissDialog(fragmentManager, AlertFragment.class.toString());
        AlertFragment dialog = new AlertFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_ID, keyId);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, AlertFragment.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle)
                .setTitle(R.string.component_private_place)
                .setMessage(R.string.component_alert_private_place)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(true);
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(false);
                    }
                })
                .create();
    }

    private void answer(boolean confirmed) {
        int keyId = getArguments().getInt(KEY_ID);
        if (getParentFragment() instanceof AlertListener) {
            ((AlertListener) getParentFragment()).onAlertChosen(keyId, R.string.component_private_place, confirmed);
        } else if (getActivity() instanceof AlertListener) {
            ((AlertListener) getActivity()).onAlertChosen(keyId, R.string.component_private_place, confirmed);
        }
    }
}
