/*
 * Forwards any click to SearchStreetFragment.clearSearch with the fragment given at construction.
 * The clicked view itself is not used.
 */
package com.velbevik.view.fragment.search;

import android.view.View;

/**
 * Empties the street search box.
 */
final class StreetSearchClearClickListener implements View.OnClickListener {

    private final SearchStreetFragment fragment;

    StreetSearchClearClickListener(SearchStreetFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        SearchStreetFragment.clearSearch(fragment);
    }
}
