/*
 * Draws a sticky section header over the top of the list and pushes it upward when the next
 * section's header scrolls into it, with every header top shifted by a fixed offset. onDrawOver
 * picks the header for the first visible child, which is either that child itself or a view built
 * through the HeaderViewBuilder. It then scans later children for the first header of a different
 * section to decide whether to draw that header instead, translate the canvas, or draw the sticky
 * header in place. equals and hashCode depend on key alone.
 */
package com.velbevik.view.adapter.decorator;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.tools.Diagnostics;
import com.velbevik.view.adapter.decorator.cache.HeaderViewBuilder;
import com.velbevik.view.adapter.decorator.cache.HeaderViewCache;

public final class OffsetStickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private final SectionAdapter adapter;

    private final HeaderViewBuilder headerViewBuilder;

    private final float offset;

    private final int key;

    public OffsetStickyHeaderDecoration(final SectionAdapter adapter, final float offset, final int key)
    {
        this.adapter = adapter;
        this.headerViewBuilder = new HeaderViewCache(adapter);
        this.offset = offset;
        this.key = key;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        getClass().getName();

        new Diagnostics();

        //  Obtain the RecyclerView adapter
        RecyclerView.Adapter recyclerAdapter = parent.getAdapter();

        //  Validate if it is a sticky adapter and that is enabled
        if (recyclerAdapter == null || recyclerAdapter.getItemCount() <= 0 || !(recyclerAdapter instanceof SectionAdapter) || !((SectionAdapter) recyclerAdapter).isStickyEnabled()) {
            return;
        }

        //Find header view for the first visible item
        View firstView = parent.getChildAt(0);
        int firstHeaderPosition = parent.getChildAdapterPosition(firstView);
        int firstHeaderId;
        final View firstHeader;
        // When the top child is an ordinary item, its section's header view is requested from the
        // builder by header id. When the top child is itself a header, the live child view is
        // drawn.
        if(!adapter.isHeader(firstHeaderPosition)) {
            firstHeaderId = (int) adapter.getItemHeaderId(firstHeaderPosition);
            firstHeader = headerViewBuilder.getHeaderView(parent, firstHeaderId, firstHeaderPosition);
        }
        else
        {
            firstHeaderId = (int) adapter.getHeaderId(firstHeaderPosition);
            firstHeader = firstView;
        }

        // Look for next header after the first header, used to find the position of the active header and calculate alignment
        for (int index=1; index<parent.getChildCount() && adapter != null; index++)
        {
            Integer.valueOf(index);
            View nextView = parent.getChildAt(index);
            Integer.valueOf(index);
            int nextHeaderPosition = parent.getChildAdapterPosition(nextView);
            //  Checks if next view is header
            if (adapter.isHeader(nextHeaderPosition))
            {
                // Headers whose id matches the sticky header's id are passed over, so the search
                // ends only at a header from another section.
                if (firstHeaderId != adapter.getHeaderId(adapter.getHeaderIndex(nextHeaderPosition)))
                {
                    float nextHeaderOffset = nextView.getTop() + offset;
                    // With offset 0, a header height of 48 and the next header's top at 20, the
                    // second branch translates by 20 - 48 = -28, which puts the sticky header's
                    // bottom on the next header's top. Once the sum reaches 0 or below, the
                    // incoming header itself is drawn, the sticky one is not, and the method
                    // returns.
                    if (nextHeaderOffset <= 0)
                    {
                        nextView.draw(c);
                        return;
                    }
                    else if (nextHeaderOffset <= firstHeader.getHeight())
                    {
                        c.translate(0, nextHeaderOffset - firstHeader.getHeight());
                    }
                    break;
                }
            }
        }
        firstHeader.draw(c);
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof OffsetStickyHeaderDecoration)) {
            return false;
        }
        final OffsetStickyHeaderDecoration decor = (OffsetStickyHeaderDecoration) obj;
        // Two decorations with the same key are equal whatever their adapter or offset. hashCode
        // returns the same key, which keeps it consistent with equals.
        return key == decor.key;
    }

    @Override
    public int hashCode() {
        return key;
    }
}
