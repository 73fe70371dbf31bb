/*
 * Sets per-item spacing offsets for a section adapter and handles lists and grids differently. The
 * span count is read from the adapter once, in the constructor, so a later change on the adapter
 * is not seen here. In list mode each item gets a quarter of spacing below it. In grid mode,
 * headers get no offsets and full-width items get side spacing only when sticky headers are
 * enabled. All other cells get a quarter of spacing on every side.
 */
package com.velbevik.view.adapter.decorator;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final SectionAdapter adapter;

    private int spacing;

    private int spanCount;

    public SpacingItemDecoration(final int spacing, final SectionAdapter adapter)
    {
        this.adapter = adapter;
        this.spacing = spacing;
        this.spanCount = adapter.getSpanCount();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int viewPosition = parent.getChildAdapterPosition(view);
        // A span count of 0 or 1 means list mode. With spacing 16, each item gets 4 px below it,
        // and position 0 also gets 4 px above it only when sticky headers are disabled.
        if(spanCount <= 1)
        {
            // list type, bottom at 1/4 spacing
            outRect.bottom = spacing/4;

            outRect.left = 0;
            outRect.right = 0;

            if(viewPosition == 0) {
                if(adapter.isStickyEnabled()) {
                    outRect.top = 0;
                    return;
                }
                else
                {
                    outRect.top = spacing/4;
                }
            }
            return;
        }

        //Ignore headers
        if (adapter.isHeader (viewPosition) )
        {
            return;
        }

        //Retrieve the position of the current view inside the section
        int sectionPosition = adapter.getPositionInSection(viewPosition);

        // grid type, get span size and span index

        int span;
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        final int spanIndex;
        // Grid layout params carry the real span size and span index. For other params the item is
        // taken as single-span, and its column comes from its place in the section: section
        // position 7 in a 3-column grid gives column 1.
        if (layoutParams instanceof GridLayoutManager.LayoutParams) {
            GridLayoutManager.LayoutParams flexboxLp = (GridLayoutManager.LayoutParams) layoutParams;
            span = flexboxLp.getSpanSize();
            spanIndex = flexboxLp.getSpanIndex();
        }
        else {
            span = 1;
            spanIndex = sectionPosition % spanCount;
        }

        final boolean STICKY_ENABLED = adapter.isStickyEnabled();

        // ignore invalid span size or span index
        if(span <= 0 || spanIndex < 0) {
            return;
        }

        if(span == spanCount) {
            // full-width items get side spacing only when sticky headers are enabled
            if(!STICKY_ENABLED) {
                return;
            }
            // Full-width items get spacing on both sides, but no top or bottom offset.
            outRect.right = outRect.left = spacing;
            return;
        }

        outRect.bottom = 0;

        if(spanCount < 2) {
            if(sectionPosition == 0) {
                outRect.top = 0;
                return;
            }
            outRect.right = outRect.left = spacing;
            return;
        }

        // Integer division applies here: spacing 10 gives 2 px on each side, so two adjacent cells
        // end up 4 px apart.
        outRect.bottom = spacing/4;

        if (sectionPosition < spanCount)
        {
            // first row
            outRect.top = spacing/4;
            outRect.left = spacing/4;
            outRect.right = spacing/4;
        }
        else
        {
            outRect.left = spacing/4;
            outRect.right = spacing/4;
            outRect.top = spacing/4;
        }
    }
}
