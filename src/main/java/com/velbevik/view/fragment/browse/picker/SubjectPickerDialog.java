/*
 * Lists the categories that have at least one active, non-hidden POI of the subject, optionally
 * limited to one municipality. Each row is checked according to its stored selection. A toggle
 * writes ZISSELECTED for that category at once and reports the id through onToggle. Done reports
 * onSettingsChanged. The query reads its inputs from the arguments set in show.
 */
package com.velbevik.view.fragment.browse.picker;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

/**
 * The categories of the subject shown in the browse list, each one switched on or off. Every
 * change is stored at once and told to the parent fragment.
 */
public final class SubjectPickerDialog extends DialogFragment {

    /**
     * The screen whose list the categories filter.
     */
    public interface Listener {

        void onToggle(int categoryId, boolean isChecked);

        void onSettingsChanged();
    }

    /**
     * DISTINCT drops the repeats produced by joining one category to many POIs. A null zisselected
     * counts as selected, and a null zhidden counts as not hidden. An empty municipality makes the
     * first OR branch true and turns the municipality filter off, which is why that value is bound
     * twice. Names sort without regard to case.
     */
    private static final String CATEGORIES = "SELECT DISTINCT zcategory.zidmtrip, zcategory.zname, ifnull(zcategory.zisselected, 1)"
            + " FROM zcategory JOIN zpoi ON zpoi.zcategory=zcategory.zidmtrip"
            + " WHERE zpoi.zsubject=? AND zpoi.zisactive=1 AND ifnull(zpoi.zhidden,0)!=1"
            + " AND (?='' OR zpoi.zmunicipality=?) ORDER BY zcategory.zname COLLATE NOCASE";

    /**
     * The near-accommodation and on-my-way lists show every category of the subject, whatever
     * the municipality.
     */
    public static void show(FragmentManager fm, int subjectId, String municipality, boolean nearAccommodation, boolean onMyWay) {
        SubjectPickerDialog dialog = new SubjectPickerDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("subjectId", subjectId);
        // The empty string means no municipality filter. A null municipality becomes "" as well,
        // so the query never binds null. For example, nearAccommodation true with any municipality
        // still stores "".
        arguments.putString("municipality", nearAccommodation || onMyWay || municipality == null ? "" : municipality);
        dialog.setArguments(arguments);
        dialog.show(fm, SubjectPickerDialog.class.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Database db = SharePostDao.getInstance(getContext());
        final ArrayList<Integer> ids = new ArrayList<>();
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<Boolean> selected = new ArrayList<>();
        String municipality = getArguments().getString("municipality", "");
        Cursor cursor = null;
        try {
            // The bind order follows the three placeholders: the subject id, then the municipality
            // for the ?='' test and again for the equality.
            cursor = db.rawQuery(CATEGORIES, new String[]{String.valueOf(getArguments().getInt("subjectId")), municipality, municipality});
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
                names.add(cursor.getString(1));
                // Only a stored 1 counts as checked; because ifnull maps null to 1, a category
                // never set starts checked.
                selected.add(cursor.getInt(2) == 1);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        // AlertDialog takes a primitive boolean array that runs parallel to the names, so the list
        // is copied index by index.
        boolean[] checked = new boolean[selected.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = selected.get(i);
        }
        return new AlertDialog.Builder(requireContext())
                .setMultiChoiceItems(names.toArray(new String[0]), checked, (dialog, which, isChecked) -> {
                    ContentValues values = new ContentValues();
                    values.put("ZISSELECTED", isChecked ? 1 : 0);
                    // The row is written on every toggle, not on Done, so closing the dialog
                    // without Done still keeps the change.
                    db.update("zcategory", "zidmtrip=?", values, new String[]{String.valueOf(ids.get(which))});
                    if (getParentFragment() instanceof Listener) {
                        ((Listener) getParentFragment()).onToggle(ids.get(which), isChecked);
                    }
                })
                .setPositiveButton(R.string.Done, (dialog, which) -> {
                    if (getParentFragment() instanceof Listener) {
                        ((Listener) getParentFragment()).onSettingsChanged();
                    }
                })
                .create();
    }
}
