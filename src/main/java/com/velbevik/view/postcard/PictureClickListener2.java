package com.velbevik.view.postcard;

import android.view.View;

/**
 * A tap on the card's picture offers the picture sources.
 */
final class PictureClickListener2 implements View.OnClickListener {
    private final PostCardJournalActivity owner;

    PictureClickListener2(final PostCardJournalActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        PostCardJournalActivity.onPictureClicked(owner);
    }
}
