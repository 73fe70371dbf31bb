/*
 * Draws its background colour as a centred disc behind the icon text, by keeping the colour in a
 * paint instead of the view's background.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * An icon on a disc: the background colour fills a circle instead of the whole view.
 */
public class CircleIconTextView extends IconTextView {

    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleIconTextView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public CircleIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public CircleIconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setGravity(Gravity.CENTER);
    }

    @Override
    public void setBackgroundColor(int color) {
        // The view's real background is left untouched; only the disc colour changes.
        discPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A colour of 0, fully transparent, draws no disc. The radius is half the shorter side,
        // e.g. 15 for a 40 by 30 view; super draws the text afterwards, on top.
        if (discPaint.getColor() != 0) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, discPaint);
        }
        super.onDraw(canvas);
    }
}
