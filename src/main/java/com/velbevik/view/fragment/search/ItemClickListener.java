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
        final Object object2 = view.getTag();

        // Only views tagged with a PoiViewHolder, as the adapter tags its rows, report a
        // selection. The holder's ids are sent together with the current query.
        if (object2 != null && object2 instanceof PoiSearchFragment.PoiViewHolder)
        {
            final PoiSearchFragment.PoiViewHolder poiHolder = (PoiSearchFragment.PoiViewHolder) object2;
            fragment.getSearchListener().onLocationSelected(poiHolder.poiId, position, poiHolder.subjectId, fragment.query);
        }
    }
}
