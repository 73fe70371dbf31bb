/*
 * Follows the same build, measure and layout path as HeaderViewCache but keys the cache only by
 * the raw position. Each distinct position gets its own view bound to headerPosition, even when
 * several positions share one header. A cached view is returned unchanged, so later data changes
 * for that position are not rebound.
 */
package com.velbevik.view.adapter.decorator.cache;

import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.adapter.decorator.SectionAdapter;

public final class ItemViewCache implements HeaderViewBuilder
{
    private final SectionAdapter adapter;

    private final LongSparseArray<View> viewCache = new LongSparseArray<>();


    public ItemViewCache(SectionAdapter adapter)
    {
        this.adapter = adapter;
    }


    @Override
    public final View getHeaderView(RecyclerView recyclerView, int position, int headerPosition)
    {
        // Reuse cached views
        long key = position;
        View headerView = viewCache.get(key, null);
        if (headerView == null)
        {
            RecyclerView.ViewHolder view = adapter.createHeaderViewHolder(recyclerView);
            // Binding uses headerPosition as given; there is no walk back to a header row as in
            // HeaderViewCache.
            adapter.bindHeaderViewHolder(view, headerPosition);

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

            // Laid out at the origin because no parent does so; the cache keeps the sized view for
            // reuse.
            headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());

            viewCache.put(key, headerView);
        }

        return headerView;
    }
}
