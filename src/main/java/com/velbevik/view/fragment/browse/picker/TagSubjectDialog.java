/*
 * Lists the tag translations of the subject, each row checked according to its stored selection. A
 * toggle writes ZISSELECTED to that ztag row at once. It also passes the tag id to a parent
 * implementing SubjectPickerDialog.Listener through onToggle. Done only closes the dialog and
 * sends no onSettingsChanged.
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
import com.velbevik.poi.TagQueries;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

/**
 * The tags of a tour subject, each one switched on or off. Every change is stored at once and
 * told to the parent fragment as a SubjectPickerDialog change.
 */
public final class TagSubjectDialog extends DialogFragment {

    public static void show(FragmentManager fm, int subjectId, boolean isPoi, int tagId) {
        TagSubjectDialog dialog = new TagSubjectDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("subjectId", subjectId);
        arguments.putBoolean("isPoi", isPoi);
        arguments.putInt("tagId", tagId);
        dialog.setArguments(arguments);
        dialog.show(fm, TagSubjectDialog.class.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Database db = SharePostDao.getInstance(getContext());
        // The three lists grow together, one entry per row, so index which in the click listener
        // picks the matching tag id and flag.
        final ArrayList<Integer> ids = new ArrayList<>();
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<Boolean> selected = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Columns: translated name, tag id, ZISSELECTED.
            cursor = TagQueries.queryTagTranslations(getArguments().getInt("subjectId"), db);
            while (cursor != null && cursor.moveToNext()) {
                names.add(cursor.getString(0));
                ids.add(cursor.getInt(1));
                // Only a stored 1 counts as checked; any other value leaves the tag unchecked.
                selected.add(cursor.getInt(2) == 1);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        boolean[] checked = new boolean[selected.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = selected.get(i);
        }
        return new AlertDialog.Builder(requireContext())
                .setMultiChoiceItems(names.toArray(new String[0]), checked, (dialog, which, isChecked) -> {
                    ContentValues values = new ContentValues();
                    values.put("ZISSELECTED", isChecked ? 1 : 0);
                    // The tag id fills the zidmtrip=? placeholder as a string argument.
                    db.update("ztag", "zidmtrip=?", values, new String[]{String.valueOf(ids.get(which))});
                    if (getParentFragment() instanceof SubjectPickerDialog.Listener) {
                        ((SubjectPickerDialog.Listener) getParentFragment()).onToggle(ids.get(which), isChecked);
                    }
                })
                .setPositiveButton(R.string.Done, null)
                .create();
    }
}
