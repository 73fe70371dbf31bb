/*
 * When the search field gains focus, shows the cancel button and tells the approvals fragment that
 * a search is active.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Focus of the approvals search field: the cancel button shows while searching.
 */
final class SearchFocusListener implements View.OnFocusChangeListener {

    private final TravelApprovalFragment fragment;
    private final View cancelButton;

    SearchFocusListener(TravelApprovalFragment fragment, View cancelButton) {
        this.fragment = fragment;
        this.cancelButton = cancelButton;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // Losing focus changes nothing here.
        if (hasFocus) {
            cancelButton.setVisibility(View.VISIBLE);
            fragment.onSearchActiveChanged(true);
        }
    }
}
