/*
 * init builds five equal-width star TextViews, tags each with its index and sends their clicks to
 * this layout's onClick, which passes the tag to setRating. setRating clamps the position, stores
 * it and recolours every child, lighting each whose index is at most the position.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.guides.R;

/**
 * Five stars the user taps to rate: tapping the third star selects position 2 and lights the
 * first three.
 */
public class RatingBarWithView extends LinearLayout implements View.OnClickListener {

    private int ratingPosition = -1;

    public RatingBarWithView(Context context) {
        super(context);
        init();
    }

    public RatingBarWithView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        for (int i = 0; i < RatingTextView.MAX_STARS; i++) {
            TextView star = new TextView(getContext());
            star.setText(RatingTextView.STAR);
            star.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            star.setGravity(Gravity.CENTER);
            // onClick reads this index back as the rating, so changing the tag changes what a tap
            // selects.
            star.setTag(i);
            star.setOnClickListener(this);
            addView(star, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // The bar starts with no star lit and every star in the off colour.
        setRating(-1);
    }

    /**
     * Index of the last lit star, -1 when none is.
     */
    public int getRatingPosition() {
        return ratingPosition;
    }

    /**
     * Lights the stars up to the index; -1 lights none.
     */
    public void setRating(int position) {
        // Clamped to -1 to 4: 9 becomes 4 and -5 becomes -1.
        ratingPosition = Math.max(-1, Math.min(RatingTextView.MAX_STARS - 1, position));
        int on = ContextCompat.getColor(getContext(), R.color.component_rating_on);
        int off = ContextCompat.getColor(getContext(), R.color.component_rating_off);
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i <= ratingPosition ? on : off);
        }
    }

    @Override
    public void onClick(View star) {
        // While disabled, taps are ignored, although the stars themselves stay clickable.
        if (isEnabled()) {
            setRating((Integer) star.getTag());
        }
    }
}
