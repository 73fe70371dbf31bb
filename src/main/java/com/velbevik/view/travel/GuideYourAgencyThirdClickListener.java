/*
 * Binds one GroupInfo and the activity when the listener is created, and on every click passes
 * both to GuideYourAgencyActivity.handleThirdClick. Each group therefore needs its own instance,
 * and the group reference is fixed for the listener's whole life.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.poi.GroupInfo;

final class GuideYourAgencyThirdClickListener implements View.OnClickListener {
    private final GuideYourAgencyActivity activity;
    private final GroupInfo group;
    public GuideYourAgencyThirdClickListener(GuideYourAgencyActivity activity, GroupInfo group) {
        super();

        this.activity = activity;
        this.group = group;
    }

    @Override
    public final void onClick(View view) {
        GuideYourAgencyActivity.handleThirdClick(this.activity, this.group);
    }
}
