/*
 * Turns a click on the attached view into GuideActivity's onBackNavigate.
 */
package com.velbevik.view.guide;

import android.view.View;

final class GuideShareClickListener implements View.OnClickListener {

    private final GuideActivity activity;

    public GuideShareClickListener(GuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackNavigate();
    }
}
