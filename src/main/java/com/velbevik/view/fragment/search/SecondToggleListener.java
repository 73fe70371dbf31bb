package com.velbevik.view.fragment.search;

import com.velbevik.view.component.ToggleSwitchPair;

/**
 * Shows the street page of the search when its toggle is tapped.
 */
final class SecondToggleListener implements ToggleSwitchPair.OnToggleClickListener {

    private final SearchFragment fragment;

    SecondToggleListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onToggleClick() {
        return fragment.selectStreetPage();
    }
}
