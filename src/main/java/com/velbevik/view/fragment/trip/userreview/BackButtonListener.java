package com.velbevik.view.fragment.trip.userreview;

import android.view.View;

/**
 * Back button of the review list: closes the dialog holding it, or goes back.
 */
final class BackButtonListener implements View.OnClickListener {

    private final UserReviewListFragment fragment;

    BackButtonListener(UserReviewListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.dismissOrFinish();
    }
}
