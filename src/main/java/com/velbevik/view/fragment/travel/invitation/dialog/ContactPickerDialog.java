package com.velbevik.view.fragment.travel.invitation.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.AppUtils;

/**
 * Opens the contacts app to pick the e-mail address of the person added to a flight row. It is
 * added to the child fragments of the flight alerts dialog, which gets the pick back (request
 * code 23) and remembers the row; it then removes itself.
 */
public final class ContactPickerDialog extends Fragment {

    public static void show(FragmentManager fm, int position) {
        ContactPickerDialog picker = new ContactPickerDialog();
        Bundle args = new Bundle();
        args.putInt(AddInviteeDialog.KEY_POSITION, position);
        picker.setArguments(args);
        fm.beginTransaction().add(picker, ContactPickerDialog.class.toString()).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment host = getParentFragment();
        try {
            if (host != null && savedInstanceState == null) {
                host.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI), 23);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
