/*
 * Draws a one-pixel horizontal line in a fixed color under each laid-out child except the
 * adapter's last item, and reserves vertical space around items. getItemOffsets gives every item
 * `spacing` below it and only position 0 `spacing` above, so neighbouring items are separated by a
 * single `spacing`. Each line starts at startX and runs to the RecyclerView's full width.
 */
package com.velbevik.view.adapter.decorator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class DividerDecoration extends RecyclerView.ItemDecoration {

    final int color;
    final int startX;
    final int spacing;

    public DividerDecoration(final int color, final int startX, final int spacing) {
        super();
        this.color = color;
        this.startX = startX;
        this.spacing = spacing;
    }

    /////////////////////////////////////////////////
    ///// RecyclerView.ItemDecoration overrides /////
    /////////////////////////////////////////////////

    @Override
    public void onDraw (final Canvas canvas, final RecyclerView parent, final RecyclerView.State state) {
        // The last-item check compares adapter positions against the state's item count, not the
        // child count. With 10 items only the child at position 9 is skipped, and when the count
        // is 0 no child is skipped.
        final int itemCount = state.getItemCount();
        final int childCount = parent.getChildCount();

        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(color);

        final int width = parent.getWidth();

        for (int i = 0; i < childCount; i++) {
            View childView = parent.getChildAt(i);
            // skip last view
            int position = parent.getChildAdapterPosition(childView);
            if (itemCount > 0 && position == itemCount - 1) {
                continue;
            }
            int y = childView.getBottom();
            // The rectangle covers y to y + 1, so a child whose bottom is at 200 gets a line
            // filling 200 to 201. Because this is onDraw, the line is painted beneath the item
            // views.
            canvas.drawRect(startX, (float) y, width, (float) y + 1.0F, paint);
        }
    }

    @Override
    public void getItemOffsets (final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        int childPosition = parent.getChildAdapterPosition(view);
        // Only the first adapter position gets top space; for all others the previous item's
        // bottom space forms the gap.
        if (childPosition == 0) {
            outRect.top = spacing;
        }
        else {
            outRect.top = 0;
        }
        outRect.bottom = spacing;
        outRect.left = 0;
        outRect.right = 0;
    }
}
