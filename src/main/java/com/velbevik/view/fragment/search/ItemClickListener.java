/*
 * Turns a tap on a POI result row into a location selection for the search listener.
 */
package com.velbevik.view.fragment.search;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener
{
    private final PoiSearchFragment fragment;

    public ItemClickListener(PoiSearchFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView< ? > parent, View view, int position, long id)
    {
        // The row's tag is the PoiViewHolder set in newView, whose poiId and subjectId were filled
        // by bindView for that row.
        final Object tag = view.getTag();

        // Footer rows are inflated without a PoiViewHolder tag, so taps on them do nothing here.
        if (tag != null && tag instanceof PoiSearchFragment.PoiViewHolder)
        {
            final PoiSearchFragment.PoiViewHolder poiHolder = (PoiSearchFragment.PoiViewHolder) tag;
            fragment.getSearchListener().onLocationSelected(poiHolder.poiId, position, poiHolder.subjectId, fragment.query);
        }
    }
}
