/*
 * Connects a click to the static GuideAdsActivity.closeAd by passing it the activity stored at
 * construction. The clicked view itself plays no part.
 */
package com.velbevik.view;

import android.view.View;

/**
 * Click forwards to closeAd on the activity.
 */
final class GuideAdsFirstClickListener implements View.OnClickListener
{
    private final GuideAdsActivity activity;

    public GuideAdsFirstClickListener(GuideAdsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v)
    {
        GuideAdsActivity.closeAd(activity);
    }
}
