/*
 * Forwards a list request to Poi.queryTourPois, passing the target database, the sort order and
 * field, the database number and the category id list; the remaining arguments are ignored.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.poi.Itinerary;
import com.velbevik.poi.Poi;

import java.util.ArrayList;
import java.util.Date;

public final class ListQuery implements CursorQuery {

	@Override
	public final Cursor query(final ArrayList<Integer> categoryWhereIds, final int database, final String sortField,
			final Date startDate, final Date endDate, final Database target, final int order_num,
			final String sortAscend, final int order, final Object attr, final int listSize,
			final String subtypeName, final Itinerary itinerary, final int status, final boolean matchExactly) {
		// categoryWhereIds is marked deprecated in the interface but is still read here.
		return Poi.queryTourPois(target, sortAscend, database, categoryWhereIds, sortField);
	}
}
