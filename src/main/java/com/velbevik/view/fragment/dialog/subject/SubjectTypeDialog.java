/*
 * A class that cannot be instantiated, whose static show() stores the subject type in the
 * arguments and shows the nested SubjectListDialog. That fragment queries the subjects of that
 * type, lists their names, and on a tap opens the guide for the id at the same position. The
 * dialog is shown under the holder's class name, not under the nested class's name.
 */
package com.velbevik.view.fragment.dialog.subject;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.cursor.GuideLauncher;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.SubjectItem;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

/**
 * Lists the guide's subjects of one type (a "mtrip://subjects?type=" link); the picked subject
 * opens in the guide browser.
 */
public final class SubjectTypeDialog {

    /**
     * Argument key shared by show() and onCreateDialog, so both sides must use it.
     */
    private static final String KEY_TYPE = "subject_type";

    /**
     * Private, so the class serves only as a namespace for show() and the dialog.
     */
    private SubjectTypeDialog() {
    }

    public static void show(FragmentManager fragmentManager, String subjectType) {
        SubjectListDialog dialog = new SubjectListDialog();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_TYPE, subjectType);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, SubjectTypeDialog.class.getName());
    }

    /** The dialog itself; show(FragmentManager, String) of DialogFragment takes a tag. */
    public static final class SubjectListDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ArrayList<Integer> ids = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            Cursor cursor = null;
            try {
                // If the fragment was created without arguments, the exception that results here
                // is caught below, and the list stays empty.
                cursor = SubjectItem.querySubjectsByType(SharePostDao.getInstance(getContext()), getArguments().getString(KEY_TYPE));
                while (cursor != null && cursor.moveToNext()) {
                    ids.add(cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP")));
                    names.add(cursor.getString(cursor.getColumnIndex("ZSUBJECT_TRANSLATION")));
                }
            } catch (Exception e) {
                AppUtils.logError(e, false);
            } finally {
                AppUtils.closeCursor(cursor);
            }
            // No title is set. Items map to ids by position, and a tap passes that id with the
            // current activity to GuideLauncher.
            return new AlertDialog.Builder(requireContext(), R.style.MtripAlertDialogStyle)
                    .setItems(names.toArray(new String[0]), (dialog, which) -> GuideLauncher.openGuide(ids.get(which), getActivity()))
                    .setNegativeButton(R.string.Cancel, null)
                    .create();
        }
    }
}
