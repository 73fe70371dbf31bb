/*
 * Draws its picture itself as a centre-cropped disc through a BitmapShader, falling back to a grey
 * disc with a white icon-font glyph when there is nothing to draw. The radius is half the view's
 * shorter side minus the ring set by setPaddingHack.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.velbevik.tools.FontUtils;

/**
 * A round picture. Without a picture it shows a grey disc with an icon-font glyph
 * ({@link #setNoImageIcon(String)}).
 */
public class CircleImageView extends ImageViewWithCallBack {

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private String noImageIcon;
    /** Share of the radius kept free around the picture. */
    private float paddingRatio;

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        discPaint.setColor(Color.LTGRAY);
        iconPaint.setColor(Color.WHITE);
        iconPaint.setTextAlign(Paint.Align.CENTER);
        // The icon typeface is skipped in the layout editor preview.
        if (!isInEditMode()) {
            iconPaint.setTypeface(FontUtils.getIconTypeface(getContext()));
        }
    }

    /**
     * The glyph drawn in the icon font when there is no picture.
     */
    public void setNoImageIcon(String icon) {
        this.noImageIcon = icon;
        invalidate();
    }

    /**
     * Keeps a ring of <code>ratio</code> dp around the picture, so a border drawn by the
     * background stays visible.
     */
    public void setPaddingHack(float ratio) {
        // The ratio is stored in pixels: 2 dp at density 3 gives 6 px.
        this.paddingRatio = ratio * getResources().getDisplayMetrics().density;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float cx = getWidth() / 2f;
        final float cy = getHeight() / 2f;
        // For a 100 by 80 view with 6 px kept free, the centre is (50, 40) and the radius 34.
        final float radius = Math.min(cx, cy) - paddingRatio;
        // A view too small for the ring draws nothing, not even the placeholder.
        if (radius <= 0) {
            return;
        }
        Drawable drawable = getDrawable();
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        // Other drawables are rendered into a new bitmap at their intrinsic size on every draw;
        // one with no intrinsic size falls through to the placeholder.
        if (bitmap == null && drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
            drawable.draw(c);
        }
        if (bitmap != null) {
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // centre crop into the circle
            float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
            // With radius 34 and a 200 by 100 bitmap, scale is 0.68, giving 136 by 68; the
            // translate centres it, so the shorter side spans the diameter and the longer sides
            // are cut.
            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
            shader.setLocalMatrix(shaderMatrix);
            bitmapPaint.setShader(shader);
            canvas.drawCircle(cx, cy, radius, bitmapPaint);
            return;
        }
        canvas.drawCircle(cx, cy, radius, discPaint);
        if (noImageIcon != null) {
            // The glyph size equals the radius; ascent is negative and descent positive, so
            // subtracting half their sum puts the glyph's middle on the centre.
            iconPaint.setTextSize(radius);
            canvas.drawText(noImageIcon, cx, cy - (iconPaint.descent() + iconPaint.ascent()) / 2f, iconPaint);
        }
    }
}
