/*
 * Each of the three constructors calls init after the superclass, so every way of creating the
 * view, from code or from a layout, ends with the icon typeface set.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.velbevik.tools.FontUtils;

/**
 * Text drawn in the app's icon font, so each character is a pictogram.
 */
public class IconTextView extends AppCompatTextView {

    public IconTextView(Context context) {
        super(context);
        init();
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The layout editor preview skips loading the font and keeps the default typeface.
        if (!isInEditMode()) {
            setTypeface(FontUtils.getIconTypeface(getContext()));
        }
    }
}
