package com.velbevik.view.fragment.travel.invitation.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.travel.itinerary.Invitee;

/**
 * Asks how a person is added to a flight's alert list: typed by hand (row action 10) or picked
 * from the contacts (row action 101). The choice goes to the parent's RowActionListener with the
 * flight row.
 */
public class AddInviteeDialog extends BaseDialogFragment {

    static final String KEY_POSITION = "KEY_ROW_POSITION";

    public static void show(FragmentManager fm, int position) {
        dismissDialog(fm, AddInviteeDialog.class.toString());
        AddInviteeDialog dialog = new AddInviteeDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        dialog.setArguments(args);
        dialog.show(fm, AddInviteeDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int position = getArguments().getInt(KEY_POSITION);
        return new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle)
                .setTitle(R.string.Add_a_person)
                .setItems(new CharSequence[]{getString(R.string.Enter_an_email), getString(R.string.From_my_contacts)},
                        (d, which) -> {
                            if (getParentFragment() instanceof RowActionDialog.RowActionListener) {
                                ((RowActionDialog.RowActionListener) getParentFragment())
                                        .onRowAction(position, which == 0 ? 10 : 101);
                            }
                            dismiss();
                        })
                .create();
    }

    /**
     * Told about the person entered for a flight row.
     */
    public interface AddInviteeListener {
        void updatePerson(int position, Invitee invitee);
    }
}
