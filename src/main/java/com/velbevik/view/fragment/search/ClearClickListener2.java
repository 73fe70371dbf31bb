package com.velbevik.view.fragment.search;

import android.view.View;

/**
 * Empties the street search box.
 */
final class ClearClickListener2 implements View.OnClickListener {

    private final SearchStreetFragment fragment;

    ClearClickListener2(SearchStreetFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        SearchStreetFragment.clearSearch(fragment);
    }
}
