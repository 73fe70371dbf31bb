/*
 * Shrinks the app's switch to three quarters of its size: every constructor runs init after the
 * parent's constructor, and init sets both scale factors.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A {@link SwitchButton} drawn at three quarters of its size, for list rows.
 */
public class SwitchButtonSmall extends SwitchButton {

    private static final float SCALE = 0.75f;

    public SwitchButtonSmall(Context context) {
        super(context);
        init();
    }

    public SwitchButtonSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwitchButtonSmall(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Scaling changes only how the switch is drawn, around its pivot (its centre by default);
        // layout still measures and places the full-size switch.
        setScaleX(SCALE);
        setScaleY(SCALE);
    }
}
