/*
 * Sends a tap to the activity's back handling, unless the fragment's activity is already gone.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Leaves the check-in list as the back key does.
 */
final class BackClickListener implements View.OnClickListener {

    private final GuideBrowserFragment fragment;

    BackClickListener(GuideBrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (!fragment.isActivityGone()) {
            fragment.getActivity().onBackPressed();
        }
    }
}
