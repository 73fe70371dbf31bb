/*
 * Each constructor passes its arguments straight to IconTextView, whose init sets the icon font,
 * so this type adds no behaviour of its own.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The payment-method pictogram of an expense row.
 */
public class IconExpenseTextView extends IconTextView {

    public IconExpenseTextView(Context context) {
        super(context);
    }

    public IconExpenseTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconExpenseTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
