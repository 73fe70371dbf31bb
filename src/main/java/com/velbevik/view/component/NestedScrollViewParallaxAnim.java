/*
 * After the superclass has handled a scroll, only the new vertical offset t is forwarded to the
 * single listener; the horizontal offset and the old values are dropped.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

/**
 * The nested-scrolling form of {@link ScrollViewParallaxAnim}, for content holding lists: it
 * reports its scroll position to a {@link ScrollViewParallaxAnim.ScrollListener}.
 */
public class NestedScrollViewParallaxAnim extends NestedScrollView {

    private ScrollViewParallaxAnim.ScrollListener scrollListener;

    public NestedScrollViewParallaxAnim(Context context) {
        super(context);
    }

    public NestedScrollViewParallaxAnim(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedScrollViewParallaxAnim(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier listener; null stops the reports.
     */
    public void setOnScrollChangedListener(ScrollViewParallaxAnim.ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, the view scrolls like a plain NestedScrollView.
        if (scrollListener != null) {
            scrollListener.onScrollChanged(t);
        }
    }
}
