package com.velbevik.view.fragment.travel;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

final class TripRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final TripListFragment fragment;

    public TripRefreshListener(TripListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        // This mirrors onDismissed, and also hides the empty view so the "no trips" text is not
        // shown over the spinner.
        fragment.tripRecyclerView.hideEmptyView();
        fragment.refreshLayout.setRefreshing(true);
        fragment.notifyParentListener();
    }
}
