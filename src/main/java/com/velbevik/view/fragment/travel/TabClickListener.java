package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Tab of the trips pager: selects its page, whose index is the view's tag.
 */
final class TabClickListener implements View.OnClickListener {

    private final LoadTravelFragment fragment;

    TabClickListener(LoadTravelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.onTabClicked(v);
    }
}
