package com.velbevik.view.map;

import android.view.View;

/**
 * Click handler for map action views. The clicked view itself is not inspected.
 */
final class ActionClickListener implements View.OnClickListener {

    private final AbstractMapFragment fragment;
    
    /**
     * Default public constructor
     * @param fragment - owner of the clicked view
     */
    public ActionClickListener(final AbstractMapFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onClick(final View clickedView) {
        fragment.onActionClicked();
    }
}
