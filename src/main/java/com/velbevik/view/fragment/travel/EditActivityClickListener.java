package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.view.fragment.travel.activityedit.AddTravelItemDialog;

/**
 * Opens the activity form in edit mode through the detail dialog's child manager, with the
 * activity type and the detail dialog's "mess" JSON (voyage_id and "activities").
 */
final class EditActivityClickListener implements View.OnClickListener {

    private final ActivityDetailDialog dialog;
    private final String activityType;
    private final String data;

    EditActivityClickListener(ActivityDetailDialog dialog, String activityType, String data) {
        this.dialog = dialog;
        this.activityType = activityType;
        this.data = data;
    }

    @Override
    public void onClick(View view) {
        AddTravelItemDialog.show(dialog.getChildFragmentManager(), true, activityType, data);
    }
}
