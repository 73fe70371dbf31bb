/*
 * Forwards a click to BackButtonFragment.goBack for the fragment it was built with; the clicked
 * view is ignored.
 */
package com.velbevik.view.fragment.button;

import android.view.View;

/**
 * The back button fragment's click goes back.
 */
final class BackButtonClickListener implements View.OnClickListener {
    private final BackButtonFragment fragment;

    BackButtonClickListener(final BackButtonFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        BackButtonFragment.goBack(fragment);
    }
}
