package com.velbevik.view.fragment.browse;

import com.velbevik.cursor.CursorQuery;
import com.velbevik.cursor.LocationModeQuery;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.Poi;

/**
 * The POIs near the accommodation of the current day of the trip, nearest first.
 */
public final class NearAccommodationFragment extends GuideListFragment {

    @Override
    public CursorQuery getDataSource() {
        return new LocationModeQuery(Poi.findCurrentAccommodation(SharePostDao.getInstance(getContext())), 0);
    }
}
