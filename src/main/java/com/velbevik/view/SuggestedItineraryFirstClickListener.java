/*
 * Each click calls the static SuggestedItineraryActivity.refreshIfIdle with the activity captured
 * at construction. The clicked view is not read.
 */
package com.velbevik.view;

import android.view.View;

/**
 * Click forwards to refreshIfIdle on the activity.
 */
final class SuggestedItineraryFirstClickListener implements View.OnClickListener
{
    private final SuggestedItineraryActivity activity;

    public SuggestedItineraryFirstClickListener(SuggestedItineraryActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view)
    {
        SuggestedItineraryActivity.refreshIfIdle(activity);
    }
}
