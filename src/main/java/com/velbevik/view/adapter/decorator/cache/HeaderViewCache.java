/*
 * Creates header views through the SectionAdapter, measures and lays them out by hand, and caches
 * them. getHeaderView checks the cache with the raw position first. It then walks back from
 * headerPosition to the nearest header row and looks that row up by its header id. Only on a miss
 * is a view created, bound to the header row, sized to the RecyclerView and stored under the id,
 * so all rows with the same header id share one view.
 */
package com.velbevik.view.adapter.decorator.cache;

import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.adapter.decorator.SectionAdapter;

public final class HeaderViewCache implements HeaderViewBuilder
{
    private final SectionAdapter adapter;

    /**
     * Views are stored under the header id. This class never removes entries.
     */
    private final LongSparseArray<View> viewCache = new LongSparseArray<>();

    public HeaderViewCache(SectionAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public final View getHeaderView(RecyclerView recyclerView, int position, int headerPosition) {
        // Reuse cached views
        View headerView = viewCache.get(position, null);
        if (headerView == null)
        {
            // Walk back to the closest header position and cache the view by its header id
            int subPos = 0;
            int realPos;
            while (!adapter.isHeader(realPos = headerPosition + subPos) && realPos - 1 >= 0) subPos -= 1;
            long headerId = adapter.getHeaderId(realPos);

            headerView = viewCache.get(headerId, null);
            if (headerView == null)
            {
                RecyclerView.ViewHolder view = adapter.createHeaderViewHolder(recyclerView);
                adapter.bindHeaderViewHolder(view, realPos);

                // Set layout params if null
                headerView = view.itemView;
                if (headerView.getLayoutParams() == null)
                {
                    headerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.WRAP_CONTENT));
                }

                // Use width of parent
                int widthSpec = View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY);
                // Height is any
                int heightSpec =
                        View.MeasureSpec.makeMeasureSpec(recyclerView.getHeight(), View.MeasureSpec.UNSPECIFIED);

                // Specs for children (headers)
                int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                        recyclerView.getPaddingLeft() + recyclerView.getPaddingRight(), headerView.getLayoutParams().width);
                int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                        recyclerView.getPaddingTop() + recyclerView.getPaddingBottom(), headerView.getLayoutParams().height);

                headerView.measure(childWidthSpec, childHeightSpec);

                // No parent lays this view out, so it is placed at the origin to give it real
                // bounds.
                headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());

                viewCache.put(headerId, headerView);
            }

            return headerView;
        }

        return headerView;
    }
}
