/*
 * Passes a click on its view to the static sharePicture of the PictureViewerFragment it was built
 * with, whichever view was clicked.
 */
package com.velbevik.view.fragment.picture;

import android.view.View;

/**
 * Opens the share options for the picture shown.
 */
final class ShareClickListener implements View.OnClickListener {
    private final PictureViewerFragment fragment;

    ShareClickListener(final PictureViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View view) {
        PictureViewerFragment.sharePicture(fragment);
    }
}
