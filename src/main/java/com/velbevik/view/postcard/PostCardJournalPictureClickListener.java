package com.velbevik.view.postcard;

import android.view.View;

/**
 * A tap on the card's picture offers the picture sources.
 */
final class PostCardJournalPictureClickListener implements View.OnClickListener {
    private final PostCardJournalActivity owner;

    PostCardJournalPictureClickListener(final PostCardJournalActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        PostCardJournalActivity.onPictureClicked(owner);
    }
}
