/*
 * Sends each click to the static GuideVoyageActivity.handleFirstClick, passing the stored
 * activity. The clicked view is ignored, so any view using this listener triggers the same call.
 */
package com.velbevik.view.travel;

import android.view.View;

final class GuideVoyageClickListener implements View.OnClickListener {
    private final GuideVoyageActivity activity;
    public GuideVoyageClickListener(GuideVoyageActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GuideVoyageActivity.handleFirstClick(this.activity);
    }
}
