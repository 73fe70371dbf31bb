/*
 * Draws three dots in a row and lights one at a time, driven by a repeating 900 ms animator.
 * Attaching, detaching and setVisibility start or stop that animator so it runs only while the
 * view is attached and visible. The update listener stores the lit dot and redraws only when it
 * changes.
 */
package com.velbevik.view.component.waiting;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.guides.R;

/**
 * Three dots lit one after the other while something loads; it runs while shown.
 */
public class DotProgressView extends View {

    private static final int DOTS = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int onColor;
    private final int offColor;
    private ValueAnimator animator;
    private int litDot;

    public DotProgressView(Context context) {
        this(context, null);
    }

    public DotProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onColor = ContextCompat.getColor(context, R.color.component_accent);
        offColor = ContextCompat.getColor(context, R.color.component_disabled);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE && isAttachedToWindow()) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    private void startAnimation() {
        // Keeps a single animator; a second start while one runs would add another listener and
        // double the redraws.
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofInt(0, DOTS);
        animator.setDuration(900);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofInt(0, DOTS) can report 3 at the end of a cycle, so it is clamped to the last
                // dot: value 3 lights dot 2.
                int dot = Math.min(DOTS - 1, (Integer) animation.getAnimatedValue());
                if (dot != litDot) {
                    litDot = dot;
                    invalidate();
                }
            }
        });
        animator.start();
    }

    /**
     * Stops the dots, e.g. once loading is over.
     */
    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            // Cleared so the next startAnimation builds a fresh animator instead of returning
            // early.
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fits the height and a third of each slot's width: for 90 by 20 px, radius is min(10, 10)
        // = 10 and step is 30, so dots centre at 15, 45 and 75.
        float radius = Math.min(getHeight() / 2f, getWidth() / (DOTS * 3f));
        float step = getWidth() / (float) DOTS;
        for (int i = 0; i < DOTS; i++) {
            paint.setColor(i == litDot ? onColor : offColor);
            canvas.drawCircle(step * i + step / 2f, getHeight() / 2f, radius, paint);
        }
    }
}
