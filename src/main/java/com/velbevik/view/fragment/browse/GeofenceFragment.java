package com.velbevik.view.fragment.browse;

import com.velbevik.cursor.CursorQuery;
import com.velbevik.cursor.DistanceCursorQuery;

/**
 * The POIs around the user, opened from the geofence notification.
 */
public final class GeofenceFragment extends GuideListFragment {

    @Override
    public CursorQuery getDataSource() {
        return new DistanceCursorQuery(location);
    }

    @Override
    int getPoiDialogMode() {
        return 9100;
    }
}
