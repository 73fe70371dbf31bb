/*
 * Called when the user pulls down a SwipeRefreshLayout. It passes the activity given at
 * construction to GuideVoyageActivity.refreshData and does not touch the refresh indicator itself.
 */
package com.velbevik.view.travel;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

final class GuideVoyageRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final GuideVoyageActivity activity;
    public GuideVoyageRefreshListener(GuideVoyageActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        GuideVoyageActivity.refreshData(this.activity);
    }
}
