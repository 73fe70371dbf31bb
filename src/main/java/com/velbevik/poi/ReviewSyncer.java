package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.services.SyncProgressCallback;
import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Keeps the user's trip data in step with the server: the accommodations booked for a voyage
 * (ZACCOMMODATION), the reviews of a deleted POI, and the local id and guide of a shared trip.
 */
public final class ReviewSyncer {

    private ReviewSyncer() {
    }

    /** Deletes the reviews of the POI (z_pk). */
    public static boolean clearForPoi(int poiId, Database database) {
        return database.delete("ZREVIEW", "ZPOI=(SELECT ZIDMTRIP FROM ZPOI WHERE Z_PK=?)", new String[]{String.valueOf(poiId)});
    }

    /** Deletes the accommodations of the voyage. */
    public static boolean deleteForVoyage(Database database, int voyageId) {
        return database.delete("ZACCOMMODATION", "ZVOYAGEID=?", new String[]{String.valueOf(voyageId)});
    }

    /**
     * Replaces the voyage's accommodations with the ones of the list (dates parsed with
     * dateFormat). Stops between items once the callback stops running.
     */
    public static void sync(int remoteId, int voyageId, int tripId, JSONArray accommodations, SimpleDateFormat dateFormat,
                            SyncProgressCallback callback, Database database) throws ParseException {
        for (int i = 0; accommodations != null && i < accommodations.length()
                && (callback == null || callback.isRunning()); i++) {
            JSONObject item = accommodations.optJSONObject(i);
            if (item == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("ZIDMTRIP", item.optInt("id"));
            values.put("ZPOI", item.optInt("poi_id"));
            values.put("ZPOIIDSHARE", item.optInt("user_poi_id"));
            values.put("ZPOIIDLOCAL", item.optString("user_poi_local_id"));
            values.put("ZTRIP", tripId);
            values.put("ZVOYAGEID", voyageId);
            values.put("ZNAME", item.optString("name"));
            values.put("ZCREATORID", item.optInt("creator_id"));
            values.put("ZRESERVATION_CODE", item.optString("reservation_code"));
            values.put("ZTYPE_OF_ROOM", item.optString("type_of_room"));
            values.put("ZCHECKINTIME", item.optString("check_in_time"));
            values.put("ZCHECKOUTTIME", item.optString("check_out_time"));
            values.put("ZCOMMENTS", item.optString("comments"));
            values.put("ZBENEFITS", item.optString("benefits"));
            values.put("ZCANCELLATION_CONDITIONS", item.optString("cancellation_conditions"));
            values.put("ZHASVC", item.optBoolean("has_virtual_card") ? 1 : 0);
            if (!StringUtils.isEmpty(item.optString("start_date"))) {
                values.put("ZSTARTDATE", dateFormat.parse(item.optString("start_date")).getTime());
            }
            if (!StringUtils.isEmpty(item.optString("end_date"))) {
                values.put("ZENDDATE", dateFormat.parse(item.optString("end_date")).getTime());
            }
            SharePostDao.setTimestamps(false, values);
            database.delete("ZACCOMMODATION", "ZIDMTRIP=? AND ZVOYAGEID=?",
                    new String[]{String.valueOf(item.optInt("id")), String.valueOf(voyageId)});
            database.insert("ZACCOMMODATION", values);
        }
    }

    /** The local id and the guide sku of the trip shared under shareId; nulls when unknown. */
    public static Object[] sync(int shareId, Database database) {
        try (Cursor cursor = database.rawQuery("SELECT ZTRIP.ZIDLOCAL, ZGUIDE.ZSKU FROM ZTRIP"
                + " LEFT JOIN ZGUIDE ON ZGUIDE.ZIDMTRIP=ZTRIP.ZGUIDE WHERE ZTRIP.ZIDSHARE=? LIMIT 1",
                new String[]{String.valueOf(shareId)})) {
            if (cursor != null && cursor.moveToFirst()) {
                return new Object[]{cursor.getString(0), cursor.getString(1)};
            }
        }
        return new Object[]{null, null};
    }
}
