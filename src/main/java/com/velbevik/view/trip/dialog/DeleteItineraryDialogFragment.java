/*
 * Builds the reset confirmation from string resources, tags it with request code 1047 and colours
 * its positive button once it is shown. showDeleteConfirm packs the code, the button labels, the
 * message and the title into the fragment's arguments. buildDialog attaches a DialogShowListener
 * to the dialog created by MessageDialog.
 */
package com.velbevik.view.trip.dialog;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.MessageDialog;

/**
 * Confirmation before resetting the trip. Confirming (the positive button) reaches
 * TripSettingActivity.onDialogCancelled with code 1047.
 */
public class DeleteItineraryDialogFragment extends MessageDialog{

    public static void showDeleteConfirm(FragmentManager fm, Context context) {
        // The same class-name tag is used for show below, so dismissDialog finds an earlier copy
        // of this dialog.
        dismissDialog(fm, DeleteItineraryDialogFragment.class.toString());
        DeleteItineraryDialogFragment newFragment = new DeleteItineraryDialogFragment();

        Bundle extra = new Bundle();
        // TripSettingActivity.onDialogCancelled checks for 1047, so both values must change
        // together.
        extra.putInt("facebook-session", 1047);
        extra.putString("KEY_BTN_NEGATIVE", context.getString(R.string.Cancel));
        extra.putString("KEY_BTN_POSITIVE", context.getString(R.string.Delete));
        // No payload goes with this dialog.
        extra.putString("KY_DATA", null);
        extra.putString("KY_TEXT", context.getString(R.string.Pressing_reset_trip_button_will_remove_all_the_visits_of_your_trip));
        extra.putString("title_key", context.getString(R.string.Delete_itinerary));
        newFragment.setArguments(extra);
        newFragment.show(fm, DeleteItineraryDialogFragment.class.toString());
    }

    @Override
    public final AlertDialog buildDialog() {
        AlertDialog dialog = super.buildDialog();
        dialog.setOnShowListener(new DialogShowListener(this, dialog));
        return dialog;
    }

    // colours the positive (delete) button red
    static void colorDeleteButton(DeleteItineraryDialogFragment fragment, AlertDialog dialog) {
        // getButton returns null until the dialog has been shown, so this may only run from the
        // show listener or later.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColorStateList(fragment.getContext(), R.drawable._txt_icon_red_color));
    }
}
