/*
 * Starts photo capture through AppNavigator.takePhoto when clicked, casting the fragment's host
 * activity to BaseMtripActivity, so the viewer must be hosted by one.
 */
package com.velbevik.view.fragment.picture;

import android.view.View;

import com.velbevik.AppNavigator;
import com.velbevik.view.BaseMtripActivity;

final class TakePictureClickListener implements View.OnClickListener {
    private final PictureViewerFragment fragment;

    public TakePictureClickListener(PictureViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        AppNavigator.takePhoto((BaseMtripActivity) this.fragment.getActivity());
    }
}
