/*
 * Shows the same sort dialog, but lists the rows for a subject type string instead of a numeric
 * subject id. showSubjectType passes the type as an argument, onCreate reads it after the parent's
 * onCreate, and the overridden createCursor hands it to the type query that the inherited loader
 * runs.
 */
package com.velbevik.view.fragment.subject;

import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velbevik.database.SharePostDao;
import com.velbevik.poi.SubjectItem;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class SubjectTypeFragment extends SubjectListFragment {
    private String subjectType;

    public static void showSubjectType(FragmentManager fm, String subjectType) {
        BaseDialogFragment.dismissDialog(fm, SubjectTypeFragment.class.toString());
        SubjectTypeFragment chooseDialog = new SubjectTypeFragment();

        final Bundle bundle = new Bundle();
        bundle.putString("subject_type", subjectType);
        chooseDialog.setArguments(bundle);
        chooseDialog.show(fm, SubjectTypeFragment.class.toString());
    }


    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate; the parent finds no int subject key here, so its subjectId
        // stays 0, which the overridden query does not use.
        subjectType = getArguments().getString("subject_type");
    }
    @Override
    public void onDestroy () {
        super.onDestroy();
        subjectType = null;
    }

    @Override
    protected final Cursor createCursor() {
        return com.velbevik.poi.SubjectItem.querySortKeysByType(SharePostDao.getInstance(getContext()), subjectType);
    }
}
