/*
 * Runs Poi.queryPoisInSubject for the target database, turning the optional Location from the
 * constructor into a geo point. The result passes through AppUtils.rewindCursor before it is
 * returned; any exception is logged and null is returned.
 */
package com.velbevik.cursor;

import android.database.Cursor;
import android.location.Location;

import com.velbevik.database.Database;
import com.velbevik.poi.Itinerary;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public final class LocationNamedQuery implements CursorQuery {

	private Location location;

	public LocationNamedQuery(final Location location) {
		this.location = location;
	}

	@Override
	public final Cursor query(final ArrayList<Integer> categoryWhereIds, final int database, final String sortField,
			final Date startDate, final Date endDate, final Database target, final int order_num,
			final String sortAscend, final int order, final Object attr, final int listSize,
			final String subtypeName, final Itinerary itinerary, final int status, final boolean matchExactly) {
		try {
			// A null location is passed on as a null geo point instead of skipping the query, so
			// the call runs without a position.
			return AppUtils.rewindCursor(Poi.queryPoisInSubject(target, database, this.location == null ? null
					: new org.mapsforge.core.GeoPoint(this.location), sortAscend));
		} catch (final Exception exception) {
			AppUtils.logError(exception, false);
		}
		return null;
	}
}
