/*
 * Keeps a LinearLayout's background a rounded rectangle: init makes one GradientDrawable the
 * background, and setBackgroundColor recolours that drawable instead of swapping in a plain
 * colour.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout whose background colour fills a rectangle with rounded corners.
 */
public class RoundedBkgLinearLayout extends LinearLayout {

    private final GradientDrawable background = new GradientDrawable();

    public RoundedBkgLinearLayout(Context context) {
        super(context);
        init();
    }

    public RoundedBkgLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Six dp in pixels: at density 2 the radius is 12 px.
        background.setCornerRadius(6 * getResources().getDisplayMetrics().density);
        // Colour 0 is fully transparent until a colour is set.
        background.setColor(0);
        setBackground(background);
    }

    @Override
    public void setBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
    }
}
