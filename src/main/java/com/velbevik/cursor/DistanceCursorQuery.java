/*
 * Picks a POI query from the sort field and the location given at construction. A distance sort
 * with a location and location services enabled runs Poi.queryNearby with that point. A date sort
 * with both dates set builds a MatrixCursor from loadTripDates. Every other case, including a
 * distance sort without a usable location, falls back to queryDefault. Errors are logged and give
 * null.
 */
package com.velbevik.cursor;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;

import com.velbevik.database.Database;
import com.velbevik.poi.Itinerary;
import com.velbevik.poi.Poi;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.sort.SubjectComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public final class DistanceCursorQuery implements CursorQuery {

	private Location location;

	public DistanceCursorQuery(final Location location) {
		this.location = location;
	}

	/**
	 * The parameters follow the interface, except that id and database stand for its database and
	 * target.
	 */
	@Override
	public Cursor query(final ArrayList<Integer> categoryWhereIds, final int id, final String sortField, final Date startDate,
			final Date endDate, final Database database, final int order_num, final String sortAscend,
			final int order, final Object attr, final int listSize, final String subtypeName,
			final Itinerary itinerary, final int status, final boolean matchExactly) {
		try {
			if ("distance".equalsIgnoreCase(sortField)) {
				// Both a stored location and enabled location services are required; if either is
				// missing, the query drops to the default query without a location.
				if (this.location != null && AppUtils.isLocationEnabled(database.context)) {
					return Poi.queryNearby(database, sortAscend, sortField, true,
							new org.mapsforge.core.GeoPoint(this.location));
				}
				return queryDefault(sortAscend, sortField, database, subtypeName, matchExactly);
			}
			if (
			("ac_date".equalsIgnoreCase(sortField) || "trip_dates".equalsIgnoreCase(sortField))
			&& !((startDate == null || endDate == null))) {
				final ArrayList<Poi> list = loadTripDates(id, sortField, startDate, endDate, database, sortAscend);
				final MatrixCursor cursor = DistanceAwareQuery.createCursor();
				for (final Poi poi : list) {
					cursor.addRow(poi.toValues());
				}
				return cursor;
			}
			return queryDefault(sortAscend, sortField, database, subtypeName, matchExactly);
		} catch (final Exception exception) {
			AppUtils.logError(exception, false);
		}
		return null;
	}

	/**
	 * Ignores subtypeName and open; it asks queryNearby for a result without a point, using the
	 * given sort field and order.
	 */
	private static Cursor queryDefault(final String sortAscend, final String sortField, final Database target,
			final String subtypeName, final boolean open) {
		return Poi.queryNearby(target, sortAscend, sortField, false, null);
	}

	/**
	 * Returns the POIs in the date range that have an update date, sorted by SubjectComparator; on
	 * failure it logs and returns the list as collected so far, which may be unsorted or empty.
	 */
	private ArrayList<Poi> loadTripDates(final int id, final String sortField, final Date startDate, final Date endDate,
			final Database target, final String sortAscend) {
		final ArrayList<Poi> list = new ArrayList<Poi>();
		if (startDate != null && endDate != null) {
			Cursor cursor = null;
			try {
				cursor = Poi.queryPoisByDateRange(sortAscend, id, sortField, startDate, endDate, location, target);
				final AppSettings settings = AppSettings.getInstance(target.context);
				final boolean dateUpdatesFilterActive = settings.dateUpdatesFilterActive;
				// guideTripDays is the span between the two dates, passed to fromCursor for every
				// row.
				final double guideTripDays = TimeUtils.daysBetween(startDate.getTime(), endDate.getTime());
				while (cursor!=null && cursor.moveToNext()) {
					final Poi poi = Poi.fromCursor(guideTripDays, startDate, endDate, dateUpdatesFilterActive,
							cursor, target);
					if (poi.updateDate != null) {
						list.add(poi);
					}
				}
				Collections.sort(list, new SubjectComparator());
			} catch (final Exception exception) {
				AppUtils.logError(exception, false);
			} finally {
				AppUtils.closeCursor(cursor);
			}
		}
		return list;
	}
}
