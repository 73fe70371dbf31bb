/*
 * Handles a swipe-to-refresh gesture on the approval list: it jumps back to the first row, shows
 * the spinner, and asks the fragment to pass the refresh request on to its parent or activity.
 */
package com.velbevik.view.fragment.travel;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A refresh handler
 */
final class ApprovalRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    /// The fragment to refresh
    private final TravelApprovalFragment approvalFragment;

    public ApprovalRefreshListener(final TravelApprovalFragment approvalFragment) {
        this.approvalFragment = approvalFragment;
    }

    @Override
    public void onRefresh() {

        // Reads the fragment's package-private view fields directly, so they must be non-null,
        // which holds only between onViewCreated and onDestroy.
        this.approvalFragment.recyclerView.setSelection(0);
        this.approvalFragment.refreshLayout.setRefreshing(true);
        approvalFragment.requestRefresh();
    }
}
