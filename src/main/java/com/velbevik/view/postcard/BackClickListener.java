/*
 * A click hands the fragment given at construction to the static navigateBack of PostCardFragment;
 * the clicked view is not used.
 */
package com.velbevik.view.postcard;

import android.view.View;

/**
 * Back on the postcard screen.
 */
final class BackClickListener implements View.OnClickListener {
    private final PostCardFragment owner;

    BackClickListener(final PostCardFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        PostCardFragment.navigateBack(owner);
    }
}
