/*
 * Gives the app its own on/off switch type: each constructor only passes its arguments on to
 * SwitchCompat, so it looks and behaves as that class does.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The app's on/off switch; listeners are the {@link android.widget.CompoundButton} ones
 * (<code>SwitchButton.OnCheckedChangeListener</code>).
 */
public class SwitchButton extends SwitchCompat {

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
