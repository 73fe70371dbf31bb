/*
 * Returns the POIs related to the source id given at construction through Poi.queryPoisByRelation,
 * applying the caller's sort field, sort order and database number; the other query arguments are
 * ignored.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.poi.Itinerary;
import com.velbevik.poi.Poi;

import java.util.ArrayList;
import java.util.Date;

public final class ShareQuery implements CursorQuery {

	/**
	 * Set once, it is the relation source for every call.
	 */
	private final int sourceId;
	
	public ShareQuery(final int sourceId) {
		this.sourceId = sourceId;
	}
	@Override
	public final Cursor query(final ArrayList<Integer> categoryWhereIds, final int database, final String sortField,
			final Date startDate, final Date endDate, final Database target, final int order_num,
			final String sortAscend, final int order, final Object attr, final int listSize,
			final String subtypeName, final Itinerary itinerary, final int status, final boolean matchExactly) {
		return Poi.queryPoisByRelation(sortAscend, database, sortField, sourceId, target);
	}
}
