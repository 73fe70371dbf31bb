package com.velbevik.view.component.waiting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.guides.R;
import com.velbevik.tools.FontUtils;

/**
 * The download state of a guide as a ring: empty before a download, filling with the percentage
 * while downloading, full with {@link #label} when done. The label is an icon-font glyph.
 */
public class CircularDownloadProgressView extends View {

    public boolean downloading;
    public boolean done;
    /** Glyph drawn in the middle. */
    public String label;
    /** Fills the disc behind the ring. */
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The part of the ring still to download. */
    public final Paint incompletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int progress;
    private boolean aborted;

    public CircularDownloadProgressView(Context context) {
        this(context, null);
    }

    public CircularDownloadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.component_on_accent));
        incompletePaint.setColor(ContextCompat.getColor(context, R.color.component_disabled));
        incompletePaint.setStyle(Paint.Style.STROKE);
        incompletePaint.setStrokeWidth(3 * density);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(3 * density);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        if (!isInEditMode()) {
            labelPaint.setTypeface(FontUtils.getIconTypeface(context));
        }
        setMainColor(ContextCompat.getColor(context, R.color.component_accent));
    }

    /**
     * Colour of the progress arc and of the label.
     */
    public void setMainColor(int color) {
        progressPaint.setColor(color);
        labelPaint.setColor(color);
        invalidate();
    }

    /**
     * Shows the download under way at the percentage (0-100).
     */
    public void setProgressValue(int percent) {
        progress = Math.max(0, Math.min(100, percent));
        downloading = true;
        done = false;
        aborted = false;
        invalidate();
    }

    /**
     * Shows a download under way (started or paused) at its last percentage.
     */
    public void showProgress() {
        downloading = true;
        done = false;
        aborted = false;
        invalidate();
    }

    /**
     * Shows a download that was stopped: the arc stays where it was, dimmed.
     */
    public void showAborted() {
        downloading = false;
        done = false;
        aborted = true;
        invalidate();
    }

    /**
     * Back to "not downloaded".
     */
    public void reset() {
        progress = 0;
        downloading = false;
        done = false;
        aborted = false;
        label = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = incompletePaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size / 2f - stroke;
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, radius, backgroundPaint);
        ring.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(ring, 0, 360, false, incompletePaint);
        if (done) {
            canvas.drawArc(ring, -90, 360, false, progressPaint);
        } else if (downloading || aborted) {
            int alpha = progressPaint.getAlpha();
            if (aborted) {
                progressPaint.setAlpha(alpha / 3);
            }
            canvas.drawArc(ring, -90, 360f * progress / 100f, false, progressPaint);
            progressPaint.setAlpha(alpha);
        }
        if (label != null) {
            labelPaint.setTextSize(radius);
            canvas.drawText(label, cx, cy - (labelPaint.descent() + labelPaint.ascent()) / 2f, labelPaint);
        }
    }
}
