/*
 * Shows a picture that zooms with pinch and double tap through ImageViewTouch; both constructors
 * end in the two-argument one, which sets the display type.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Full-screen picture that zooms with pinch and double tap.
 */
public class ZoomableImageView extends ImageViewTouch {

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDisplayType(DisplayType.FIT_TO_SCREEN);
    }
}
