/*
 * Runs Poi.queryPois with the caller's sort field and order, adding a boolean that is true when
 * SortOrder.getSortAscend reports 1 for this database and field; failures are logged and give
 * null.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.poi.Itinerary;
import com.velbevik.poi.Poi;
import com.velbevik.poi.SortOrder;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public final class TripFlagQuery implements CursorQuery {
    @Override
    public Cursor query(@Deprecated ArrayList<Integer> categoryWhereIds, int database, String sortField, Date startDate, Date endDate, Database target, int order_num, String sortAscend, int order, Object attr, int listSize, String subtypeName, Itinerary itinerary, int status, boolean matchExactly) {
        try {
            // Any value from getSortAscend other than 1, for example 0, makes the flag false.
            return Poi.queryPois(sortAscend, database, sortField, SortOrder.getSortAscend(database, sortField, target) == 1, target);
        } catch (final Exception exception) {
            AppUtils.logError(exception, false);
            return null;
        }
    }
}
