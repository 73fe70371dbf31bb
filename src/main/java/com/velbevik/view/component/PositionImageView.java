/*
 * Draws the glyph with its own Paint after the ImageView has drawn, but only while getDrawable()
 * is null and symbol is set, so a loaded picture hides it. init, run by every constructor, sets
 * the paint to white, centred, 24 dp text in the icon font. setTextSize and setTypeface change
 * that paint and invalidate, so the glyph is redrawn.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.velbevik.tools.FontUtils;

/**
 * A list thumbnail. While it holds no picture it draws {@link #symbol}, the category glyph of the
 * row, in the middle.
 */
public class PositionImageView extends ImageViewWithCallBack {

    /**
     * Glyph shown without a picture.
     */
    public String symbol;

    private final Paint symbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PositionImageView(Context context) {
        super(context);
        init();
    }

    public PositionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PositionImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        symbolPaint.setColor(Color.WHITE);
        symbolPaint.setTextAlign(Paint.Align.CENTER);
        // Converts 24 dp to pixels: on a screen of density 2 this is 48 px.
        symbolPaint.setTextSize(24 * getResources().getDisplayMetrics().density);
        if (!isInEditMode()) {
            symbolPaint.setTypeface(FontUtils.getIconTypeface(getContext()));
        }
    }

    /**
     * Size of the glyph in pixels.
     */
    public void setTextSize(float size) {
        symbolPaint.setTextSize(size);
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        symbolPaint.setTypeface(typeface);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null && symbol != null) {
            // x is the centre because the paint aligns text to the centre; y moves the baseline by
            // half of ascent plus descent, e.g. ascent -36 and descent 10 give height/2 + 13,
            // which puts the glyph's middle at the view's middle.
            canvas.drawText(symbol, getWidth() / 2f,
                    getHeight() / 2f - (symbolPaint.descent() + symbolPaint.ascent()) / 2f, symbolPaint);
        }
    }
}
