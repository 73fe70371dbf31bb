/*
 * Fills the status views of a POI row from the current cursor row. It sets the picture's symbol
 * and shows or hides the featured and in-trip marks. Each view may be absent from the layout, and
 * each column may be absent from the cursor.
 */
package com.velbevik.view.fragment.browse.holder;

import android.database.Cursor;
import android.view.View;

import com.velbevik.guides.R;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.list.BaseListAdapter;

/**
 * The status part of a POI row: its picture, the featured mark and whether it is in the trip.
 */
public class StatusViewHolder implements BaseListAdapter.ItemHolder {

    public final PositionImageView pictureView;
    public final View featuredView;
    public final View inTripView;
    protected final boolean newLayout;

    public StatusViewHolder(View view, boolean newLayout) {
        this.newLayout = newLayout;
        pictureView = (PositionImageView) view.findViewById(R.id.pictureThumbPIV);
        featuredView = view.findViewById(R.id.featuredIV);
        inTripView = view.findViewById(R.id.useInTripIV);
    }

    @Override
    public void bind(Cursor cursor) {
        // getColumnIndex returns -1 when the cursor lacks the column, so such a query leaves the
        // symbol unchanged instead of failing.
        int symbolColumn = cursor.getColumnIndex("ZSYMBOL");
        if (pictureView != null && symbolColumn >= 0) {
            pictureView.symbol = cursor.getString(symbolColumn);
        }
        if (featuredView != null) {
            int featuredColumn = cursor.getColumnIndex("ZA_ZFEATURED");
            // The mark shows only when the column exists and holds exactly 1; a missing column or
            // any other value, such as 2, hides it.
            featuredView.setVisibility(featuredColumn >= 0 && cursor.getInt(featuredColumn) == 1 ? View.VISIBLE : View.GONE);
        }
        if (inTripView != null) {
            int usedColumn = cursor.getColumnIndex("ZA_ZUSEDINTRIP");
            // Unlike the featured flag, any positive value shows this mark, so 2 shows it too; a
            // missing column hides it.
            inTripView.setVisibility(usedColumn >= 0 && cursor.getInt(usedColumn) > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
