/*
 * Turns a row click into a call to the static openItem of GeneralInfoActivity with the row's
 * position; the parent, view and row id are not passed on.
 */
package com.velbevik.view.settings;

import android.view.View;
import android.widget.AdapterView;

/**
 * Row clicks forward to openItem on the activity.
 */
final class ItemClickListener implements AdapterView.OnItemClickListener {
    private final GeneralInfoActivity activity;

    ItemClickListener(GeneralInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GeneralInfoActivity.openItem(activity, position);
    }
}
