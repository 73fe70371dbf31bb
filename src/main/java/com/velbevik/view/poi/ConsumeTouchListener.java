/*
 * Stateless touch listener, shared through INSTANCE, whose true return marks each event as
 * handled, so the view's own touch handling never runs.
 */
package com.velbevik.view.poi;

import android.view.MotionEvent;
import android.view.View;

final class ConsumeTouchListener implements View.OnTouchListener
{
    public static final ConsumeTouchListener INSTANCE = new ConsumeTouchListener();

    public ConsumeTouchListener()
    {
    }

    // Consumes every touch event it receives.

    @Override
    public final boolean onTouch(View v, MotionEvent event)
    {
        return true;
    }
}
