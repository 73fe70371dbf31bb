/*
 * Reads and writes the user's POI ratings in the ZUSERRATING table. saveRating keeps one row per
 * POI, and a fresh row starts as not yet suggested. getRatingsJson collects the not-yet-suggested
 * ratings of one city, matched by SKU, as JSON objects. markSuggestionsShown then flags those same
 * rows, so the next getRatingsJson call skips them.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PoiRating {

    public float rating;
    public int poiId;


    /**
     * Each object holds value, poi_id and iphone_poi_id, with the same iphone_poi_id argument
     * repeated in every object. Errors are logged and whatever was collected so far is returned,
     * so a failure gives an empty or partial array.
     */
    public static JSONArray getRatingsJson(Database db, String skuCity, String iphonePoiId) {
        JSONArray response = new JSONArray();
        // Only ratings whose ZALREADYSUGGESTED is 0 or null and whose POI has a positive zidmtrip
        // are selected; single quotes in the SKU are doubled so the value stays one SQL string
        // literal.
        try (Cursor cursor = db.queryWithJoin("ZUSERRATING"," LEFT JOIN ZPOI ON ZUSERRATING.ZPOI=ZPOI.z_pk "+
                                         " LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP ",
                                         new String[]{"ZUSERRATING.zrating", "ZPOI.zidmtrip"},
                                         "zcity.ZSKU ='"+String.valueOf(skuCity).replace("'", "''")+"' "+
                                         " AND (ZUSERRATING.ZALREADYSUGGESTED=0 "+
                                         " OR ZUSERRATING.ZALREADYSUGGESTED is null) "+
                                         " AND ZPOI.zidmtrip>0 ",
                                         null,
                                         null)) {
            while (cursor != null && cursor.moveToNext()) {
                try {
                    PoiRating rating = new PoiRating();
                    // Column 0 is the rating and column 1 the POI's zidmtrip, in projection order.
                    rating.rating = cursor.getFloat(0);
                    rating.poiId = cursor.getInt(1);
                    // A JSONException on one row is logged and only that row is skipped.
                    response.put(new JSONObject(rating.toJson(iphonePoiId)));
                } catch (JSONException ex) {
                    AppUtils.logError(ex, false);
                }
            }
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }

        return response;
    }

    /**
     * The rating float is widened to double for JSONObject.put, and the object is returned as a
     * string that the caller parses back.
     */
    private String toJson(String iphonePoiId) {
        JSONObject json = new JSONObject();
        try {
            json.put("value", (double) rating);
            json.put("poi_id", poiId);
            json.put("iphone_poi_id", iphonePoiId);
            return json.toString();
        } catch (JSONException e2) {
            AppUtils.logError(e2, false);
        }
        return null;
    }

    /**
     * Sets ZALREADYSUGGESTED to 1 on every not-yet-suggested rating whose POI belongs to the city
     * with this SKU, found through a subquery. Returns true only if at least one row changed; any
     * throwable is logged and returns false.
     */
    public static boolean markSuggestionsShown(Database db, String skuCity) {
        int count = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("ZALREADYSUGGESTED", 1);
            count = db.update("ZUSERRATING",
                        "(ZUSERRATING.ZALREADYSUGGESTED=0 OR ZUSERRATING.ZALREADYSUGGESTED is null) "+
                        "AND ZUSERRATING.ZPOI IN " +
                        " ( select ZPOI.z_pk " +
                        " FROM ZUSERRATING " +
                        " LEFT JOIN ZPOI ON ZUSERRATING.ZPOI=ZPOI.z_pk " +
                        " LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP " +
                        " WHERE " +
                        " zcity.ZSKU ='" + String.valueOf(skuCity).replace("'", "''") + "')",
                        values);
        } catch (Throwable ex) {
            AppUtils.logError(ex, false);
            return false;
        }
        return count > 0;
    }

    // ================================================================
    // -- rate poi


    public static int saveRating(Database db, int poiId, float rating)
    {
        // Result codes: 1 when a POI with no rating gets a new row, -1 when an existing rating is
        // written, and -9 on any error.
        int newRating = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("ZRATING", Float.valueOf(rating));
            values.put("ZPOI", Integer.valueOf(poiId));
            values.put("ZCREATEDAT", Long.valueOf(StringUtils.currentTimestamp()));

            if (hasRating(db, poiId))
            {
                // If the update changes no row even though hasRating found one, the rating is
                // inserted instead.
                if (db.update("ZUSERRATING", "ZPOI="+poiId, values) <= 0)
                    db.insert("ZUSERRATING", values);
            } else {
                newRating = 1;
                // Only new rows start with ZALREADYSUGGESTED false; an update leaves that column
                // as it is, so a changed rating that was already suggested stays out of
                // getRatingsJson.
                values.put("ZALREADYSUGGESTED", Boolean.valueOf(false));
                db.insert("ZUSERRATING", values);
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex, false);
            return -9;
        }
        return newRating;
    }


    /**
     * True when at least one row exists for the POI. A query error is logged and counts as no
     * rating, which sends saveRating down the insert path.
     */
    private static boolean hasRating(Database db, int poiId) {
        try (Cursor cursor = db.query("zuserrating", new String[]{"z_pk"}, "ZPOI=?", new String[]{String.valueOf(poiId)})) {
            return cursor != null && cursor.moveToFirst();
        } catch (Throwable ex) {
            AppUtils.logError(ex, false);
            return false;
        }
    }

}
