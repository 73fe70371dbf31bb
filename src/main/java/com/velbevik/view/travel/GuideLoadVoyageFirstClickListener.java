package com.velbevik.view.travel;

import android.view.View;

/**
 * Passes every click to Callbacks.handleFirstClick with the stored target; the clicked view is
 * unused.
 */
final class GuideLoadVoyageFirstClickListener implements View.OnClickListener {
    private final GuideLoadVoyageActivity.Callbacks target;
    public GuideLoadVoyageFirstClickListener(GuideLoadVoyageActivity.Callbacks target) {
        super();

        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        GuideLoadVoyageActivity.Callbacks.handleFirstClick(this.target);
    }
}
