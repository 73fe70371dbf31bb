/*
 * Sends each click to the static GuideVoyageActivity.handleFifthClick, passing the activity given
 * at construction. The clicked view is not used, so every attached view behaves the same.
 */
package com.velbevik.view.travel;

import android.view.View;

final class GuideVoyageFifthClickListener implements View.OnClickListener {
    private final GuideVoyageActivity activity;
    public GuideVoyageFifthClickListener(GuideVoyageActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GuideVoyageActivity.handleFifthClick(this.activity);
    }
}
