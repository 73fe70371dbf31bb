/*
 * setRating writes five stars, rounds the rating to the number to light and colours stars 0 to lit
 * with the on colour and the rest with the off colour. It then puts the unrounded rating into the
 * content description for screen readers.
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
 * A rating out of five shown as stars: 3.6 gives four lit stars and one dim star.
 */
public class RatingTextView extends AppCompatTextView {

    /**
     * Package visibility lets RatingBarWithView take its star count and glyph from here.
     */
    static final int MAX_STARS = 5;
    static final String STAR = "\u2605";

    public RatingTextView(Context context) {
        super(context);
    }

    public RatingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRating(float rating) {
        // Math.round rounds halves up: 2.5 lights 3 and 2.4 lights 2; values above 5 light all
        // five and negative ones light none.
        int lit = Math.max(0, Math.min(MAX_STARS, Math.round(rating)));
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (int i = 0; i < MAX_STARS; i++) {
            text.append(STAR);
        }
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.component_rating_on)),
                0, lit, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.component_rating_off)),
                lit, MAX_STARS, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(text);
        // The description holds the raw number, e.g. "3.6", while the stars show 4.
        setContentDescription(String.valueOf(rating));
    }
}
