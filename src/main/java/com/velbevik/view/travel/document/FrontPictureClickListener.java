/*
 * Click handler for the front picture of a DoublePhotosFragment: it opens AlbumDialog on the
 * fragment's child fragment manager with the fragment's blobData argument, passing true.
 */
package com.velbevik.view.travel.document;

import android.view.View;

import com.velbevik.view.fragment.document.album.AlbumDialog;

final class FrontPictureClickListener implements View.OnClickListener {
    private final GuideVoyageDocumentsActivity.DoublePhotosFragment fragment;

    public FrontPictureClickListener(GuideVoyageDocumentsActivity.DoublePhotosFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        AlbumDialog.show(fragment.getChildFragmentManager(),
                fragment.getArguments().getString("blobData"), true);
    }
}
