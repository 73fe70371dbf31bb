/*
 * Answers the cursor query contract by asking ModelRelationWriter.queryRelations for the relations
 * of the Integer carried in attr, against the target database.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.dao.relation.ModelRelationWriter;
import com.velbevik.poi.Itinerary;

import java.util.ArrayList;
import java.util.Date;

public final class CategoryQuery implements CursorQuery {

	@Override
	public final Cursor query(final ArrayList<Integer> categoryWhereIds, final int database, final String sortField,
			final Date startDate, final Date endDate, final Database target, final int order_num,
			final String sortAscend, final int order, final Object attr, final int listSize,
			final String subtypeName, final Itinerary itinerary, final int status, final boolean matchExactly) {
		// attr must hold an Integer; a value of another type throws ClassCastException, which this
		// method does not catch.
		return ModelRelationWriter.queryRelations((Integer) attr, target);
	}
}
