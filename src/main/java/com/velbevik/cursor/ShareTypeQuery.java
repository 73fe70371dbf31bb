/*
 * Builds a one-row cursor in memory without touching the database. The row holds the share id and
 * type id from the constructor, with the type label accommodation; every query argument is
 * ignored.
 */
package com.velbevik.cursor;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.velbevik.database.Database;
import com.velbevik.poi.Itinerary;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public final class ShareTypeQuery implements CursorQuery {

	private int shareId, typeId;
	
	public ShareTypeQuery(final int shareId, final int typeId) {
		this.shareId = shareId;
		this.typeId = typeId;
	}
	
	@Override
	public final Cursor query(final ArrayList<Integer> categoryWhereIds, final int database, final String sortField,
			final Date startDate, final Date endDate, final Database target, final int order_num,
			final String sortAscend, final int order, final Object attr, final int listSize,
			final String subtypeName, final Itinerary itinerary, final int status, final boolean matchExactly) {
		try {
			// The 1 is only an initial capacity. The three values below fill _id, ZA_ZIDSHARE and
			// ZTYPE in that order, so _id holds shareId and ZA_ZIDSHARE holds typeId.
			final MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "ZA_ZIDSHARE", "ZTYPE" }, 1);
			cursor.addRow(new Object[] {shareId, typeId, "accommodation"});
			return cursor;
		} catch (final Exception exception) {
			AppUtils.logError(exception, false);
		}
		return null;
	}
}
