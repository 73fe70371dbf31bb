/*
 * Returns nearby POIs for a stored geo point, chosen by type: type 0 calls
 * queryNearbyPoisBySubject with -1, and type 1 passes the stored mode instead. A missing point or
 * any other type returns null.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.poi.Itinerary;
import com.velbevik.poi.Poi;

import java.util.ArrayList;
import java.util.Date;

public final class LocationTypeQuery implements CursorQuery {

	private org.mapsforge.core.GeoPoint location;
	/**
	 * Only read when type is 1.
	 */
	private int mode;
	private int type;

	public LocationTypeQuery(final org.mapsforge.core.GeoPoint location, final int mode, final int type) {
		this.location = location;
		this.mode = mode;
		this.type = type;
	}

	@Override
	public final Cursor query(final ArrayList<Integer> categoryWhereIds, final int database, final String sortField,
			final Date startDate, final Date endDate, final Database target, final int order_num,
			final String sortAscend, final int order, final Object attr, final int listSize,
			final String subtypeName, final Itinerary itinerary, final int status, final boolean matchExactly) {
		// No query is attempted without a point, so callers must handle a null cursor.
		if (this.location == null) {
			return null;
		}
		switch (type) {
		case 0:
			return Poi.queryNearbyPoisBySubject(target, database, this.location, -1);
		case 1:
			return Poi.queryNearbyPoisBySubject(target, database, this.location, mode);
		default:
			return null;
		}
	}

}
