/*
 * Binds one GroupInfo and the activity when the listener is created, and on every click passes
 * both to GuideYourAgencyActivity.handleAgencyClick. Each row or group therefore needs its own
 * instance, and the group reference is fixed for the listener's whole life.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.poi.GroupInfo;

final class GuideYourAgencyAgencyClickListener implements View.OnClickListener {
    private final GuideYourAgencyActivity activity;
    private final GroupInfo group;
    public GuideYourAgencyAgencyClickListener(GuideYourAgencyActivity activity, GroupInfo group) {
        super();

        this.activity = activity;
        this.group = group;
    }

    @Override
    public final void onClick(View view) {
        GuideYourAgencyActivity.handleAgencyClick(this.activity, this.group);
    }
}
