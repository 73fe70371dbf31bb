package com.velbevik.view.fragment.poi.detail;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.view.fragment.dialog2.PoiDialogFragment;

/**
 * Opens the linked POI of a travel row.
 */
final class TravelRowClickListener implements View.OnClickListener {

    private final PoiDetailFragment.TravelRowAdapter adapter;
    private final PoiDetailFragment3.PoiItemHolder holder;

    TravelRowClickListener(PoiDetailFragment.TravelRowAdapter adapter, PoiDetailFragment3.PoiItemHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        if (view.getContext() instanceof FragmentActivity) {
            // visibleCount holds the id of the row's POI, read from column 0.
            PoiDialogFragment.showPoi(((FragmentActivity) view.getContext()).getSupportFragmentManager(), 21000,
                    holder.sortOrder, -1, true, holder.visibleCount);
        }
    }
}
