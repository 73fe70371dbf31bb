/*
 * Unlike the fragment's back listener, a click calls the instance method onBackNavigate on the
 * held activity rather than a static helper.
 */
package com.velbevik.view.postcard;

import android.view.View;

/**
 * Back on the journal postcard screen.
 */
final class PostCardJournalBackClickListener implements View.OnClickListener {
    private final PostCardJournalActivity owner;

    PostCardJournalBackClickListener(final PostCardJournalActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        owner.onBackNavigate();
    }
}
