/*
 * Click listener that calls openItineraryIfOnline on the SuggestedItineraryActivity passed in at
 * construction. The clicked view is not read.
 */
package com.velbevik.view;

import android.view.View;

final class SuggestedItineraryRefreshClickListener implements View.OnClickListener
{
    private final SuggestedItineraryActivity activity;

    public SuggestedItineraryRefreshClickListener(SuggestedItineraryActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v)
    {
        activity.openItineraryIfOnline();
    }
}
