package com.velbevik.view.fragment.browse;

import com.velbevik.cursor.CursorQuery;
import com.velbevik.poi.Poi;

/**
 * The places entered, opened from the geofence notification: GeolocationService marks them in
 * ZGEOFENCE_POSITION, which Poi.queryPoisByLocation lists for the geofence id 900011.
 */
public final class GeofenceFragment extends GuideListFragment {

    @Override
    public CursorQuery getDataSource() {
        return (categories, id, sortField, startDate, endDate, target, orderNum, searchText, order, attr, tagId,
                municipality, itinerary, status, ascending) ->
                Poi.queryPoisByLocation(target, searchText, 900011, tagId, sortField, location);
    }

    /**
     * A row opens its place's page alone (TypeIdCursor), as the alert for a single place does.
     */
    @Override
    int getPoiDialogMode() {
        return 61000;
    }
}
