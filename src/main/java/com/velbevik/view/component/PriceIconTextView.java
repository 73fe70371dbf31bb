/*
 * setPriceRange clamps the level to 0 to 4 and writes one sign per level, or all four signs when
 * showScale is set. With showScale it then colours the signs past the level with the disabled
 * colour.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.velbevik.guides.R;

/**
 * A price level from 1 to 4 as currency signs: 2 gives "$$".
 */
public class PriceIconTextView extends AppCompatTextView {

    private static final int MAX_RANGE = 4;
    private static final String SIGN = "$";

    public PriceIconTextView(Context context) {
        super(context);
    }

    public PriceIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PriceIconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param showScale also shows the signs above the level, dimmed ("$$" then a dim "$$")
     */
    public void setPriceRange(int range, boolean showScale) {
        // Clamped, so 7 gives 4 and -2 gives 0, which without the scale is an empty text.
        int level = Math.max(0, Math.min(MAX_RANGE, range));
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (int i = 0; i < (showScale ? MAX_RANGE : level); i++) {
            text.append(SIGN);
        }
        // At level 4 every sign is lit and there is nothing to dim.
        if (showScale && level < MAX_RANGE) {
            // The span covers indexes from level to 4: at level 1 the last three signs are dim.
            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.component_disabled)),
                    level, MAX_RANGE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
    }
}
