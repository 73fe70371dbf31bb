package com.velbevik.view.adapter.decorator;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.tools.Diagnostics;

/** Used to enable Sticky Section Headers and caching
 *
 */
public final class CachedStickyHeaderDecoration extends RecyclerView.ItemDecoration {

    /**
     * This is never changed after construction, so next-header offsets here are the raw view tops.
     */
    private float offset;
    /**
     * Views are kept per header id and never evicted here, so a header whose content changes under
     * the same id keeps showing the first view built for it.
     */
    private final ViewCache viewCache;


    public CachedStickyHeaderDecoration()
    {
        viewCache = new ViewCache();
        offset = 0;
    }


    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        getClass().getName();
        new Diagnostics();
        //  Obtain the RecyclerView stickyHeaderAdapter
        SectionAdapter stickyHeaderAdapter = getStickyAdapter(parent);
        if (stickyHeaderAdapter == null) {
            return;
        }

        //Find header view for the first visible item
        final View firstView = parent.getChildAt(0);
        final int firstVisibleItemPosition = parent.getChildAdapterPosition(firstView);
        final View header;
        final int headerId;
        if(!stickyHeaderAdapter.isHeader(firstVisibleItemPosition)) {
            headerId = (int) stickyHeaderAdapter.getItemHeaderId(firstVisibleItemPosition);
            header = viewCache.getView(parent, headerId, firstVisibleItemPosition);
        }
        else
        {
            // This id must match what getHeaderId(getHeaderIndex(...)) gives in the loop for the
            // same section.
            headerId = (int) stickyHeaderAdapter.getHeaderId(firstVisibleItemPosition);
            header = firstView;
        }

        // Look for next header after the first header, used to find the position of the active header and calculate alignment
        int nextDrawHeaderIndex = 1;
        for (int index = nextDrawHeaderIndex; index<parent.getChildCount(); index++) {
            Integer.valueOf(index);
            final View nextView = parent.getChildAt(index);
            Integer.valueOf(index);
            final int nextHeaderPosition = parent.getChildAdapterPosition(nextView);
            //  Checks if next view is header
            if(stickyHeaderAdapter.isHeader(nextHeaderPosition))
            {
                if (headerId != stickyHeaderAdapter.getHeaderId(stickyHeaderAdapter.getHeaderIndex(nextHeaderPosition)))
                {
                    // offset is always 0 here, so this is just the view's top.
                    float nextHeaderOffset = nextView.getTop() + offset;
                    if (nextHeaderOffset <= 0)
                    {
                        nextView.draw (c);
                        return;
                    }
                    else if (nextHeaderOffset <= header.getHeight())
                    {
                        c.translate (0, nextHeaderOffset - header.getHeight());
                    }
                    break;
                }
            }
        }
        header.draw(c);
    }

    // Obtain the RecyclerView stickyHeaderAdapter
    private static SectionAdapter getStickyAdapter(RecyclerView parent) {
        RecyclerView.Adapter recyclerAdapter = parent.getAdapter();
        //  Validate if it is a sticky stickyHeaderAdapter and that is enabled
        if (recyclerAdapter == null || recyclerAdapter.getItemCount() <= 0 || !(recyclerAdapter instanceof SectionAdapter) ) {
            return null;
        }
        // else
        SectionAdapter stickyHeaderAdapter = (SectionAdapter) recyclerAdapter;
        if(stickyHeaderAdapter.isStickyEnabled()) {
            return stickyHeaderAdapter;
        }
        return null;
    }

    //////////////////////////////////////////
    ///////// Caching of Child Views /////////
    //////////////////////////////////////////

    final class ViewCache {

        final androidx.collection.LongSparseArray<View> views;

        private ViewCache()
        {
            views = new androidx.collection.LongSparseArray<>();
        }

        public View getView(final RecyclerView rv, final int itemHeaderId, final int childPosition) {

            // Get the stickyHeaderAdapter associated to the RV
            SectionAdapter stickyHeaderAdapter = CachedStickyHeaderDecoration.getStickyAdapter(rv);
            if (stickyHeaderAdapter == null) {
                // Can't build a view
                return null;
            }

            // Check we have a view for the header of the provided item
            View result = views.get(itemHeaderId, null);
            // If we don't have a view for the headerId, we need to build a new one
            if (result == null) {
                // Adjust the childPosition to be pointing to the first element of the section for which we are creating a view
                int insetPosition = -1;
                // Walks back to the nearest header at or above childPosition, or stops at position
                // 0 if none is found. For example, item 7 with a header at 4 checks 7, 6, 5 and 4
                // and ends with insetPosition 3.
                do {
                    insetPosition += 1;
                    int newPosition = childPosition - insetPosition;

                    if (stickyHeaderAdapter.isHeader (newPosition) || (newPosition - 1) < 0) {
                        break;
                    }
                }
                while (true);
                // The view is stored under this header's id, so the first lookup hits only when
                // itemHeaderId equals it. Otherwise every draw repeats this walk and finds the
                // view on the second lookup.
                long headerId = stickyHeaderAdapter.getHeaderId(childPosition - insetPosition);

                // Check we don't have yet a view for the adjusted headerId
                result = views.get(headerId, null);

                if (result == null) {

                    // Obtain a reference to the header RV.Adapter
                    SectionAdapter headerAdapter = getStickyAdapter(rv);
                    if (headerAdapter != null) {

                        // Create a viewholder using
                        RecyclerView.ViewHolder viewHolder = headerAdapter.createHeaderViewHolder(rv);
                        if (viewHolder != null) {

                            // Bind the header view through the viewholder
                            headerAdapter.bindHeaderViewHolder(viewHolder, childPosition - insetPosition);

                            // get the view from the view holder
                            result = viewHolder.itemView;

                            // LayoutParams are required for everyone
                            if (result.getLayoutParams() == null) {
                                result.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                            }

                            //Provide width and height to the view
                            final int widthSpec    = View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY);
                            // Width is exact to the RecyclerView and height is unspecified, so the
                            // header takes its wrap height. For MATCH_PARENT, a 1080px list with
                            // 16px padding on each side gives a 1048px header.
                            final int heightSpec   = View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.UNSPECIFIED);

                            final int childWidth   = ViewGroup.getChildMeasureSpec(widthSpec, rv.getPaddingLeft() + rv.getPaddingRight(), result.getLayoutParams().width);
                            final int childHeight  = ViewGroup.getChildMeasureSpec(heightSpec, rv.getPaddingTop() + rv.getPaddingBottom(), result.getLayoutParams().height);

                            // Measure & layout the view
                            result.measure(childWidth, childHeight);
                            // The view is never attached, so it is measured and laid out here. The
                            // getHeight used for the push comes from this layout.
                            result.layout(0, 0, result.getMeasuredWidth(), result.getMeasuredHeight());
                        }
                    }

                    // Stored under the header's id, so every item of the section shares this one
                    // view.
                    views.put(headerId, result);
                }
            }
            return result;
        }


    }
}
