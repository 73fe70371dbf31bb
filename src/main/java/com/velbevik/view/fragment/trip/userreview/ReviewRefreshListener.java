/*
 * Forwards a pull-to-refresh gesture on the review list to UserReviewListFragment.syncReviews,
 * which sends the sync action using that fragment's context.
 */
package com.velbevik.view.fragment.trip.userreview;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

final class ReviewRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    private final UserReviewListFragment fragment;

    public ReviewRefreshListener(UserReviewListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        UserReviewListFragment.syncReviews(fragment);
    }
}
