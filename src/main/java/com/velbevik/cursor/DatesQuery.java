/*
 * Builds a point-of-interest cursor for date sorts. For sort fields other than ac_date or
 * trip_dates, it delegates to Poi.queryPoisAround. For date sorts, it reads POIs in the
 * start-to-end range and turns each row into a Poi using the trip length in days and the
 * date-updates setting. It keeps only those with an update date, sorts them with SubjectComparator
 * and copies them into a MatrixCursor with DistanceAwareQuery's column layout.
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

public final class DatesQuery implements CursorQuery {

	@Override
	public final Cursor query(final ArrayList<Integer> categoryWhereIds, final int database, final String sortField,
			final Date startDate, final Date endDate, final Database target, final int order_num,
			final String sortAscend, final int order, final Object attr, final int listSize,
			final String subtypeName, final Itinerary itinerary, final int status, final boolean matchExactly) {
		try {
			if (!"ac_date".equalsIgnoreCase(sortField) && !"trip_dates".equalsIgnoreCase(sortField)) {
				return Poi.queryPoisAround(target, sortAscend, database, sortField);
			}
			// attr supplies an optional Location; a value of any other type counts as no location.
			final Location location = attr instanceof Location ? (Location) attr : null;
			final ArrayList<Poi> list = new ArrayList<Poi>();
			// Without both dates the loop is skipped, and an empty cursor with the standard
			// columns is returned.
			if ((startDate != null && endDate != null)) {
				final Cursor cursor = Poi.queryPoisByDateRange(sortAscend, database, sortField, startDate,
						endDate, location, target);
				final AppSettings settings = AppSettings.getInstance(target.context);
				final boolean dateUpdatesFilterActive = settings.dateUpdatesFilterActive;
				final double guideTripDays = TimeUtils.daysBetween(startDate.getTime(), endDate.getTime());
				while (cursor!=null && cursor.moveToNext()) {
					final Poi poi = Poi.fromCursor(guideTripDays, startDate, endDate, dateUpdatesFilterActive,
							cursor, target);
					if (poi.updateDate != null) {
						list.add(poi);
					}
				}
				Collections.sort(list, new SubjectComparator());
				AppUtils.closeCursor(cursor);
			}
			final MatrixCursor cursor = DistanceAwareQuery.createCursor();
			for (final Poi poi : list) {
				cursor.addRow(poi.toValues());
			}
			return cursor;
		} catch (final Exception exception) {
			AppUtils.logError(exception, false);
		}
		return null;
	}
}
