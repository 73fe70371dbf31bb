/*
 * Forwards every touch on the photo view to the fragment's GestureDetector and returns its answer,
 * so taps and flings reach the fragment's gesture callbacks.
 */
package com.velbevik.view.fragment.picture;

import android.view.MotionEvent;
import android.view.View;

final class PictureTouchListener implements View.OnTouchListener {
    private final PictureViewerFragment fragment;

    public PictureTouchListener(PictureViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return (fragment.gestureDetector.onTouchEvent(event));
    }
}
