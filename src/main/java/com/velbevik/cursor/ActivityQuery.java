/*
 * Answers the cursor query contract with Poi.findCoupons, passing only the target database and the
 * code given to the constructor; all other query arguments are ignored.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.poi.Itinerary;
import com.velbevik.poi.Poi;

import java.util.ArrayList;
import java.util.Date;

public final class ActivityQuery implements CursorQuery {

	/**
	 * Final and set once, so one instance queries the same code on every call.
	 */
	private final int code;
	
	public ActivityQuery(final int code) {
		this.code = code;
	}
	
	@Override
	public final Cursor query(final ArrayList<Integer> categoryWhereIds, final int database, final String sortField,
			final Date startDate, final Date endDate, final Database target, final int order_num,
			final String sortAscend, final int order, final Object attr, final int listSize,
			final String subtypeName, final Itinerary itinerary, final int status, final boolean matchExactly) {
		return Poi.findCoupons(target, code);
	}
}
