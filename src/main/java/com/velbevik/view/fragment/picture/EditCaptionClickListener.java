/*
 * On click, opens CaptionEditDialog in the fragment's child fragment manager for the picture
 * currently shown, passing whether the fragment is the journal variant.
 */
package com.velbevik.view.fragment.picture;

import android.view.View;

final class EditCaptionClickListener implements View.OnClickListener {
    private final PictureViewerFragment fragment;

    public EditCaptionClickListener(PictureViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        CaptionEditDialog.show(this.fragment.getChildFragmentManager(), this.fragment.pictureAdapter.getCurrentFileName(), PictureViewerFragment.isJournalMode(this.fragment));
    }
}
