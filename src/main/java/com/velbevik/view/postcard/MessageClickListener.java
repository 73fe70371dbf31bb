/*
 * Clicks call the static onMessageClicked of PostCardJournalActivity with the activity given at
 * construction, whichever view was clicked.
 */
package com.velbevik.view.postcard;

import android.view.View;

/**
 * Opens the message editor for the card.
 */
final class MessageClickListener implements View.OnClickListener {
    private final PostCardJournalActivity owner;

    MessageClickListener(final PostCardJournalActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        PostCardJournalActivity.onMessageClicked(owner);
    }
}
