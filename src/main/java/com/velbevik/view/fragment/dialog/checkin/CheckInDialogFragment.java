/*
 * Builds a pick list from a subject query and keeps two parallel lists: the names shown as items
 * and the ids read back by item position. A tap looks up the listener at that moment by walking up
 * the parent fragments and then the activity, and passes it the id of the picked subject.
 */
package com.velbevik.view.fragment.dialog.checkin;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.database.MapDao;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

/**
 * Lists the guide's subjects that have places to check in at. The picked subject goes to the
 * first {@link CheckInListener} among the parent fragments, else the activity.
 */
public class CheckInDialogFragment extends DialogFragment {

    public interface CheckInListener {
        void openCheckIn(int id);
    }

    public static void show(FragmentManager fragmentManager) {
        new CheckInDialogFragment().show(fragmentManager, CheckInDialogFragment.class.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // ids and names are filled together, one pair per cursor row, so the tapped index `which`
        // points to the same row in both lists.
        final ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = MapDao.querySubjectsOnMap(SharePostDao.getInstance(getContext()));
            // A null cursor leaves both lists empty, which gives a dialog with no items and only
            // Cancel.
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP")));
                names.add(cursor.getString(cursor.getColumnIndex("ZSUBJECT_TRANSLATION")));
            }
        } catch (Exception e) {
            // Rows read before a failure stay in the lists, and the dialog is still built from
            // them.
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return new AlertDialog.Builder(requireContext(), R.style.MtripAlertDialogStyle)
                .setTitle(R.string.Check_In)
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    CheckInListener listener = findListener();
                    if (listener != null) {
                        listener.openCheckIn(ids.get(which));
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }

    private CheckInListener findListener() {
        // Checks every ancestor fragment, not only the direct parent; the nearest one that
        // implements the listener is used.
        for (Fragment parent = getParentFragment(); parent != null; parent = parent.getParentFragment()) {
            if (parent instanceof CheckInListener) {
                return (CheckInListener) parent;
            }
        }
        // Returns null when nothing implements the listener, and the tap then does nothing.
        return getActivity() instanceof CheckInListener ? (CheckInListener) getActivity() : null;
    }
}
