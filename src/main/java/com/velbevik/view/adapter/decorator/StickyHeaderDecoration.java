package com.velbevik.view.adapter.decorator;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.tools.Diagnostics;
import com.velbevik.view.adapter.decorator.cache.HeaderViewBuilder;
import com.velbevik.view.adapter.decorator.cache.ItemViewCache;

/**
 * Draws over the list the header of the section at the top. The next section's header pushes it up
 * as that header arrives.
 */
public final class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    /**
     * Lookups use this adapter, while the enable check reads the RecyclerView's own adapter, so
     * the two are expected to be the same instance.
     */
    private final SectionAdapter adapter;

    private final HeaderViewBuilder headerViewBuilder;

    public StickyHeaderDecoration(final SectionAdapter adapter)
    {
        this.adapter = adapter;
        this.headerViewBuilder = new ItemViewCache(adapter);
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

        int firstHeaderIndex = adapter.getHeaderIndex(firstHeaderPosition);
        // The id is cast to int, so header ids outside int range may compare wrongly against the
        // next header.
        int firstHeaderId = (int )adapter.getHeaderId(firstHeaderIndex);

        // A header sitting at the top is drawn as it is. Otherwise a built header view stands in
        // for it.
        View firstHeader = adapter.isHeader(firstHeaderPosition) ? firstView : headerViewBuilder.getHeaderView(parent, firstHeaderId, firstHeaderIndex);

        // Look for next header after the first header, used to find the position of the active header and calculate alignment
        for (int index=1; index<parent.getChildCount(); index++)
        {
            View nextView = parent.getChildAt(index);
            int nextHeaderPosition = parent.getChildAdapterPosition(nextView);
            //  Checks if next view is header
            if (adapter.isHeader(nextHeaderPosition))
            {
                // Only a header from a different section moves the sticky one.
                if (firstHeaderId != adapter.getHeaderId(adapter.getHeaderIndex(nextHeaderPosition)))
                {
                    int nextHeaderOffset = nextView.getTop();
                    // Once the next header reaches the top, it is drawn instead and the current
                    // header is skipped.
                    if (nextHeaderOffset <= 0)
                    {
                        nextView.draw(c);
                        return;
                    }
                    else if (nextHeaderOffset <= firstHeader.getHeight())
                    {
                        // Shifts the header up by the overlap. A 48px header with the next one at
                        // 30 is translated by -18, so its bottom meets the next header's top.
                        c.translate(0, nextHeaderOffset - firstHeader.getHeight());
                    }
                    break;
                }
            }
        }
        firstHeader.draw(c);
    }
}
