package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Clean button of the approvals search field: empties the search.
 */
final class CleanSearchListener implements View.OnClickListener {

    private final TravelApprovalFragment fragment;

    CleanSearchListener(TravelApprovalFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.searchEditText.setText("");
    }
}
