/*
 * Passes the activity given at construction to the static GuideAdsActivity.openAdLink on each
 * click. The clicked view is not read.
 */
package com.velbevik.view;

import android.view.View;

/**
 * Click forwards to openAdLink on the activity.
 */
final class GuideAdsSecondClickListener implements View.OnClickListener
{
    private final GuideAdsActivity activity;

    public GuideAdsSecondClickListener(GuideAdsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v)
    {
        GuideAdsActivity.openAdLink(activity);
    }
}
