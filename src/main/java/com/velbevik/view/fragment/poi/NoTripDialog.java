package com.velbevik.view.fragment.poi;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;

/**
 * Tells the user that a POI can only be added to a trip once a trip exists.
 */
public final class NoTripDialog extends DialogFragment {

    public static void show(FragmentManager fm) {
        new NoTripDialog().show(fm, NoTripDialog.class.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.You_need_to_create_a_trip_first)
                .setPositiveButton(R.string.OK, null)
                .create();
    }
}
