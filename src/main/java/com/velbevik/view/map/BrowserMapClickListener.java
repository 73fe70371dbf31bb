package com.velbevik.view.map;

import android.view.View;

/**
 * Sends every click to the owning browser activity's action button handler.
 */
final class BrowserMapClickListener implements View.OnClickListener {

    private final BaseGuideBrowserMapActivity activity;
    
    /**
     * Default public constructor
     * @param activity - guide browser activity with a map
     */
    public BrowserMapClickListener(final BaseGuideBrowserMapActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View clickedView) {
        activity.onActionButtonClick();
    }
}
