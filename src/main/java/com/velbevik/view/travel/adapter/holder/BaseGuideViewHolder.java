package com.velbevik.view.travel.adapter.holder;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.travel.adapter.GuideVoyageAdapter;

/**
 * Row of the voyage screen that reports its clicks to a listener and may react to the download
 * and sync broadcasts forwarded by the screen.
 */
public abstract class BaseGuideViewHolder<L extends BaseGuideViewHolder.ItemListener> extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    protected final L listener;

    public BaseGuideViewHolder(View itemView, L listener) {
        super(itemView);
        this.listener = listener;
    }

    /**
     * Hands a broadcast received by the voyage screen to this row.
     */
    public final void handleIntent(Intent intent) {
        onIntent(intent);
    }

    public void onIntent(Intent intent) {
    }

    public void onItemClick(View itemView) {
    }

    public boolean isExpandable() {
        return false;
    }

    @Override
    public void onClick(View view) {
        onItemClick(view);
    }

    public interface ItemListener {

        void onItineraryClick(View view, GuideVoyageAdapter.ItineraryViewHolder holder, int bookingId);

        void onCruiseStopClick(View view, GuideVoyageAdapter.CruiseStopViewHolder holder);

        void onWeatherClick(org.mapsforge.core.GeoPoint location);
    }
}
