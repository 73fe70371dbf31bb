package com.velbevik.view.postcard;

import android.view.View;

/**
 * A tap on the card's picture offers the picture sources.
 */
final class PictureClickListener implements View.OnClickListener {
    private final PostCardFragment owner;

    PictureClickListener(final PostCardFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        PostCardFragment.showPictureSourceDialog(owner);
    }
}
