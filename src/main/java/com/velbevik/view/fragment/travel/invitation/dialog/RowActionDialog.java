/*
 * Shows a form dialog for one flight row. On Add, it builds an Invitee from the trimmed first
 * name, last name and e-mail fields. It hands that person and the row position to the parent
 * fragment when the parent implements AddInviteeListener. The row position comes from the
 * arguments under AddInviteeDialog's key, so instances need the bundle that show builds.
 */
package com.velbevik.view.fragment.travel.invitation.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.travel.itinerary.Invitee;

/**
 * Form of the person added to a flight row: first name, last name and e-mail. The person goes to
 * the parent's AddInviteeListener, which checks the e-mail.
 */
public class RowActionDialog extends BaseDialogFragment {

    public static void show(FragmentManager fm, int position) {
        // The class name is the tag for both dismissDialog and show, so both calls refer to the
        // same dialog.
        dismissDialog(fm, RowActionDialog.class.toString());
        RowActionDialog dialog = new RowActionDialog();
        Bundle args = new Bundle();
        args.putInt(AddInviteeDialog.KEY_POSITION, position);
        dialog.setArguments(args);
        dialog.show(fm, RowActionDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int position = getArguments().getInt(AddInviteeDialog.KEY_POSITION);
        // The form is inflated without a parent because the AlertDialog attaches it through
        // setView.
        final View form = getActivity().getLayoutInflater().inflate(R.layout.flight_alert_invitee_form, null);
        return new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle)
                .setTitle(R.string.Add_a_person)
                .setView(form)
                .setNegativeButton(R.string.Cancel, (d, which) -> dismiss())
                .setPositiveButton(R.string.Add, (d, which) -> {
                    // Each field is trimmed, so blank input reaches the listener as empty strings;
                    // nothing is checked here.
                    Invitee invitee = new Invitee(text(form, R.id.firstNameET), text(form, R.id.lastNameET),
                            text(form, R.id.emailET));
                    // Without a matching parent, the entered person is dropped and the dialog
                    // still closes.
                    if (getParentFragment() instanceof AddInviteeDialog.AddInviteeListener) {
                        ((AddInviteeDialog.AddInviteeListener) getParentFragment()).updatePerson(position, invitee);
                    }
                    dismiss();
                })
                .create();
    }

    private static String text(View form, int id) {
        // The cast requires each id to name an EditText inside flight_alert_invitee_form.
        return ((EditText) form.findViewById(id)).getText().toString().trim();
    }

    /**
     * Told about the action chosen for a flight row: 10 to type a person, 101 to pick a contact.
     */
    public interface RowActionListener {
        void onRowAction(int position, int action);
    }
}
