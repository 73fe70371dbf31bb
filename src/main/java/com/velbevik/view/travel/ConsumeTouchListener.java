/*
 * Returns true from every touch callback, so each event is consumed and never reaches the touched
 * view's own touch handling; one shared INSTANCE serves all callers.
 */
package com.velbevik.view.travel;

import android.view.MotionEvent;
import android.view.View;

public final class ConsumeTouchListener implements View.OnTouchListener {
    public static final ConsumeTouchListener INSTANCE = new ConsumeTouchListener();

    public ConsumeTouchListener() {
        super();
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return true;
    }
}
