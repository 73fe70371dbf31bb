/*
 * Passes a click on its view to the static confirmDelete of the PictureViewerFragment it was built
 * with, whichever view was clicked.
 */
package com.velbevik.view.fragment.picture;

import android.view.View;

/**
 * Asks before deleting the picture shown.
 */
final class DeleteClickListener implements View.OnClickListener {
    private final PictureViewerFragment fragment;

    DeleteClickListener(final PictureViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View view) {
        PictureViewerFragment.confirmDelete(fragment);
    }
}
