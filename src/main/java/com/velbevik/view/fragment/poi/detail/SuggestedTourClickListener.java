/*
 * Opens the POI dialog for the row that was clicked in the suggested-tour list, by reading the
 * row's position from its view holder, looking up that POI in the adapter, and showing it through
 * the activity's fragment manager.
 */
package com.velbevik.view.fragment.poi.detail;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.poi.Poi;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;

/**
 * Opens the suggested tour of a row of the POI page.
 */
final class SuggestedTourClickListener implements View.OnClickListener {

    private final PlaceDetailFragment.SuggestedTourAdapter adapter;
    private final PlaceDetailFragment.SuggestedTourViewHolder holder;

    SuggestedTourClickListener(PlaceDetailFragment.SuggestedTourAdapter adapter, PlaceDetailFragment.SuggestedTourViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        // The position is read when the click happens, not when the listener is built, so a
        // recycled holder opens its current row.
        Poi item = adapter.getItem(holder.position);
        // A missing item, or a context that is not a FragmentActivity, makes the click do nothing.
        if (item != null && view.getContext() instanceof FragmentActivity) {
            PoiDialogFragment.showPoi(((FragmentActivity) view.getContext()).getSupportFragmentManager(), 21000,
                    holder.position, item.subjectId, true, item.id);
        }
    }
}
