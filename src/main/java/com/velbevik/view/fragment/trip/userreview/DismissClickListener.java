package com.velbevik.view.fragment.trip.userreview;

import android.view.View;

/**
 * Back button of the review form: closes it without rating.
 */
final class DismissClickListener implements View.OnClickListener {

    private final RateReviewDialogFragment dialog;

    DismissClickListener(RateReviewDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
