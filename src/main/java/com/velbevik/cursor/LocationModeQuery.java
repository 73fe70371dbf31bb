/*
 * Chooses a POI query from a mode and an optional geo point fixed at construction. Mode 0 with a
 * point calls queryNearbyPoisBySubject with -1, and mode 2 sorts by name. Any other mode, or mode
 * 0 without a point, falls through to a distance sort when a point exists and to a name sort
 * otherwise.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.poi.Itinerary;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public final class LocationModeQuery implements CursorQuery {

	private org.mapsforge.core.GeoPoint location;
	private final int mode;

	public LocationModeQuery(final org.mapsforge.core.GeoPoint location, final int mode) {
		this.location = location;
		this.mode = mode;
	}

	@Override
	public Cursor query(final ArrayList<Integer> categoryWhereIds, final int database, final String sortField,
			final Date startDate, final Date endDate, final Database target, final int order_num,
			final String sortAscend, final int order, final Object attr, final int listSize,
			final String subtypeName, final Itinerary itinerary, final int status, final boolean matchExactly) {
		try {
			// mode 0 lists places near the location, mode 2 always sorts by name
			switch (mode) {
			case 0:
				if (this.location != null) {
					return Poi.queryNearbyPoisBySubject(target, database, this.location, -1);
				}
				break;
			case 2:
				return Poi.queryPoisWithFilter(sortAscend, database, "name", false, target);
			default:
				break;
			}
			// Both branches for a null location run the same name-sorted query, whether or not
			// location services are on.
			if (this.location == null && AppUtils.isLocationEnabled(target.context)) {
				return Poi.queryPoisWithFilter(sortAscend, database, "name", false, target);
			}
			if (this.location == null) {
				return Poi.queryPoisWithFilter(sortAscend, database, "name", false, target);
			}
			// Only reached with a non-null location, so the distance sort has a point.
			return Poi.queryFilteredPois(database, "distance", this.location, sortAscend, false, target);
		} catch (final Exception exception) {
			AppUtils.logError(exception, false);
		}
		return null;
	}
}
