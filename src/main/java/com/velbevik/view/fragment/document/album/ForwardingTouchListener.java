/*
 * Routes each touch on the picture view into the fragment's GestureDetector and returns the
 * detector's result. The fragment's down, single-tap and fling handlers therefore see whole
 * gestures.
 */
package com.velbevik.view.fragment.document.album;

import android.view.MotionEvent;
import android.view.View;

/**
 * Delegates the touch events to the fragement
 */
final class ForwardingTouchListener implements View.OnTouchListener {
    private final PictureFullScreenFragment target;

    public ForwardingTouchListener(final PictureFullScreenFragment target) {
        this.target = target;
    }

    @Override
    public final boolean onTouch (View view, MotionEvent motionEvent){
        return target.gestureDetector.onTouchEvent(motionEvent);
    }
}
