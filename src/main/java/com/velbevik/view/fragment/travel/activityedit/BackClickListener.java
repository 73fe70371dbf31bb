package com.velbevik.view.fragment.travel.activityedit;

import android.view.View;

/**
 * Back button of the {@link AddTravelItemDialog}: closes it without saving.
 */
final class BackClickListener implements View.OnClickListener {

    private final AddTravelItemDialog dialog;

    BackClickListener(AddTravelItemDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
