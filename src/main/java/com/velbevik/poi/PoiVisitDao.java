package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.tools.AppUtils;

public final class PoiVisitDao {

    /**
     * @param poiId id/z_pk of poi
     * @return True if the poi has a visit marked as visited on an active trip <br>
     * false otherwise
     */
    public static boolean isVisitedOnMainTrip(int poiId, Database db) {
        if (poiId >= -1) {
            // A visit counts only on an active trip with the visited flag set to 1.
            try (Cursor cursor = db.queryJoin("ZPOIVISIT", " LEFT JOIN ztrip ON ztrip.z_pk=ZPOIVISIT.ztrip",
                    new String[]{"ZPOIVISIT.z_pk"},
                    /*where*/"ztrip.ZISACTIVE=1" +
                            "  AND ZPOI=" + poiId + " AND ZPOIVISIT.zvisited=1",
                    new String[0], " ztrip.zismain=1 LIMIT 1 ")) {
                return cursor != null && cursor.moveToFirst();
            } catch (Throwable error) {
                AppUtils.logError(error, false);
            }
        }
        return false;
    }

    /**
     * Update the visit of the poi for the trip if it exists, else (or if nothing was updated) create a new one
     *
     * @return True if visit information is saved, false otherwise
     */
    public static boolean saveVisit(boolean visited, int poiId, int tripPrimaryKey, Database db) {
        final ContentValues cv = new ContentValues();
        try {
            cv.put("ZPOI", poiId);
            // Stored as "1" or "0". The visited query compares zvisited with 1.
            cv.put("zvisited", visited ? "1" : "0");
            cv.put("ztrip", tripPrimaryKey);

            // This one check decides both the timestamps and whether to update or insert, so the
            // two stay consistent.
            boolean isRecordAvailable = hasVisitRecord(poiId, tripPrimaryKey, db);
            SharePostDao.setTimestamps(isRecordAvailable, cv);

            // If the update touches no rows, the method inserts instead. A row removed after the
            // check is therefore still saved.
            if (isRecordAvailable) {
                // update
                return db.update("ZPOIVISIT", "ZPOI=" + poiId + " AND "
                        + "ztrip=" + tripPrimaryKey, cv) > 0 || db.insert("ZPOIVISIT", cv) > 0;
            } else {
                return db.insert("ZPOIVISIT", cv) > 0;
            }
        } catch (Throwable error) {
            AppUtils.logError(error, false);
        } finally {
            // The values are cleared on every path, including errors.
            cv.clear();
        }
        return false;
    }

    /**
     * True when at least one visit row exists for this poi and trip pair. Errors count as no row.
     */
    private static boolean hasVisitRecord(int poiId, int tripId, Database db) {
        if (poiId >= -1 || tripId >= -1) {
            try (Cursor existId = db.query("ZPOIVISIT", new String[]{"z_pk"},
                    "ZPOI=? AND ztrip=?",
                    new String[]{String.valueOf(poiId), String.valueOf(tripId)})) {
                return existId != null && existId.moveToFirst();
            } catch (Throwable error) {
                AppUtils.logError(error, false);
            }
        }
        return false;
    }
}
