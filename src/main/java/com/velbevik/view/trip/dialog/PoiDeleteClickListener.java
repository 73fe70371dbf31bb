/*
 * Delete-row action for the POI dialog. It asks MessageDialog to show a delete confirmation that
 * carries the visit id as text, then dismisses the POI dialog. It reaches the fragment through the
 * PoiLoadTask that attached it.
 */
package com.velbevik.view.trip.dialog;

import android.view.View;

import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.MessageDialog;

final class PoiDeleteClickListener implements View.OnClickListener {

    private final PoiLoadTask task;

    public PoiDeleteClickListener(PoiLoadTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View view) {
        PoiDialogFragment fragment = task.fragment;
        MessageDialog.showDeleteConfirm(fragment.getFragmentManager(), fragment.getString(R.string.OK), fragment.getString(R.string.NO), fragment.getString(R.string.Do_you_want_to_delete_this_visit_from_your_trip__), fragment.visitId + "");
        fragment.dismiss();
    }
}
