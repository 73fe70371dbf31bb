/*
 * Turns a swipe-to-refresh gesture into a call to the static GuideIAMtripActivity.refreshGuides,
 * passing the activity stored at construction. The listener holds no other state.
 */
package com.velbevik.view;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Swipe refresh forwards to refreshGuides on the activity.
 */
final class GuideIAMtripRefreshListener implements SwipeRefreshLayout.OnRefreshListener
{
    private final GuideIAMtripActivity activity;

    public GuideIAMtripRefreshListener(GuideIAMtripActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onRefresh()
    {
        GuideIAMtripActivity.refreshGuides(activity);
    }
}
