/*
 * Generic DiffUtil callback for transport legs that matches rows by color and detects content
 * changes through the legs' own equals, as FlightDetails overrides it.
 */
package com.velbevik.view.fragment.travel.itinerary;

import androidx.recyclerview.widget.DiffUtil;

import com.velbevik.deeplink.TransportLeg;

import java.util.ArrayList;
import java.util.List;

public class ListDiffCallback<T extends TransportLeg> extends DiffUtil.Callback {
    List<T> oldItems;
    List<T> newItems;

    public ListDiffCallback(ArrayList<T> oldItems, ArrayList<T> newItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public final int getOldListSize() {
        return oldItems.size();
    }
    @Override
    public final int getNewListSize() {
        return newItems.size();
    }

    @Override
    public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Legs with equal color values are matched as one row, so two legs sharing a color count
        // as the same item.
        return oldItems.get(oldItemPosition).color == newItems.get(newItemPosition).color;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Unlike the other methods this one is not final, so a subclass can supply another content
        // comparison.
        return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
    }

    @Override
    public final Object getChangePayload(int oldItemPosition, int newItemPosition) {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
