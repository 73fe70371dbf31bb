package com.velbevik.view.travel;

import android.view.View;

/**
 * Passes every click to the trips screen's own click handler.
 */
final class GuideLoadVoyageFirstClickListener implements View.OnClickListener {
    private final GuideLoadVoyageActivity target;
    public GuideLoadVoyageFirstClickListener(GuideLoadVoyageActivity target) {
        super();

        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        this.target.onClick(view);
    }
}
