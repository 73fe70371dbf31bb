package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The strip of place cards over a map, one card per page.
 */
public class BannerGallery extends ViewPager {

    private OnPageChangeListener pageChangeListener;

    public BannerGallery(Context context) {
        super(context);
    }

    public BannerGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Number of cards, 0 without an adapter.
     */
    public int getCount() {
        PagerAdapter adapter = getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Shows the card at the position without animation. As in a gallery, the listener hears of the
     * selection even when the card was already the current one (new cards from a new adapter).
     */
    public void setSelection(int position) {
        if (position >= 0 && position < getCount()) {
            boolean unchanged = position == getCurrentItem();
            setCurrentItem(position, false);
            if (unchanged && pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * The one listener told of card changes; it replaces any earlier one.
     */
    public void setPageChangeListener(OnPageChangeListener listener) {
        if (pageChangeListener != null) {
            removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = listener;
        if (listener != null) {
            addOnPageChangeListener(listener);
        }
    }
}
