/*
 * Sends each click to the static GuideVoyageActivity.handleFourthClick, passing the activity given
 * at construction. The clicked view is not used, so every attached view behaves the same.
 */
package com.velbevik.view.travel;

import android.view.View;

final class GuideVoyageFourthClickListener implements View.OnClickListener {
    private final GuideVoyageActivity activity;
    public GuideVoyageFourthClickListener(GuideVoyageActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GuideVoyageActivity.handleFourthClick(this.activity);
    }
}
