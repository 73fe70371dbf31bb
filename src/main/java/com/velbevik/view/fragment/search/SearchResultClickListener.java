/*
 * Forwards a tap on a street result row to SearchStreetFragment.onResultClick, passing the owning
 * fragment and the tapped row view. The position and id are not used.
 */
package com.velbevik.view.fragment.search;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tapped street is the result of the search.
 */
final class SearchResultClickListener implements AdapterView.OnItemClickListener {

    private final SearchStreetFragment fragment;

    SearchResultClickListener(SearchStreetFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SearchStreetFragment.onResultClick(fragment, view);
    }
}
