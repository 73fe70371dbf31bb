package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A scroll view whose header picture (see {@link #setParallaxView(int)}) moves at half the scroll
 * speed, and that reports its scroll position.
 */
public class ScrollViewParallaxAnim extends ScrollView {

    /**
     * Told of each vertical scroll position, e.g. to fade in a top bar.
     */
    public interface ScrollListener {
        void onScrollChanged(int scrollY);
    }

    private int parallaxViewId = View.NO_ID;
    private View parallaxView;
    private ScrollListener scrollListener;

    public ScrollViewParallaxAnim(Context context) {
        super(context);
    }

    public ScrollViewParallaxAnim(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewParallaxAnim(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The descendant, by id, that scrolls at half speed.
     */
    public void setParallaxView(int viewId) {
        this.parallaxViewId = viewId;
        this.parallaxView = null;
    }

    public void setOnScrollChangedListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (parallaxView == null && parallaxViewId != View.NO_ID) {
            parallaxView = findViewById(parallaxViewId);
        }
        if (parallaxView != null) {
            parallaxView.setTranslationY(t / 2f);
        }
        if (scrollListener != null) {
            scrollListener.onScrollChanged(t);
        }
    }
}
