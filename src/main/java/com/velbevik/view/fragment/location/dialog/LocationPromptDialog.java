/*
 * Builds a pick list of subjects near the last known position and opens the chosen one as a guide.
 * onCreateDialog runs the nearby query once and copies each row's id and display name into two
 * parallel lists. The tapped item's index then selects the id to open. Without a location, or when
 * the query throws, the lists stay empty and the dialog shows only Cancel.
 */
package com.velbevik.view.fragment.location.dialog;

import android.app.Dialog;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.cursor.GuideLauncher;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.SubjectItem;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

/**
 * Shown once the user's position is known to lie in the destination: the subjects that have
 * points of interest around that position. The picked subject opens in the guide browser.
 */
public class LocationPromptDialog extends DialogFragment {

    public static void show(FragmentManager fragmentManager) {
        new LocationPromptDialog().show(fragmentManager, LocationPromptDialog.class.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in step with names: entry i of each comes from the same cursor row, so the click
        // index "which" maps straight to its id.
        final ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        Location location = LocationProvider.getInstance().getLastLocation();
        Cursor cursor = null;
        try {
            if (location != null) {
                cursor = SubjectItem.queryNearbySubjects(SharePostDao.getInstance(getContext()), getContext(),
                        new org.mapsforge.core.GeoPoint(location.getLatitude(), location.getLongitude()), -1);
            }
            // The null check also covers the no-location case, where no query runs and the loop is
            // skipped.
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP")));
                names.add(cursor.getString(cursor.getColumnIndex("ZSUBJECT_TRANSLATION")));
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            // Runs after an exception too, so the cursor is closed on every path.
            AppUtils.closeCursor(cursor);
        }
        return new AlertDialog.Builder(requireContext(), R.style.MtripAlertDialogStyle)
                .setItems(names.toArray(new String[0]), (dialog, which) -> GuideLauncher.openGuide(ids.get(which), getActivity()))
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
