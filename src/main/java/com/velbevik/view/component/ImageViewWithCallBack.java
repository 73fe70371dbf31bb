package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that tells an {@link ImageCallback} when the picture loaded by
 * {@link PictureLoader} is shown or has failed.
 */
public class ImageViewWithCallBack extends AppCompatImageView {

    private ImageCallback imageCallBack;

    public ImageViewWithCallBack(Context context) {
        super(context);
    }

    public ImageViewWithCallBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewWithCallBack(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageCallBack(ImageCallback callback) {
        this.imageCallBack = callback;
    }

    public ImageCallback getImageCallBack() {
        return imageCallBack;
    }

    /**
     * Called by PictureLoader once the picture is on screen.
     */
    void notifyLoaded() {
        if (imageCallBack != null) {
            imageCallBack.onLoaded();
        }
    }

    /**
     * Called by PictureLoader when no picture could be shown.
     */
    void notifyFailed() {
        // Left to itself the view redraws, so a subclass shows its placeholder.
        if (imageCallBack == null || !imageCallBack.onError()) {
            invalidate();
        }
    }
}
