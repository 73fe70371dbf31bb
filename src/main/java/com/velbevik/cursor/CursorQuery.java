/*
 * Defines the one query method that each cursor source implements; it passes every sort, date,
 * location and filter argument, though most implementations read only a few.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.poi.Itinerary;

import java.util.ArrayList;
import java.util.Date;

public interface CursorQuery {

	Cursor query(@Deprecated ArrayList<Integer> categoryWhereIds, int database, String sortField, Date startDate,
			Date endDate, Database target, int order_num, String sortAscend, int order, Object attr,
			int listSize, String subtypeName, Itinerary itinerary, int status, boolean matchExactly);
}
