package com.velbevik.view.component.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.velbevik.view.component.ScrollViewParallaxAnim;

/**
 * The app's list or grid (sticky section headers come from the adapter's decorations): adds the
 * ListView-like position helpers the screens use, an empty view, and an optional header that
 * scrolls at half speed.
 */
public class StickyListHeadersRecyclerGridView extends RecyclerView {

    /**
     * A view over the list that moves with its scrolling, and who to tell of the scroll position.
     */
    public static final class HeaderConfig {
        public final View header;
        public ScrollViewParallaxAnim.ScrollListener listener;

        public HeaderConfig(View header) {
            this.header = header;
        }
    }

    /**
     * Shown instead of the list while the adapter has no rows.
     */
    public View emptyView;
    private HeaderConfig headerConfig;
    private int scrollY;

    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public StickyListHeadersRecyclerGridView(Context context) {
        super(context);
    }

    public StickyListHeadersRecyclerGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListHeadersRecyclerGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    public void hideEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void updateEmptyView() {
        if (emptyView == null) {
            return;
        }
        Adapter adapter = getAdapter();
        emptyView.setVisibility(adapter != null && adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    public void setHeaderConfig(HeaderConfig headerConfig) {
        this.headerConfig = headerConfig;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        scrollY = Math.max(0, scrollY + dy);
        if (headerConfig != null) {
            if (headerConfig.header != null) {
                headerConfig.header.setTranslationY(-scrollY / 2f);
            }
            if (headerConfig.listener != null) {
                headerConfig.listener.onScrollChanged(scrollY);
            }
        }
    }

    /**
     * Adapter position of the first row shown, NO_POSITION without rows.
     */
    public int getFirstVisiblePosition() {
        LayoutManager lm = getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
        }
        if (lm instanceof StaggeredGridLayoutManager) {
            int[] first = ((StaggeredGridLayoutManager) lm).findFirstVisibleItemPositions(null);
            int min = NO_POSITION;
            for (int p : first) {
                if (p != NO_POSITION && (min == NO_POSITION || p < min)) {
                    min = p;
                }
            }
            return min;
        }
        return getChildCount() > 0 ? getChildAdapterPosition(getChildAt(0)) : NO_POSITION;
    }

    /**
     * Adapter position of the last row shown, NO_POSITION without rows.
     */
    public int getLastVisiblePosition() {
        LayoutManager lm = getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) lm).findLastVisibleItemPosition();
        }
        if (lm instanceof StaggeredGridLayoutManager) {
            int[] last = ((StaggeredGridLayoutManager) lm).findLastVisibleItemPositions(null);
            return last.length > 0 ? last[last.length - 1] : NO_POSITION;
        }
        return getChildCount() > 0 ? getChildAdapterPosition(getChildAt(getChildCount() - 1)) : NO_POSITION;
    }

    /**
     * Shows the row at the top of the list at once.
     */
    public void setSelection(int position) {
        if (position < 0) {
            return;
        }
        LayoutManager lm = getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
        if (position == 0) {
            scrollY = 0;
        }
    }

    /**
     * Lets go of the adapter and the listeners when the screen goes away.
     */
    public void release() {
        setAdapter(null);
        clearOnScrollListeners();
        headerConfig = null;
        emptyView = null;
    }
}
