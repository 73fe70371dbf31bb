/*
 * Returns the visit cursor from TripVisits.getVisitCursorByTrip, forwarding the order, order_num
 * and status arguments plus the target database and ignoring everything else the query passes.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.poi.Itinerary;
import com.velbevik.poi.TripVisits;

import java.util.ArrayList;
import java.util.Date;

public final class BookingQuery implements CursorQuery {

	@Override
	public final Cursor query(final ArrayList<Integer> categoryWhereIds, final int database, final String sortField,
			final Date startDate, final Date endDate, final Database target, final int order_num,
			final String sortAscend, final int order, final Object attr, final int listSize,
			final String subtypeName, final Itinerary itinerary, final int status, final boolean matchExactly) {
		// The argument order differs from the interface: order comes before order_num in this
		// call.
		return TripVisits.getVisitCursorByTrip(order, order_num, status, target);
	}
}
