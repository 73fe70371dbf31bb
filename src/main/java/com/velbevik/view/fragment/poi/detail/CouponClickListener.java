/*
 * Opens a poi dialog for the coupon row that was clicked, in mode 21000. The row's position is
 * read from the holder at click time, and the Poi is looked up in the adapter.
 */
package com.velbevik.view.fragment.poi.detail;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.poi.Poi;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;

/**
 * Opens the coupon of a row of the POI page.
 */
final class CouponClickListener implements View.OnClickListener {

    private final PlaceDetailFragment.CouponRelatedAdapter adapter;
    private final PlaceDetailFragment.CouponViewHolder holder;

    CouponClickListener(PlaceDetailFragment.CouponRelatedAdapter adapter, PlaceDetailFragment.CouponViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        // Reading holder.position at click time works because getView rewrites it on each bind, so
        // a recycled row resolves its current item.
        Poi item = adapter.getItem(holder.position);
        // Nothing opens for a null item or when the view's context is not a FragmentActivity.
        if (item != null && view.getContext() instanceof FragmentActivity) {
            PoiDialogFragment.showPoi(((FragmentActivity) view.getContext()).getSupportFragmentManager(), 21000,
                    holder.position, item.subjectId, true, item.id);
        }
    }
}
