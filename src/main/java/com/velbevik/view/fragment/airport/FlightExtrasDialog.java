/*
 * Shows a read-only alert with four yes/no lines about a flight's on-board amenities. show copies
 * the flight's amenities object into the arguments as JSON text, and onCreateDialog parses it back
 * to build the message, so the dialog can be rebuilt from its arguments alone.
 */
package com.velbevik.view.fragment.airport;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import org.json.JSONObject;

/**
 * Details of the on-board amenities of a flight ("user_transport_amenities"): one line per
 * amenity, telling whether the flight offers it.
 */
public class FlightExtrasDialog extends BaseDialogFragment {

    private static final String KEY_AMENITIES = "KEY_AMENITIES";

    public static void show(FragmentManager fm, JSONObject flight) {
        // Uses the same tag the new dialog is shown under, so it acts on a dialog left from an
        // earlier call.
        dismissDialog(fm, FlightExtrasDialog.class.toString());
        FlightExtrasDialog dialog = new FlightExtrasDialog();
        Bundle args = new Bundle();
        JSONObject amenities = flight.optJSONObject("user_transport_amenities");
        // A Bundle cannot hold a JSONObject, so the object travels as a string. A flight without
        // amenities stores "{}", which makes every line read No.
        args.putString(KEY_AMENITIES, amenities != null ? amenities.toString() : "{}");
        dialog.setArguments(args);
        dialog.show(fm, FlightExtrasDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        JSONObject amenities;
        try {
            // A null or unparsable string falls back to an empty object, so optBoolean gives false
            // and each amenity shows No.
            amenities = new JSONObject(getArguments().getString(KEY_AMENITIES));
        } catch (Exception e) {
            amenities = new JSONObject();
        }
        // For {"has_wifi":true} the text is the Wifi label plus ": Yes", then the three other
        // labels with ": No", one per line.
        String text = line(R.string.Wifi, amenities.optBoolean("has_wifi"))
                + line(R.string.Fresh_food, amenities.optBoolean("has_fresh_food"))
                + line(R.string.Power_outlet, amenities.optBoolean("has_power"))
                + line(R.string.Entertainment, amenities.optBoolean("has_entertainment"));
        // The trim removes the newline that line() leaves after the last entry.
        return new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle)
                .setTitle(R.string.On_board)
                .setMessage(text.trim())
                .setPositiveButton(R.string.OK, (dialog, which) -> dismiss())
                .create();
    }

    private String line(int labelRes, boolean available) {
        return getString(labelRes) + ": " + getString(available ? R.string.Yes : R.string.No) + "\n";
    }
}
