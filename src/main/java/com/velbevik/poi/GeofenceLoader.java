package com.velbevik.poi;

import android.database.Cursor;

import com.google.android.gms.location.Geofence;
import com.velbevik.dao.model.notification.NotificationData;
import com.velbevik.database.Database;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The contextual notifications of the voyages kept on the device (ZNOTIFICATIONDATA, saved by
 * NotificationReceiver.scheduleVoyageNotifications): "geofence" records, shown when the user
 * enters or leaves a place during their time window, and "schedule" records, shown by an alarm.
 * A record's ZSKU is its notification key and the request id of its geofence.
 */
public final class GeofenceLoader {

    private static final String GEOFENCE = "geofence";
    private static final String START = "CAST(ZSTARTTIME AS INTEGER)";
    private static final String END = "CAST(ZENDTIME AS INTEGER)";

    private GeofenceLoader() {
    }

    /**
     * The geofences of the user's voyage whose window is open at some time left today: the place
     * and radius of the record's action data, the transition it waits for (1 enter, 2 exit), and
     * an expiry at the window's end.
     */
    public static ArrayList<Geofence> load(int voyageId, int userId, Database db) {
        ArrayList<Geofence> geofences = new ArrayList<>();
        long now = System.currentTimeMillis();
        AppPreferences prefs = AppPreferences.getInstance(db.context);
        try (Cursor cursor = db.rawQuery("SELECT ZSKU, ZACTIONDATA, " + END + " FROM ZNOTIFICATIONDATA WHERE ZTYPE=?"
                        + " AND ZVOYAGEID=? AND ZUSERID=? AND " + END + ">? AND " + START + "<?",
                new String[]{GEOFENCE, String.valueOf(voyageId), String.valueOf(userId), String.valueOf(now),
                        String.valueOf(startOfTomorrow())})) {
            while (cursor != null && cursor.moveToNext()) {
                try {
                    JSONObject action = new JSONObject(prefs.getRawText(cursor.getString(1)));
                    int transition = action.optInt("transition_type", Geofence.GEOFENCE_TRANSITION_ENTER);
                    geofences.add(new Geofence.Builder()
                            .setRequestId(cursor.getString(0))
                            .setCircularRegion(action.getDouble("latitude"), action.getDouble("longitude"),
                                    (float) action.getDouble("radius"))
                            .setExpirationDuration(cursor.getLong(2) - now)
                            .setTransitionTypes(transition == Geofence.GEOFENCE_TRANSITION_EXIT
                                    ? Geofence.GEOFENCE_TRANSITION_EXIT : Geofence.GEOFENCE_TRANSITION_ENTER)
                            .build());
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }
        }
        return geofences;
    }

    /**
     * When the voyage's geofences are to be registered next: today, the first moment from now on
     * at which a window is open (now when one is open already); tomorrow, the first window start
     * of a later day. Null when there is none.
     */
    public static Long nextGeofenceTime(boolean tomorrow, int voyageId, Database db) {
        long now = System.currentTimeMillis();
        String tomorrowStart = String.valueOf(startOfTomorrow());
        String sql = tomorrow
                ? "SELECT MIN(" + START + ") FROM ZNOTIFICATIONDATA WHERE ZTYPE=? AND ZVOYAGEID=? AND " + START + ">=?"
                : "SELECT MIN(MAX(" + START + ", CAST(?3 AS INTEGER))) FROM ZNOTIFICATIONDATA WHERE ZTYPE=?1 AND ZVOYAGEID=?2 AND "
                + END + ">?3 AND " + START + "<?4";
        String[] args = tomorrow ? new String[]{GEOFENCE, String.valueOf(voyageId), tomorrowStart}
                : new String[]{GEOFENCE, String.valueOf(voyageId), String.valueOf(now), tomorrowStart};
        try (Cursor cursor = db.rawQuery(sql, args)) {
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        }
    }

    /** The request ids of the voyage's geofences. */
    public static List<String> getGeofenceIds(int voyageId, Database db) {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT ZSKU FROM ZNOTIFICATIONDATA WHERE ZTYPE=? AND ZVOYAGEID=?",
                new String[]{GEOFENCE, String.valueOf(voyageId)})) {
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    /** The records of the given keys; requestIds is a comma-separated list of SQL-escaped keys. */
    public static ArrayList<NotificationData> findByRequestIds(String requestIds, Database db) {
        ArrayList<NotificationData> records = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT Z_PK, ZSKU, ZMESSAGE, ZUSERID, ZVOYAGEID, ZSTARTTIME, ZENDTIME,"
                + " ZACTIONDATA, ZTYPE FROM ZNOTIFICATIONDATA WHERE ZSKU IN (" + requestIds + ")", null)) {
            while (cursor != null && cursor.moveToNext()) {
                NotificationData data = new NotificationData();
                data.nid = cursor.getInt(0);
                data.sku = cursor.getString(1);
                data.message = cursor.getString(2);
                data.userId = cursor.getInt(3);
                data.voyageId = cursor.getInt(4);
                data.startTime = cursor.getLong(5);
                data.endTime = cursor.getLong(6);
                data.actionData = cursor.getString(7);
                data.type = cursor.getString(8);
                records.add(data);
            }
        }
        return records;
    }

    /** Removes the records of the given keys (a comma-separated list of SQL-escaped keys). */
    public static void removeByRequestIds(String requestIds, Database db) {
        db.execSql("DELETE FROM ZNOTIFICATIONDATA WHERE ZSKU IN (" + requestIds + ")");
    }

    /** Removes every notification record of the voyage, before its notifications are scheduled again. */
    public static void deleteVoyageGeofences(int voyageId, Database db) {
        db.delete("ZNOTIFICATIONDATA", "ZVOYAGEID=?", new String[]{String.valueOf(voyageId)});
    }

    /** Removes the geofence records of every voyage. */
    public static void clearAll(Database db) {
        db.delete("ZNOTIFICATIONDATA", "ZTYPE=?", new String[]{GEOFENCE});
    }

    private static long startOfTomorrow() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }
}
