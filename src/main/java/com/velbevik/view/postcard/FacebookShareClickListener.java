/*
 * A click passes the activity held since construction to the static onFacebookShareClicked of
 * PostCardJournalActivity; the clicked view is not passed on.
 */
package com.velbevik.view.postcard;

import android.view.View;

/**
 * Shares the card on Facebook.
 */
final class FacebookShareClickListener implements View.OnClickListener {
    private final PostCardJournalActivity owner;

    FacebookShareClickListener(final PostCardJournalActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        PostCardJournalActivity.onFacebookShareClicked(owner);
    }
}
