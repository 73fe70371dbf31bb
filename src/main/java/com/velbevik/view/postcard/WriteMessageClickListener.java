/*
 * Clicks call the static openWriteMessage of PostCardFragment with the fragment given at
 * construction; the clicked view is not forwarded.
 */
package com.velbevik.view.postcard;

import android.view.View;

/**
 * Opens the message editor for the card.
 */
final class WriteMessageClickListener implements View.OnClickListener {
    private final PostCardFragment owner;

    WriteMessageClickListener(final PostCardFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        PostCardFragment.openWriteMessage(owner);
    }
}
