package com.velbevik.view.fragment.dialog.provider;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * Shown to a user who says they provide or own a point of interest: they can write to us to get
 * its details updated, or add the place as a private place of their own. The latter is asked of
 * the host (parent fragment, else activity) as a {@link ProviderOwnerListener}.
 */
public class ProviderOwnerDialog extends DialogFragment {

    /** Id of the private-place question, as in the trip list. */
    private static final int PRIVATE_PLACE = 900000;

    public interface ProviderOwnerListener {
        void showItemPopup(int id);
    }

    public static void show(FragmentManager fragmentManager) {
        BaseDialogFragment.dismissDialog(fragmentManager, ProviderOwnerDialog.class.toString());
        new ProviderOwnerDialog().show(fragmentManager, ProviderOwnerDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle)
                .setTitle(R.string.Are_you_the_provider_owner_of_this_point_of_interest__)
                .setMessage(R.string.provider_owner_message)
                .setPositiveButton(R.string.Contact_us, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppNavigator.sendSupportEmail(getActivity(), "provider_owner");
                    }
                })
                .setNeutralButton(R.string.component_private_place, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getParentFragment() instanceof ProviderOwnerListener) {
                            ((ProviderOwnerListener) getParentFragment()).showItemPopup(PRIVATE_PLACE);
                        } else if (getActivity() instanceof ProviderOwnerListener) {
                            ((ProviderOwnerListener) getActivity()).showItemPopup(PRIVATE_PLACE);
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
