/*
 * A click passes the held activity to the static onShareClicked of PostCardJournalActivity,
 * ignoring which view was tapped.
 */
package com.velbevik.view.postcard;

import android.view.View;

/**
 * Shares the card by e-mail.
 */
final class ShareClickListener implements View.OnClickListener {
    private final PostCardJournalActivity owner;

    ShareClickListener(final PostCardJournalActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        PostCardJournalActivity.onShareClicked(owner);
    }
}
