/*
 * Forwards each click to onLoginRequested on the GuideLoadVoyageActivity captured at construction.
 * The clicked view is not used, so the same call happens whichever view was tapped.
 */
package com.velbevik.view.travel;

import android.view.View;

final class GuideLoadVoyageRetryClickListener implements View.OnClickListener {
    private final GuideLoadVoyageActivity activity;

    public GuideLoadVoyageRetryClickListener(GuideLoadVoyageActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onLoginRequested();
    }
}
