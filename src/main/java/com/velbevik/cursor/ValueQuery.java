/*
 * Reads the tour description POIs for an id carried in attr, parsing attr's string form as an
 * integer. A null attr, a non-numeric value or any query failure returns null, and failures are
 * logged.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.poi.Itinerary;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public final class ValueQuery implements CursorQuery {

	@Override
	public final Cursor query(final ArrayList<Integer> categoryWhereIds, final int database, final String sortField,
			final Date startDate, final Date endDate, final Database target, final int order_num,
			final String sortAscend, final int order, final Object attr, final int listSize,
			final String subtypeName, final Itinerary itinerary, final int status, final boolean matchExactly) {
		try {
			if (attr != null) {
				// Going through toString lets attr be an Integer, a String or anything whose text
				// is a number; for example "42" gives 42.
				return Poi.queryTourDescriptionPois(target, Integer.valueOf(attr.toString()));
			}
		} catch (final Exception exception) {
			AppUtils.logError(exception, false);
		}
		return null;
	}
}
