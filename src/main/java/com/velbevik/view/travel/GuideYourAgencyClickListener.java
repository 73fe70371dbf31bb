/*
 * Sends each click to the static GuideYourAgencyActivity.handleClick, passing the activity given
 * at construction. The clicked view is not used, so every attached view behaves the same.
 */
package com.velbevik.view.travel;

import android.view.View;

final class GuideYourAgencyClickListener implements View.OnClickListener {
    private final GuideYourAgencyActivity activity;
    public GuideYourAgencyClickListener(GuideYourAgencyActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GuideYourAgencyActivity.handleClick(this.activity);
    }
}
