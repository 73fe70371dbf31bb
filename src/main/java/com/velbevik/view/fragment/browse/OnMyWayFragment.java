package com.velbevik.view.fragment.browse;

import com.velbevik.cursor.CursorQuery;
import com.velbevik.cursor.LocationModeQuery;

/**
 * The POIs around the user on the way, nearest first.
 */
public final class OnMyWayFragment extends GuideListFragment {

    @Override
    public CursorQuery getDataSource() {
        return new LocationModeQuery(location == null ? null : new org.mapsforge.core.GeoPoint(location), 0);
    }
}
