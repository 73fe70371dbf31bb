/*
 * Wraps a single type id in a one-row cursor, pairing it with the subject type that
 * Poi.getSubjectType looks up for it in the target database; all other query arguments are
 * ignored.
 */
package com.velbevik.cursor;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.velbevik.database.Database;
import com.velbevik.poi.Itinerary;
import com.velbevik.poi.Poi;

import java.util.ArrayList;
import java.util.Date;

public final class TypeIdCursor implements CursorQuery {

	private int typeId;

	public TypeIdCursor(final int typeId) {
		this.typeId = typeId;
	}

	@Override
	public final Cursor query(@Deprecated final ArrayList<Integer> categoryWhereIds, final int database,
			final String sortField, final Date startDate, final Date endDate, final Database target,
			final int order_num, final String sortAscend, final int order, final Object attr, final int listSize,
			final String subtypeName, final Itinerary itinerary, final int status, final boolean matchExactly) {
		// The initial capacity of 1 matches the single row; _id holds typeId and ZTYPE holds the
		// type that was looked up.
		final MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "ZTYPE" }, 1);
		cursor.addRow(new Object[] {typeId, Poi.getSubjectType(typeId, target)});
		return cursor;
	}

}
