/*
 * Helpers that configure a vertical RecyclerView. setup installs a fixed-size list with a
 * fast-scrolling linear layout manager and adds spacing chosen by an item-type code.
 * addBottomSpacingDecoration adds uniform bottom gaps, with a larger gap under the last item.
 * SpeedyLinearLayoutManager replaces smooth scrolling with a scroller that moves far faster than
 * the default. Both spacing helpers pass index -1 to addItemDecoration, which appends their
 * decoration after any already present.
 */
package com.velbevik.view.adapter.decorator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;

public final class UtilsRecyclerView {

    public static void setup(final RecyclerView recyclerView, final Context context, final boolean SELECTABLE, final int ITEM_TYPE) {

        // Lets RecyclerView skip re-measuring itself when only the adapter's contents change.
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new SpeedyLinearLayoutManager(context));

        // list item spacing decoration

        addSpacingDecoration(recyclerView, context.getResources(), SELECTABLE, ITEM_TYPE);
    }

    public static void addSpacingDecoration(final RecyclerView recyclerView, final Resources resources, final boolean SELECTABLE, final int ITEM_TYPE) {

        // top: spacing between items; bottom: spacing below the last item (item type 33 only)
        final int top;
        final int bottom;
        // Types 1 and 4, and any unlisted code, get 1 dp between items, while types 2 and 3 get
        // the nav margin dimension. Type 33 gets the nav margin plus 65 dp under its last item.
        // The bottom value stays -1 for every type except 33, and it is read only when the type is
        // 33.
        if (ITEM_TYPE == 1 || ITEM_TYPE == 4)
        {
            top = AppUtils.convertDpToPx(1, resources.getDisplayMetrics());
            bottom = -1;
        }
        else if (ITEM_TYPE == 2 || ITEM_TYPE == 3)
        {
            top = (int) resources.getDimension (R.dimen.dip_margin_left_nav);
            bottom = -1;
        }
        else if (ITEM_TYPE == 33)
        {
            top = (int) resources.getDimension (R.dimen.dip_margin_left_nav);
            bottom = AppUtils.convertDpToPx(65, resources.getDisplayMetrics());
        }
        else
        {
            top = AppUtils.convertDpToPx(1, resources.getDisplayMetrics());
            bottom = -1;
        }

        recyclerView.addItemDecoration (new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                int childPosition = parent.getChildAdapterPosition(view);

                // For selectable lists, header rows of a SectionAdapter return before any offset
                // is set, so they get no spacing.
                if(SELECTABLE) {

                    RecyclerView.Adapter adapter = parent.getAdapter();
                    if (adapter instanceof SectionAdapter) {
                        // no spacing for header items
                        if (((SectionAdapter)adapter).isHeader(childPosition)) {
                            return;
                        }
                    }
                }
                // For type 33 with 12 items, position 11 gets the 65 dp bottom and the others get
                // the regular gap. For every other type, each item's bottom equals the regular
                // gap.
                final boolean LAST = (ITEM_TYPE == 33 ? (childPosition == state.getItemCount()-1) : false);
                outRect.bottom = ( LAST ? bottom : top);
                outRect.left = 0;
                outRect.right = 0;

                // Only position 0 of types other than 3, 4 and 33 gets a top gap, and that gap is
                // the same size as the gaps between items.
                if(childPosition == 0 && ITEM_TYPE != 3 &&
                        ITEM_TYPE != 4 && ITEM_TYPE != 33) {
                    outRect.top = top;
                }
            }
        }, -1);
    }

    public static void addBottomSpacingDecoration(final RecyclerView recyclerView) {

        // The last item gets 70 dp below it, and every other item gets the nav margin dimension.
        final int lastBottom = AppUtils.convertDpToPx(70, recyclerView.getContext().getResources().getDisplayMetrics());
        final int bottom = (int) recyclerView.getContext().getResources().getDimension(R.dimen.dip_margin_left_nav);

        recyclerView.addItemDecoration (new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int itemCount = state.getItemCount();
                int childPosition = parent.getChildAdapterPosition(view);
                // the last item gets a larger bottom spacing
                if (itemCount > 0 && childPosition == itemCount - 1) {
                    outRect.bottom = lastBottom;
                    return;
                }
                outRect.bottom = bottom;
            }
        }, -1);
    }


    /**
     * LinearLayoutManager whose smooth scrolls run at a much higher speed than the default.
     */
    public static class SpeedyLinearLayoutManager extends LinearLayoutManager {

        private LinearSmoothScroller createScroller(Context context)
        {
            return new LinearSmoothScroller(context)
            {
                @Override
                public float calculateSpeedPerPixel (DisplayMetrics displayMetrics) {
                    // The returned value is milliseconds per pixel. At 440 dpi this gives about
                    // 0.00000023 ms per pixel, so a smooth scroll of any length finishes almost at
                    // once.
                    return 0.0001f / displayMetrics.densityDpi;
                }

                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    return super.computeScrollVectorForPosition(targetPosition);
                }
            };
        }

        public SpeedyLinearLayoutManager(final Context context)
        {
            super(context);
        }

        /**
         * This four-argument signature lets the manager be named in layout XML. i and j are passed
         * to LinearLayoutManager as the default style attribute and the default style resource.
         */
        public SpeedyLinearLayoutManager(final Context context, final AttributeSet attributeSet,
                                         final int i, final int j)
        {
            super(context, attributeSet, i, j);
        }


        /**
         * Builds a fresh fast scroller on every call, so the overridden speed always applies.
         */
        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int i)
        {
            // The target position is set before startSmoothScroll hands the scroller to the
            // RecyclerView. The state argument is not used.
            final LinearSmoothScroller smoothScroller = createScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(i);
            startSmoothScroll(smoothScroller);
        }
    }
}
