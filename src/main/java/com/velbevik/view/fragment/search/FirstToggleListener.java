package com.velbevik.view.fragment.search;

import com.velbevik.view.component.ToggleSwitchPair;

/**
 * Shows the POI page of the search when its toggle is tapped.
 */
final class FirstToggleListener implements ToggleSwitchPair.OnToggleClickListener {

    private final SearchFragment fragment;

    FirstToggleListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onToggleClick() {
        return fragment.selectPoiPage();
    }
}
