/*
 * Resets the approvals search on a click. It empties the search text, drops focus, hides its own
 * cancel button and reports the search as inactive through onSearchActiveChanged(false), in that
 * order.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Cancel button of the approvals search: empties and leaves the search.
 */
final class CancelSearchListener implements View.OnClickListener {

    private final TravelApprovalFragment fragment;
    private final View cancelButton;

    CancelSearchListener(TravelApprovalFragment fragment, View cancelButton) {
        this.fragment = fragment;
        this.cancelButton = cancelButton;
    }

    @Override
    public final void onClick(View v) {
        fragment.searchEditText.setText("");
        fragment.clearSearchFocus();
        cancelButton.setVisibility(View.GONE);
        fragment.onSearchActiveChanged(false);
    }
}
