/*
 * Keeps only the activity reference given at construction and passes it to a static
 * SuggestedItineraryActivity method on every pull-to-refresh gesture. No refresh state is tracked
 * here.
 */
package com.velbevik.view;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Swipe refresh forwards to refreshIfOnline on the activity.
 */
final class SuggestedItinerarySwipeListener implements SwipeRefreshLayout.OnRefreshListener
{
    private final SuggestedItineraryActivity activity;

    public SuggestedItinerarySwipeListener(SuggestedItineraryActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onRefresh()
    {
        SuggestedItineraryActivity.refreshIfOnline(activity);
    }
}
