/*
 * Builds its background and text colours in code, so every constructor calls init after super and
 * the look follows only the checked state.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.core.content.ContextCompat;

import com.velbevik.guides.R;

/**
 * A pill that is on or off (added / not added, a transport mode chosen or not): filled with the
 * accent colour and white text when checked, outlined otherwise.
 */
public class AddRemoveButtonTextView extends AppCompatCheckedTextView {

    public AddRemoveButtonTextView(Context context) {
        super(context);
        init();
    }

    public AddRemoveButtonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AddRemoveButtonTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        final int accent = ContextCompat.getColor(getContext(), R.color.component_accent);
        final int white = ContextCompat.getColor(getContext(), R.color.component_on_accent);
        final float density = getResources().getDisplayMetrics().density;
        // Both shapes use a 16 dp corner radius; the outline is at least 1 px, e.g. 1 px at
        // density 0.75 and 3 px at density 3.
        GradientDrawable on = new GradientDrawable();
        on.setCornerRadius(16 * density);
        on.setColor(accent);
        GradientDrawable off = new GradientDrawable();
        off.setCornerRadius(16 * density);
        off.setColor(white);
        off.setStroke((int) Math.max(1, density), accent);
        StateListDrawable background = new StateListDrawable();
        // The checked state is added first because a StateListDrawable takes the first matching
        // entry; the empty state set matches any state, so it must come last.
        background.addState(new int[]{android.R.attr.state_checked}, on);
        background.addState(new int[0], off);
        setBackground(background);
        // Text is white when checked, on the accent fill, and accent when not, matching the
        // outline.
        setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{white, accent}));
        setGravity(Gravity.CENTER);
    }
}
