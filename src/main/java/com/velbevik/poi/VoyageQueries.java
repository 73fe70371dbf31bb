/*
 * Reads and writes voyage rows in the ZVOYAGE table and the tables joined to it: it marks one
 * voyage as main, lists current and past voyages, stores server JSON, keeps the ship stop and the
 * offline flag, deletes voyages along with guide files no other voyage uses, and builds an
 * ItineraryDay from a cursor. The main voyage is the row with zismain=1, and most reads and
 * updates filter on it. Nearly every method catches Throwable, logs it through AppUtils.logError
 * and returns a fallback such as null, false, -1 or an empty result. A voyage counts as current
 * when its end date is missing or falls no earlier than now minus 86400000 ms, which is one day.
 * checkMainVoyage and getMainVoyageDetails select aliased columns that readVoyageInfo then looks
 * up by name, so those aliases must match.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.SqlFragments;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.http.ApiResponse;
import com.velbevik.guides.R;
import com.velbevik.api.GuideApi;
import com.velbevik.deeplink.ItineraryDay;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.travel.itinerary.FlightDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;

/**
 * Voyage-level queries: main trip selection, voyage JSON persistence,
 * group-info blobs, ship stop location and past/current trip filtering.
 */
public final class VoyageQueries {

    /**
     * Makes voyageId the only main voyage and recomputes its offline flag; returns false for a
     * negative id or when any step throws.
     */
    public static boolean setTripAsMain(Database db, final int voyageId) {
        // A negative id is rejected before anything is changed, so the current main voyage stays
        // as it is.
        if (voyageId < 0) {
            return false;
        }
        try {

            final AppPreferences prefs = AppPreferences.getInstance(db.context);

            // Sets the tracking flag and drops the KTTSSL key before switching trips;
            // updateVoyageFromJson does the same pair of writes.
            prefs.writeBoolean("HAS_TRACKING_ACTIVED", true);
            prefs.removeKey("KTTSSL");

            // All rows are cleared first so that only the row updated below ends with zismain=1.
            // If voyageId matches no row, no voyage is main afterwards, yet the method still
            // returns true because execSql reports no row count.
            clearMainTrip(db);

            // AND binds tighter than OR, so ZISOFFLINE becomes 0 when the voyage ended more than a
            // day ago, or when the download_data subquery is above 0 and the row is not already
            // offline (ZISOFFLINE != 1). In every other case it becomes 1. Example: a voyage that
            // ended three days ago gets 0 whatever its current flag.
            db.execSql(" update zvoyage  set  "
                    + "   ZISOFFLINE= (  case when  ZVOYAGE.zenddate <  (abs(strftime('%s', datetime('now') ) )*1000 - 86400000)  or " + AncillaryQueries.ancillaryExistsSubquery("download_data") + ">0  and ZVOYAGE.ZISOFFLINE!=1 then 0  else 1  end  ) , "
                    + " zismain=1  where  zvoyage.zidmtrip=" + voyageId);


            // Tells JournalStore which voyage is now main, after the database already holds the
            // new main row.
            JournalStore.setMainForVoyage(voyageId, db);
            return true;

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }

        // Reached only when an exception was caught and logged.
        return false;
    }

    /**
     * method to reset the is_main field of all trip.
     */
    private static boolean clearMainTrip(Database db) {
        // The ContentValues is emptied in the finally block, whether the update succeeds or fails.
        final ContentValues cv = new ContentValues();
        try {
            cv.put("zismain", "0");
            // A null where clause updates every ZVOYAGE row. The result is true only if at least
            // one row changed, so an empty table gives false.
            return db.update("ZVOYAGE", null, cv) > 0;
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return false;
        } finally {
            cv.clear();
        }
    }


    /**
     * Returns a cursor over traveler and tour_leader voyages, with current ones when isCurrent is
     * true and past ones otherwise, or null on error. The caller must close the cursor.
     */
    public static Cursor queryVoyageList(Database db, boolean isCurrent) {
        try {
            // A null zrole falls back to the first bound "traveler", so voyages with no role are
            // listed. For the current list, an end date or start date that is missing or below 1
            // also counts as current. Current voyages put undated starts last, then sort by start
            // date and name; past voyages sort newest end date first.
            return db.query("ZVOYAGE",
                    new String[]{"ZVOYAGE.zidmtrip as _id", "ZVOYAGE.ZNAME", "ZVOYAGE.zstartdate",
                            "ZVOYAGE.zenddate", "ZVOYAGE.zidmtrip", "ZVOYAGE.zfirst_product_sku",
                            "ZVOYAGE.ZHEADERURL", "ZVOYAGE.ZCREATORID"}, //
                    new StringBuilder().append(" ifnull(zvoyage.zrole,?) in (?,?) AND ( ").
                            append(isCurrent ?
                                            " ifnull(ZVOYAGE.zenddate,-1) < 1  or  ifnull(ZVOYAGE.zstartdate,-1) < 1  or ZVOYAGE.zenddate >= " : "   ZVOYAGE.zenddate < ").
                            append(" (abs(strftime('%s', datetime('now') ) )*1000 - 86400000) )"). //
                            toString(), //
                    new String[]{"traveler", "traveler", "tour_leader"}, //
                    (isCurrent ? new StringBuilder().//
                            append("case WHEN  ifnull(ZVOYAGE.zstartdate,-1) < 1  THEN 1 else 0 end asc , ZVOYAGE.zstartdate asc  ,ZVOYAGE.ZNAME asc ").//
                            toString() : " ZVOYAGE.zenddate desc  , ZVOYAGE.ZNAME asc ")//
            );

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    /**
     * Lists current voyages whose role is neither traveler nor tour_leader, including the ZDATA
     * column. A NULL zrole makes "not in" evaluate to NULL in SQL, so rows without a role are left
     * out, unlike queryVoyageList.
     */
    public static Cursor queryAllVoyageList(Database db) {
        try {
            return db.query("ZVOYAGE",
                    new String[]{"ZVOYAGE.zidmtrip as _id", "ZVOYAGE.ZNAME", "ZVOYAGE.zstartdate", "ZVOYAGE.zenddate", "ZVOYAGE.zidmtrip", "ZVOYAGE.zfirst_product_sku", "ZVOYAGE.ZHEADERURL", "ZVOYAGE.ZCREATORID", "ZVOYAGE.ZDATA"}
                    ,
                    new StringBuilder().
                                    append(" zvoyage.zrole not in (?,?) ").
                                    append(" and ( ifnull(ZVOYAGE.zenddate,-1) < 1     or "
                                            + "  ifnull(ZVOYAGE.zstartdate,-1) < 1  or "
                                            + "ZVOYAGE.zenddate >=   "
                                            + " (abs(strftime('%s', datetime('now') ) )*1000 - 86400000)"
                                            + " )"
                                    ).
                                    toString(),
                    new String[]{"traveler", "tour_leader"},
                    new StringBuilder().//
                            append("case WHEN  ifnull(ZVOYAGE.zstartdate,-1) < 1  THEN 1 else 0 end asc , ZVOYAGE.zstartdate asc  ,ZVOYAGE.ZNAME asc ").//
                            toString());

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return null;
    }


    /**
     * Returns whole days until the start of the earliest voyage that has not ended more than a day
     * ago, or -1 when there is none, when its start is unset or already reached, or on error.
     */
    public static int getDaysUntilNextVoyage(final Database database) {
        Cursor cursor = null;
        try {
            cursor = database.query("ZVOYAGE",
                    new String[]{"ZVOYAGE.zstartdate", "ZVOYAGE.zenddate"},
                    "  ZVOYAGE.zenddate >= " + (StringUtils.currentTimestamp() - 86400000),
                    null,
                    " ZVOYAGE.zstartdate asc ,ZVOYAGE.ZNAME asc ");
            if (cursor != null && cursor.moveToFirst()) {
                long startDate = cursor.getLong(0);
                if (startDate > 0) {
                    // The same one-day offset used in the query is subtracted here. Example: a
                    // start 3.5 days from now gives a diff of 4.5 days, and integer division turns
                    // that into 4.
                    long diff = startDate - (StringUtils.currentTimestamp() - 86400000);
                    if (diff > 0) {
                        return (int) (diff / 86400000);
                    }
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return -1;
    }

    public static String getMainVoyageDescription(final Database database) {
        Cursor cursor = null;
        try {
            // If several rows have zismain=1, only the first one the cursor returns is read.
            cursor = database.query("ZVOYAGE", new String[]{"ZDESCRIPTION"}, "zvoyage.zismain=1", null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    public static boolean isCarServiceEnabled(final Database database) {
        Cursor cursor = null;
        try {
            // Selects the car_service_uber subquery value for the main voyage. The result is true
            // when that value is above 0, and false when there is no main voyage.
            cursor = database.rawQuery(" select " + AncillaryQueries.ancillaryExistsSubquery("car_service_uber") + " from zvoyage  where zvoyage.zismain=1 ", null);
            if (cursor != null && cursor.moveToFirst()) {
                return 0 < cursor.getInt(0);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Parses the zjson column of the main voyage. Returns null when there is no main voyage, when
     * the column is blank, or when parsing fails.
     */
    public static JSONObject getMainVoyageJson(final Database database) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(" SELECT ZVOYAGE.zjson FROM ZVOYAGE WHERE zvoyage.zismain=1 ", null);
            if (cursor != null && cursor.moveToFirst()) {
                final String json = cursor.getString(0);
                if (!StringUtils.isBlank(json)) {
                    return new JSONObject(json);
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    public static String getMainVoyageIdentifier(final Database database) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(" SELECT ZVOYAGE.zjson FROM ZVOYAGE WHERE zvoyage.zismain=1 ", null);
            if (cursor != null && cursor.moveToFirst()) {
                final String json = cursor.getString(0);
                if (!StringUtils.isBlank(json)) {
                    // optString returns "" when the stored JSON lacks an identifier, so callers
                    // get "" both then and when no main voyage exists.
                    return new JSONObject(json).optString("identifier");
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return "";
    }

    /**
     * Returns an ItineraryDay holding only the four flight-management fields from the main voyage
     * JSON, or null when no JSON is stored or it fails to parse.
     */
    public static ItineraryDay getMainVoyageInfo(final Database database) {
        ItineraryDay info = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(" SELECT ZVOYAGE.zjson FROM ZVOYAGE WHERE zvoyage.zismain=1 ", null);
            if (cursor != null && cursor.moveToFirst()) {
                final String json = cursor.getString(0);
                if (!StringUtils.isBlank(json)) {
                    final JSONObject jsonVoyage = new JSONObject(json);
                    info = new ItineraryDay();
                    info.userCanManageFlight = jsonVoyage.optBoolean("user_can_manage_flight");
                    info.userCanOnlineCheckIn = jsonVoyage.optBoolean("user_can_online_check_in");
                    info.manageFlightWebsite = jsonVoyage.optString("manage_flight_website");
                    info.manageFlightLocation = jsonVoyage.optString("manage_flight_location");
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return info;
    }

    public static boolean hasAnyVoyage(final Database database) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(" SELECT zidmtrip FROM ZVOYAGE limit 1", null);
            if (cursor != null && cursor.moveToFirst()) {
                // LIMIT 1 with no ORDER BY takes whichever row SQLite returns first, and the
                // result is true only if that row's zidmtrip is above 0.
                return 0 < cursor.getInt(0);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return false;
    }

    public static boolean hasMainVoyage(final Database database) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(" SELECT zidmtrip FROM ZVOYAGE WHERE zvoyage.zismain=1 ", null);
            if (cursor != null) {
                // getCount is used rather than moveToFirst, so any number of main rows gives true.
                return cursor.getCount() > 0;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return false;
    }


    /**
     * Returns three flags, or null when ZVOYAGE has no rows or the query fails. The outer FROM
     * ZVOYAGE LIMIT 1 produces no row on an empty table.
     */
    public static boolean[] getVoyageFlags(final Database database) {
        try {
            final String req = " SELECT  zvoyage.zidmtrip "
                    + " , (SELECT ZVOYAGE.zidmtrip FROM zvoyage  WHERE    ifnull(ZVOYAGE.zstartdate,-1) < 1  or ZVOYAGE.zstartdate >= "
                    + StringUtils.currentTimestamp() + " limit 1 ) "
                    + " , (select ZGUIDE.ZTRAVELUPDATE from zguide  where  zsku='mtrip_guides' ) "
                    + " FROM ZVOYAGE "
                    + " limit 1 ";

            // The try-with-resources block closes the cursor even when one of the column reads
            // below throws.
            try (Cursor cursor = database.rawQuery(req, null)) {
                if (cursor != null && cursor.moveToFirst()) {

                    // ZTRAVELUPDATE is treated as seconds and multiplied by 1000 before being
                    // compared with System.currentTimeMillis().
                    final long zTravelUpdate = cursor
                            .getLong(2);
                    // The flags are: the first row's id is above 0; some voyage has no start date
                    // or starts at or after the current timestamp; and the guide travel update is
                    // unset, or the device is online and at least 3600 seconds have passed since
                    // it. Example: an update 7200 seconds old while online makes the third flag
                    // true.
                    return new boolean[]{
                            cursor.getInt(0) > 0,
                            cursor.getInt(1) > 0,
                            zTravelUpdate < 1 ||
                                    (
                                            AppUtils.isNetworkConnected(database.context) &&
                                                    (TimeUtils.secondsBetween(zTravelUpdate * 1000, System.currentTimeMillis()) >= 3600)
                                    )
                    };
                }
            }


        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    /**
     * Returns whatever database.tableExists reports for zvoyage, and false if that call throws.
     */
    public static boolean hasVoyageRows(final Database database) {
        try {
            return database.tableExists("zvoyage", null, null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return false;
    }

    /**
     * Returns a two-element array whose second entry is true when the main row of ztrip (not
     * zvoyage) has visits and both its dates are above 0. On error or when no row comes back, both
     * entries are false.
     */
    public static Boolean[] getVoyageStatusFlags(final Database database) {
        Cursor cursor = null;
        try {
            final String sql = " select "
                    + "( SELECT " + Database.pictureColumn()
                    + " as ZA_ZPICTURE FROM zsubject  left join zguide on zguide.zisselected=1  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                    + " left join zpoi on zpoi.zcity=city.zidmtrip " + SqlFragments.filterByIdSql("zsubject.zidmtrip")
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + " WHERE  zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf AND zsubject.ztype ='advertising' AND ifnull(  ZA_ZPICTURE  , '') != '' ) AS has_pub"
                    + ", (SELECT count(zvisit.z_pk) FROM zvisit LEFT JOIN zperiodtype ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip WHERE  ztrip.zismain=1  AND ztrip.zstartdate>0 AND ztrip.zenddate>0) "
                    + " ";

            // The select has no FROM clause, so it always yields one row built from its two
            // subqueries.
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                return new Boolean[]{
                        false,
                        cursor.getInt(1) > 0
                };
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return new Boolean[]{Boolean.FALSE, Boolean.FALSE};
    }

    /**
     * Stores the ship stop on the main voyage only when shipLatLong.isValid() is true. Its expiration is
     * the first start date from TripQueries.
     */
    public static boolean saveShipStop(final org.mapsforge.core.GeoPoint shipLatLong, final Database database) {

        // A null or invalid point returns false without touching the database.
        if (shipLatLong != null && shipLatLong.isValid()) {
            final ContentValues cv = new ContentValues();
            try {
                cv.put("ZUSERSHIPSTOPLON", Double.valueOf(shipLatLong.getLongitude()));
                cv.put("ZUSERSHIPSTOPLAT", Double.valueOf(shipLatLong.getLatitude()));
                // The expiration comes from TripQueries.getFirstStartDate, so it follows the trip
                // data rather than the time of the call.
                cv.put("ZUSERSHIPSTOPEXPIRATION", Long.valueOf(TripQueries.getFirstStartDate(database)));

                // Only the main voyage is updated. The result is false when no row has zismain=1.
                return database.update("ZVOYAGE", "ZVOYAGE.zismain=1", cv) > 0;
            } catch (Throwable th) {
                AppUtils.logError(th, false);
                return false;
            } finally {
                cv.clear();
            }
        }

        return false;
    }

    /**
     * Overwrites the main voyage's ship stop with coordinates of -500, which lie outside every
     * valid latitude and longitude, and an expiration of -1.
     */
    public static boolean clearShipStop(final Database database) {
        final ContentValues cv = new ContentValues();
        try {
            cv.put("ZUSERSHIPSTOPLON", Double.valueOf(-500));
            cv.put("ZUSERSHIPSTOPLAT", Double.valueOf(-500));
            cv.put("ZUSERSHIPSTOPEXPIRATION", Integer.valueOf(-1));
            return database.update("ZVOYAGE", "ZVOYAGE.zismain=1", cv) > 0;
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return false;
        } finally {
            cv.clear();
        }
    }


    /**
     * Copies server voyage fields into the caller's ContentValues and writes them to row voyageId,
     * then imports groups and updates the journal. The caller's ContentValues is not cleared here,
     * so any entries it already holds are written too. A null object returns without any write.
     */
    public static void saveVoyageFromJson(final Database database, final JSONObject oVoyageServer, final int voyageId, final ContentValues cv) throws Throwable {

        if (oVoyageServer == null) {
            return;
        }
        // Dates are parsed in GMT and stored as epoch milliseconds. A date the format cannot parse
        // throws out of this method before any write happens.
        final SimpleDateFormat dateFormat = DateFormats.createFormat();
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = oVoyageServer.optString("start_date");
        if (!StringUtils.isBlank(date)) {
            // A blank date leaves that column out of the update, so an existing stored date is
            // kept.
            cv.put("zstartdate",

                    dateFormat
                            .parse(date).getTime());
        }
        date = oVoyageServer.optString("end_date");
        if (!StringUtils.isBlank(date)) {
            cv.put("zenddate", dateFormat.parse(date).getTime());
        }

        // Missing fields become "" from optString, 0 from optInt and false from optBoolean, so an
        // absent name overwrites the stored one with "".
        cv.put("zname", oVoyageServer.optString("name"));
        cv.put("zdescription", oVoyageServer.optString("description"));
        cv.put("zhas_acco_checkin", oVoyageServer.optBoolean("has_accommodation_checkin") ? 1 : 0);
        cv.put("ZTRAVELTYPE", oVoyageServer.optString("voyage_type"));

        cv.put("ZCREATORID", oVoyageServer.optInt("creator_id"));
        cv.put("ZGROUPID", getGroupId(oVoyageServer));
        cv.put("zjson", buildVoyageJson(oVoyageServer).toString());
        // The row update has to come first; group import and journal changes follow only if it
        // does not throw.
        database.update("ZVOYAGE", "zidmtrip=" + voyageId, cv);
        GroupInfo.importGroups(database, oVoyageServer.optJSONArray("group_infos"), -1, true);

        JournalStore.setMainForVoyage(voyageId, database);

    }

    /**
     * Returns the group_id of the first entry in group_infos. Returns -1 when the array or its
     * first object is missing, and 0 when that object has no usable group_id, because optInt
     * defaults to 0.
     */
    public static int getGroupId(final JSONObject oVoyageServer) {
        int groupId = -1;

        final JSONArray array = oVoyageServer.optJSONArray("group_infos");

        if (array != null) {
            final JSONObject jsonObject = array.optJSONObject(0);
            if (jsonObject != null) {
                groupId = jsonObject.optInt("group_id");
            }
        }

        return groupId;
    }

    /**
     * Builds the reduced JSON that is stored in zjson and later read by getMainVoyageJson,
     * getMainVoyageInfo and readVoyageInfo.
     */
    private static JSONObject buildVoyageJson(final JSONObject oVoyageServer) throws JSONException {

        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("voyage_type", oVoyageServer.optString("voyage_type"));
        jsonObject.put("has_journal", oVoyageServer.optBoolean("has_journal"));
        // Android's JSONObject.put with a null value removes the key, so a missing array leaves
        // the key out instead of storing null.
        jsonObject.put("mobile_header_pictures", oVoyageServer.optJSONArray("mobile_header_pictures"));
        jsonObject.put("manage_allow_travellers_tracking", oVoyageServer.optBoolean("manage_allow_travellers_tracking"));
        jsonObject.put("prompt_travellers_before_tracking_gps", oVoyageServer.optBoolean("prompt_travellers_before_tracking_gps"));
        jsonObject.put("user_can_edit_destination_itinerary", oVoyageServer.optBoolean("user_can_edit_destination_itinerary"));
        jsonObject.put("user_can_manage_flight", oVoyageServer.optBoolean("user_can_manage_flight"));
        jsonObject.put("user_can_online_check_in", oVoyageServer.optBoolean("user_can_online_check_in"));
        jsonObject.put("manage_flight_location", oVoyageServer.optString("manage_flight_location"));
        jsonObject.put("manage_flight_website", oVoyageServer.optString("manage_flight_website"));
        jsonObject.put("is_tour_leader", oVoyageServer.optBoolean("is_tour_leader"));
        jsonObject.put("smooch_token", oVoyageServer.optString("smooch_token"));

        jsonObject.put("group_id", getGroupId(oVoyageServer));
        // Writes the same is_tour_leader value a second time; the earlier put is simply replaced.
        jsonObject.put("is_tour_leader", oVoyageServer.optBoolean("is_tour_leader"));
        jsonObject.put("has_accommodation_checkin", oVoyageServer.optBoolean("has_accommodation_checkin"));
        jsonObject.put("public_url", oVoyageServer.optString("public_url"));
        jsonObject.put("identifier", oVoyageServer.optString("identifier"));
        jsonObject.put("description", oVoyageServer.optString("description"));
        jsonObject.put("menu_items", oVoyageServer.optJSONArray("menu_items"));

        jsonObject.put("group_infos", oVoyageServer.optJSONArray("group_infos"));

        jsonObject.put("creator_id", oVoyageServer.optInt("creator_id"));
        // An empty or missing role is stored as "traveler", matching the ZROLE default in
        // updateVoyageFromJson.
        jsonObject.put("role", StringUtils.defaultIfEmpty(oVoyageServer.optString("role"), "traveler"));
        return jsonObject;

    }

    /**
     * Refreshes an existing voyage row from server JSON. Returns true only when the row was
     * updated and the merged zjson differs from what was stored before.
     */
    public static boolean updateVoyageFromJson(final Database database, final JSONObject json, final int voyageId) throws Throwable {

        boolean shouldRefresh = false;
        final AppPreferences prefs = AppPreferences.getInstance(database.context);

        // Groups are imported before the row update, so they are kept even if a later step throws.
        GroupInfo.importGroups(database, json.optJSONArray("group_infos"), -1, true);

        final ContentValues values = new ContentValues();
        values.put("ZGROUPID", Integer.valueOf(getGroupId(json)));


        values.put("zdescription", json.optString("description"));
        values.put("zshouldupdate", "0");
        values.put("ZROLE", StringUtils.defaultIfEmpty(json.optString("role"), "traveler"));
        // ZDATA receives the travelers string after it passes through StringUtils.decrypt, with a
        // key built from three string resources.
        values.put("ZDATA", StringUtils.decrypt(StringUtils.buildKey(database.context.getString(R.string.ASDADFGTT_sk), database.context.getString(R.string.ASDADFGTT_em), database.context.getString(R.string.ASDADFGTT_ss)),

                json.optString("travelers")));


        // The stored JSON is read first because the new zjson is merged into it rather than
        // replacing it. Keys this merge does not touch, such as identifier, group_infos or
        // creator_id, keep their stored values.
        final String previous = getVoyageJson(database, voyageId);
        if (!StringUtils.isBlank(previous)) {
            try {
                final boolean canEdit = json.optBoolean("user_can_edit_destination_itinerary");
                // When nothing is stored yet, zjson is not written at all and shouldRefresh stays
                // false.
                final String current = (new JSONObject(previous)).
                        put("manage_flight_website", json.optString("manage_flight_website")).
                        put("manage_flight_location", json.optString("manage_flight_location")).
                        put("description", json.optString("description")).
                        put("public_url", json.optString("public_url")).
                        put("has_journal", json.optBoolean("has_journal")).
                        put("user_can_manage_flight", json.optBoolean("user_can_manage_flight")).
                        put("user_can_online_check_in", json.optBoolean("user_can_online_check_in")).
                        put("has_accommodation_checkin", json.optBoolean("has_accommodation_checkin")).
                        put("manage_allow_travellers_tracking", json.optBoolean("manage_allow_travellers_tracking")).
                        put("prompt_travellers_before_tracking_gps", json.optBoolean("prompt_travellers_before_tracking_gps")).
                        put("user_can_edit_destination_itinerary", canEdit).
                        put("menu_items", json.optJSONArray("menu_items")).
                        put("role", StringUtils.defaultIfEmpty(json.optString("role"), "traveler")).
                        put("mobile_header_pictures", json.optJSONArray("mobile_header_pictures")).
                        toString();

                values.put("zjson", current);
                // The comparison ignores case, so a change that only alters letter case does not
                // count as a refresh.
                shouldRefresh = !previous.equalsIgnoreCase(current);

            } catch (Throwable tt) {
                AppUtils.logError(tt, false);
            } finally {
                // The finally block updates these preferences even if the merge fails, but only
                // when previous JSON existed.
                prefs.removeKey("KTTSSL");
                prefs.writeBoolean("HAS_TRACKING_ACTIVED", true);

            }
        }

        // The && order means the row update always runs, even when shouldRefresh is false.
        return database.update("ZVOYAGE", "zidmtrip=" + voyageId, values) > 0 && shouldRefresh;

    }

    /**
     * Returns the raw zjson of voyageId, or null when the row is missing or the query fails.
     */
    private static String getVoyageJson(final Database database, final int voyageId) {
        Cursor cursor = null;
        try {
            final String query = " SELECT zjson "
                    + " FROM ZVOYAGE "
                    + " WHERE  zvoyage.ZIDMTRIP="
                    + voyageId;
            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Returns three values: ZTIMESTAMP; the larger of ZTIMESTAMP and ZUSERUPDATE; and the z_pk of
     * one destination of the voyage. A negative id, a missing row or an error gives {-1, -1, -1}.
     */
    public static long[] getVoyageTimestamps(final Database database, final int voyageId) {
        if (voyageId < 0) {
            return new long[]{-1, -1, -1};
        }
        Cursor cursor = null;
        try {
            // NULL columns are mapped to -1 before max. Example: ZTIMESTAMP NULL and ZUSERUPDATE
            // 500 give -1 and 500.
            cursor = database.rawQuery(
                    "SELECT  COALESCE(ZTIMESTAMP,-1),max(COALESCE(ZTIMESTAMP,-1),COALESCE(ZUSERUPDATE,-1))" +
                            " , " +
                            "(select z_pk from zdestinations where zdestinations.zvoyageid=zvoyage.zidmtrip limit 1) as HAS_AT_LEASE_ONE_DESTINATIONS " +
                            " FROM ZVOYAGE " +
                            "WHERE zidmtrip=" + voyageId, null
            );
            if (cursor != null && cursor.moveToFirst()) {
                return new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(cursor.getColumnIndex("HAS_AT_LEASE_ONE_DESTINATIONS"))};
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return new long[]{-1, -1, -1};
    }

    /**
     * Deletes the voyage's destinations and either removes the row or marks it for refetch. Guide
     * data and files that no other current voyage uses are deleted first. Errors are only logged,
     * so the method returns true in every case.
     */
    public static boolean deleteVoyage(int voyageId, final boolean isCurrentTab, final Database db) {
        Cursor c = null;
        try {

            // The current-voyage filter from queryVoyageList, appended to the inner queries so
            // that only other current voyages count as still using a guide.
            String por = " AND (  ifnull(ZVOYAGE.zenddate,-1) < 1  or  ifnull(ZVOYAGE.zstartdate,-1) < 1  or ZVOYAGE.zenddate >=  " +
                    "  (abs(strftime('%s', datetime('now') ) )*1000 - 86400000)" +
                    " )";

            // Collects, as a quoted comma-separated list, two kinds of sku. The first is the guide
            // sku of each non-plane destination of voyageId that no other current voyage uses. The
            // second is an airport sku for each plane departure and arrival code of the main
            // voyage, not of voyageId, that no current non-main voyage shares. Each airport code
            // is lower-cased and given the suffix "_airport", so "CDG" becomes "cdg_airport".
            final String query = " SELECT  group_concat( '''' || sku || '''' ) from(  select distinct zdestinations.zguidesku as sku from zvoyage left join zdestinations on " +
                    "zdestinations.zvoyageid=zvoyage.zidmtrip  " +
                    " where  zvoyage.zidmtrip= " + voyageId + " " +

                    " and  ifnull(zdestinations.ztransport_type,'') != 'Plane' " +
                    " and ifnull(zdestinations.zguidesku,'')!=''  " +
                    " and zdestinations.zguidesku not in (  " +
                    "select distinct zdestinations.zguidesku   from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  " +
                    " where  zvoyage.zidmtrip!= " + voyageId + por + "  and ifnull(zdestinations.zguidesku,'')!=''  " +
                    " and  ifnull(zdestinations.ztransport_type,'') !=  'Plane' " +
                    " )  " +
                    " union   " +
                    " select distinct LOWER(zdestinations.zdeparture_iata) || '_airport'  as sku  from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip " +
                    "  where zvoyage.zismain=1 and  ifnull(zdestinations.ztransport_type,'') =  'Plane' and zdestinations.zdeparture_iata not in (  select distinct zdestinations.zdeparture_iata" +
                    "   from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  " +
                    " where  zvoyage.zismain!=1   and ifnull(zdestinations.zdeparture_iata,'')!='' " + por + " and  ifnull(zdestinations.ztransport_type,'')  =  'Plane' ) " +
                    " union   " +
                    " select distinct LOWER(zdestinations.zarrival_iata) || '_airport'  as sku  from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip " +
                    " where zvoyage.zismain=1  and  ifnull(zdestinations.ztransport_type,'')   =  'Plane' and zdestinations.zarrival_iata not in (  select distinct zdestinations.zarrival_iata  " +
                    " from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  " +
                    " where  zvoyage.zismain!=1 " + por + "  and ifnull(zdestinations.zarrival_iata,'')!=''  and  ifnull(zdestinations.ztransport_type,'')   =  'Plane' " +
                    " ) " +
                    " ) " +
                    " ";

            c = db.rawQuery(query, null);

            if (c != null && c.moveToFirst()) {
                Context context = db.context;
                // group_concat yields NULL when the union is empty, so nothing is removed in that
                // case.
                String skusToRemove = c.getString(0);
                if (!StringUtils.isBlank(skusToRemove)) {
                    AppPreferences prefs = AppPreferences.getInstance(context);
                    // The quoted list, for example 'paris','cdg_airport', is passed to
                    // GuideQueries.deleteGuideRecords unchanged.
                    GuideQueries.deleteGuideRecords(db, skusToRemove);

                    StoragePaths paths = StoragePaths.forContext(context);

                    final String CITY_PIC_FOLDER = paths.rootDir + "/";
                    File citiesDir = new File(CITY_PIC_FOLDER);


                    citiesDir.mkdirs();
                    // Stripping the quotes and splitting on commas turns 'paris','cdg_airport'
                    // into paris and cdg_airport.
                    for (final String sku : skusToRemove.replace("'", "").split(",")) {

                        (new File(paths.photoPath(sku))).delete();

                        StringUtils.deleteRecursively(new File(paths.thumbPath(sku)));

                        // Resets this sku's persistent wiki-check preference once its files are
                        // gone.
                        prefs.setBooleanPersistent("KY_DO_NOT_CHECK_WIKI_n" + sku, false);
                    }
                }

            }
            // Destinations are removed in both branches; only the voyage row is treated
            // differently.
            db.delete("ZDESTINATIONS", "zvoyageid=" + voyageId);
            // On the current tab the row is deleted. Otherwise it is kept with zshouldupdate set
            // and both timestamps at -1, which getVoyageTimestamps then reports.
            if (isCurrentTab) {
                db.delete("ZVOYAGE", "zidmtrip=" + voyageId);
            } else {
                final ContentValues cv = new ContentValues();
                cv.put("zshouldupdate", "1");
                cv.put("ZUSERUPDATE", -1);
                cv.put("ZTIMESTAMP", -1);
                db.update("ZVOYAGE", "zidmtrip=" + voyageId, cv);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return true;
    }

    /**
     * @return the main voyage ID, or -1 when there is none
     */
    public static int getMainVoyageId(final Database database) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(" SELECT zidmtrip  FROM ZVOYAGE "
                    + " WHERE  zvoyage.zismain=1 ", null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return -1;
    }

    /**
     * Fetches the user's voyages and stores them. It signals through tripStatusResp.statusCode:
     * 220 after a successful save and 505 when an upgrade is required. Returns false when the
     * activity is null or finishing, on a 204 response, on a null response, on a parse or save
     * failure, or when neither case applies.
     */
    public static boolean fetchVoyageStatus(final ApiResponse<?> tripStatusResp, final BaseMtripActivity activity) {

        if (activity != null && !activity.isFinishing()) {
            ApiResponse<?> userVoyages = GuideApi.getUserVoyages(activity.getApplicationContext());
            // A 204 response skips every branch and falls through to false.
            if (userVoyages == null || userVoyages.statusCode != 204) {
                if (userVoyages != null && userVoyages.isSuccessful() &&
                        !StringUtils.isBlank((String) userVoyages.body)) {
                    try {
                        JSONObject jsonVoyages = new JSONObject((String) userVoyages.body);
                        VoyageSync.saveVoyages(jsonVoyages, activity);
                        // tripStatusResp must be non-null in this branch and in the upgrade
                        // branch, since both write its status code.
                        tripStatusResp.statusCode = 220;

                        return true;
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                        return false;
                    }
                }
                // Checked only after the success branch did not return, so a successful response
                // never reaches this line.
                if (userVoyages != null && userVoyages.isUpgradeRequired()) {
                    tripStatusResp.statusCode = 505;
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isOfflineMode(Database database) {
        database.getClass().getName();
        new Diagnostics();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT ZISOFFLINE FROM ZVOYAGE WHERE zvoyage.zismain=1", null);
            // True only when the main voyage exists and its ZISOFFLINE is exactly 1; a NULL value
            // reads as 0.
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Loads the main voyage with the online, flight-share, booking and create-travel columns and
     * hands the row to readVoyageInfo. Returns null when there is no main voyage or on error.
     */
    public static ItineraryDay checkMainVoyage(final Database database) {
        database.getClass().getName();
        new Diagnostics();
        Cursor cursor = null;
        try {
            // Each alias here is looked up by name in readVoyageInfo, so renaming one without
            // changing the other makes its lookup miss.
            cursor = database.rawQuery(
                    " SELECT  ZSTARTDATE as ZVOYAGE_ZSTARTDATE " +
                            ", ZENDDATE as ZVOYAGE_ZENDDATE " +
                            ", ZNAME as ZVOYAGE_ZNAME " +
                            ", ZIDMTRIP as ZVOYAGE_ZIDMTRIP " +
                            ", zjson as ZZVOYAGEJSON " +
                            ", ZDESCRIPTION as ZVOYAGE_ZDESCRIPTION " +
                            ", ZVOYAGE.ZUSERSHIPSTOPEXPIRATION as  ZVOYAGE_ZEXPIRATION " +
                            ", ZVOYAGE.ZUSERSHIPSTOPLAT as  ZVOYAGE_ZSHIPLAT " +
                            ", ZVOYAGE.ZUSERSHIPSTOPLON as  ZVOYAGE_ZSHIPLON " +
                            ", ZVOYAGE.zgroupid  as ZVOYAGE_ZGROUPID  " +
                            " , zvoyage.ZSHOULDUPDATE as ZVOYAGE_ZSHOULDUPDATE " +
                            " , zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE " +
                            " , zvoyage.ZROLE as ZVOYAGE_ZROLE"
                            + "," + getAncillaryJoinsA()
                            + "," + getAncillaryJoinsB()
                            + "," + getBookingSql()
                            + ","
                            + AncillaryQueries.hasCreateTravelColumn("create_new_voyage")
                            + " " +
                            "FROM ZVOYAGE    " +
                            "WHERE zvoyage.zismain=1 ",
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                return readVoyageInfo(database.context, cursor);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Builds the ZISONLINE column: 1 when the voyage ended more than a day ago, or when the
     * download_data subquery is above 0 and ZISOFFLINE is 0 or NULL. These are the same cases in
     * which setTripAsMain stores ZISOFFLINE as 0.
     */
    public static String getAncillaryJoinsA() {
        return " ( ZVOYAGE.zenddate<   (abs(strftime('%s', datetime('now') ) )*1000 - 86400000)  or "
                + AncillaryQueries.ancillaryExistsSubquery("download_data")
                + "  >0  and  ifnull(zvoyage.ZISOFFLINE,0)==0 )  as ZISONLINE";
    }

    /**
     * Builds ZHASSHAREFLIGHTSTATUS: 1 only when the voyage has not ended more than a day ago and
     * the share_flight_status subquery is above 0.
     */
    public static String getAncillaryJoinsB() {
        return " ( ZVOYAGE.zenddate>=   (abs(strftime('%s', datetime('now') ) )*1000 - 86400000)  and "
                + AncillaryQueries.ancillaryExistsSubquery("share_flight_status")
                + "  >0  ) as ZHASSHAREFLIGHTSTATUS";
    }

    /**
     * Builds ZHAS_BOOKING as the zidmtrip of the first ancillary in the voyage's group that passes
     * ancillaryTypesFilter, or NULL when none does. It relies on an outer zvoyage row being in
     * scope.
     */
    public static String getBookingSql() {
        return " ( select zancillary.zidmtrip from zgroupancillary "
                + " left join zancillary on zancillary.z_pk=zgroupancillary.zancillarypk "
                + " where  zgroupancillary.zgroupid=zvoyage.zgroupid  and "
                + AncillaryQueries.ancillaryTypesFilter() + " limit 1 ) "
                + "as ZHAS_BOOKING ";
    }

    /**
     * Turns one row from checkMainVoyage or getMainVoyageDetails into an ItineraryDay. Optional
     * columns are checked with getColumnIndex != -1, so a query that omits them leaves the
     * matching fields at their defaults. A malformed zjson or group blob throws out of this
     * method, and both callers catch it and return null.
     */
    public static ItineraryDay readVoyageInfo(Context context, Cursor cursor) throws Exception {
        final ItineraryDay info = new ItineraryDay();
        final int indexRole = cursor.getColumnIndex("ZVOYAGE_ZROLE");
        info.role = cursor.getString(indexRole);


        final int startTimestampIndex = cursor.getColumnIndex("ZVOYAGE_ZSTARTDATE");
        final int endTimestampIndex;

        long startTimestamp = cursor.getLong(startTimestampIndex);
        long endTimestamp = cursor.getLong(endTimestampIndex =

                cursor.getColumnIndex("ZVOYAGE_ZENDDATE")
        );
        int hasCruiseIndex = cursor.getColumnIndex("ZVOYAGE_HAS_CRUISE");
        if (hasCruiseIndex != -1) {
            info.hasCruise = cursor.getInt(hasCruiseIndex) == 1;
        }


        // Dates, ship position and tracking deadline are filled only when both timestamps are
        // above 1; otherwise they keep their defaults.
        if (startTimestamp > 1 && endTimestamp > 1) {
            info.dates = new Date[]{
                    new Date(StringUtils.toLocalTime(startTimestamp, true)), new Date(StringUtils.toLocalTime(endTimestamp, true))};
            // When clearShipStop was used, this point carries the -500 coordinates.
            info.map = new org.mapsforge.core.GeoPoint(

                    cursor.getDouble(
                            cursor.getColumnIndex("ZVOYAGE_ZSHIPLAT")
                    ),
                    cursor.getDouble(
                            cursor.getColumnIndex("ZVOYAGE_ZSHIPLON")
                    )
            );
            info.trackingDeadline = cursor.getLong(cursor.getColumnIndex("ZVOYAGE_ZEXPIRATION"));
        }

        info.name = cursor.getString(cursor.getColumnIndex("ZVOYAGE_ZNAME"));
        info.id = cursor.getInt(cursor.getColumnIndex("ZVOYAGE_ZIDMTRIP"));

        // Compares the current time with the raw end timestamp, not the local-time value stored in
        // info.dates.
        info.isCurrent = Calendar.getInstance()
                .getTimeInMillis() <= endTimestamp;


        info.hasDescription = !StringUtils.isBlank(
                cursor.getString(cursor.getColumnIndex("ZVOYAGE_ZDESCRIPTION"))
        );
        info.shouldUpdate = cursor.getInt(cursor.getColumnIndex("ZVOYAGE_ZSHOULDUPDATE")) == 1;

        final boolean hasBooking = Database.getIntColumn(cursor, "ZHAS_BOOKING") > 0;


        int indexZANCIDASATIS = cursor.getColumnIndex("ZANCIDASATIS");

        // The first check needs a non-traveler role and a non-blank satisfaction column. It is
        // narrowed again further down, after applySettings.
        info.showSatisfaction = !UserProfile.isTravelerRole(info.role)
                && indexZANCIDASATIS != -1
                && !StringUtils.isBlank(
                cursor.getString(indexZANCIDASATIS)
        );


        info.groupId = cursor.getInt(cursor.getColumnIndex("ZVOYAGE_ZGROUPID"));

        info.canCreateTravel = Database.getIntColumn(cursor, "HAS_CREATE_TRAVEL") > 0;


        final String voyageJsonString = cursor.getString(cursor.getColumnIndex("ZZVOYAGEJSON"));
        if (!StringUtils.isBlank(voyageJsonString)) {
            final JSONObject voyageJson = new JSONObject(voyageJsonString);

            info.setActiveImages(voyageJson.optJSONArray("mobile_header_pictures"));


            boolean manageAllowTravelersTracking = false;

            // group info blob: name, group id, picture url and tracking flag separated by "---###---"
            final int indexZVOYAGE_ZGROUPINFO_DATA = cursor.getColumnIndex("ZVOYAGE_ZGROUPINFO_DATA");
            // Example: "Blue---###---42---###---pic---###---1" gives summary name Blue, group id
            // 42, picture "pic" and tracking allowed. A blob with any other number of parts is
            // ignored.
            if (indexZVOYAGE_ZGROUPINFO_DATA != -1
                    && !StringUtils.isBlank(cursor.getString(indexZVOYAGE_ZGROUPINFO_DATA))) {
                final String[] array = cursor.getString(indexZVOYAGE_ZGROUPINFO_DATA)
                        .split("---###---");
                if (array.length == 4) {
                    // An existing summary is kept, but the tracking flag is still read from the
                    // blob.
                    if (!(info.summary != null)) {
                        info.summary = new GroupInfo(Integer.valueOf(array[1]));
                        info.summary.name = array[0];
                        info.summary.pictureUrl = array[2];
                    }
                    // Integer.valueOf throws on a non-numeric part, which aborts the whole read.
                    manageAllowTravelersTracking = Integer.valueOf(array[3]) == 1;
                }
            }
            info.applySettings(voyageJson);
            // Runs after applySettings and uses info.creatorId as it stands then. A creator id of
            // zero or below keeps the flag, and otherwise the flag is dropped when the creator is
            // the current user.
            info.showSatisfaction = info.showSatisfaction && (info.creatorId <= 0
                    || info.creatorId != AppPreferences.getUserId(context));


            boolean hasAtLeaseOneVc = false;
            int idx = cursor.getColumnIndex("ZVOYAGE_ZHAS_AT_LEASE_ONE_VC");
            if (idx != -1) {
                hasAtLeaseOneVc = (cursor.getInt(idx) > 0);
            }
            boolean hasAtLeaseOneGuide = false;
            idx = cursor.getColumnIndex("ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE");
            if (idx != -1) {
                hasAtLeaseOneGuide = (cursor.getInt(idx) > 0);
            }


            // Menu items are loaded with the booking, tracking, guide and visa-count flags
            // gathered above. Missing columns leave those flags false.
            info.loadItems(voyageJson.
                            optJSONArray("menu_items"),
                    false,
                    hasBooking,
                    context,
                    manageAllowTravelersTracking,
                    hasAtLeaseOneGuide,
                    hasAtLeaseOneVc);

            info.travelType = cursor.getString(cursor.getColumnIndex("ZVOYAGE_ZTRAVELTYPE"));
        }

        // isCurrent keeps its time-based value only if info.isAvailable is also true at this
        // point.
        info.isCurrent = info.isCurrent && info.isAvailable;

        // Download data is read only when the *_GUIDE_2 column exists and is above 0.
        int idx = cursor.getColumnIndex("ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE_2");
        if ((idx != -1) && (cursor.getInt(idx) > 0)) {
            info.downloadData = AncillaryQueries.fromCursorColumn(context, cursor, "download_data"
            );
        }


        idx = cursor.getColumnIndex("ZISONLINE");
        if (idx != -1) {
            info.isOnline = (cursor.getInt(idx) == 1);
            // Side effect: reading the main voyage persists its offline flag to the app settings.
            AppSettings.saveOfflineMode(!info.isOnline);
        }

        idx = cursor.getColumnIndex("ZHASSHAREFLIGHTSTATUS");
        if (idx != -1 && (cursor.getInt(idx) > 0)) {
            int index = cursor.getColumnIndex("ZHAS_AT_LEASE_ONE_FLIGHT");
            // Flight-share status needs both ZHASSHAREFLIGHTSTATUS and ZHAS_AT_LEASE_ONE_FLIGHT to
            // be present and above 0.
            if (index != -1 && (cursor.getInt(index) > 0)) {
                info.shareFlightStatus = AncillaryQueries.fromCursorColumn(context, cursor, "share_flight_status");
            }
        }

        info.canCreateEvents = Database.getIntColumn(cursor, "create_events") > 0;
        info.canImportCalendarEvents = Database.getIntColumn(cursor, "import_calendar_events") > 0;
        // A cruise always hides the itinerary map, whatever the column says.
        info.showItineraryMap = !info.hasCruise && Database.getIntColumn(cursor, "itinerary_map") > 0;
        return info;
    }

    /**
     * Loads the main voyage with the booking, import_calendar_events and create_events columns but
     * without ZISONLINE or the flight-share columns, so readVoyageInfo neither sets isOnline nor
     * saves the offline mode here.
     */
    public static ItineraryDay getMainVoyageDetails(final Database database) {
        database.getClass().getName();
        new Diagnostics();

        Cursor cursor = null;
        try {

            cursor = database.rawQuery(
                    " SELECT  ZSTARTDATE as ZVOYAGE_ZSTARTDATE " +
                            ",ZENDDATE as ZVOYAGE_ZENDDATE " +
                            ",ZNAME as ZVOYAGE_ZNAME " +
                            ",ZIDMTRIP as ZVOYAGE_ZIDMTRIP " +
                            ",zjson as ZZVOYAGEJSON " +

                            ",ZDESCRIPTION as ZVOYAGE_ZDESCRIPTION " +
                            ",ZVOYAGE.ZUSERSHIPSTOPEXPIRATION as  ZVOYAGE_ZEXPIRATION " +
                            ",ZVOYAGE.ZUSERSHIPSTOPLAT as  ZVOYAGE_ZSHIPLAT " +
                            ",ZVOYAGE.ZUSERSHIPSTOPLON as  ZVOYAGE_ZSHIPLON " +
                            ",ZVOYAGE.zgroupid  as ZVOYAGE_ZGROUPID  " +

                            " , zvoyage.ZSHOULDUPDATE as ZVOYAGE_ZSHOULDUPDATE " +
                            " , zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE " +
                            " , zvoyage.ZROLE as ZVOYAGE_ZROLE"


                            + "," + getBookingSql()

                            + "," + AncillaryQueries.ancillaryExistsSubquery("import_calendar_events") + " as import_calendar_events"
                            + "," + AncillaryQueries.ancillaryExistsSubquery("create_events") + " as create_events"

                            + " " +

                            "FROM ZVOYAGE    " +
                            "WHERE zvoyage.zismain=1 ",
                    null);


            if (cursor != null && cursor.moveToFirst()) {
                final ItineraryDay info = readVoyageInfo(database.context, cursor);

                return info;


            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    public static boolean toggleOfflineMode(Database database) {
        try {
            // Flips the main voyage's ZISOFFLINE. NULL == 1 is not true in SQL, so a NULL flag
            // becomes 1.
            database.execSql(
                    " update zvoyage set ZISOFFLINE = " +
                            "(case when ZISOFFLINE==1 then 0 else 1 end) " +

                            " where  zvoyage.zismain=1 ");


            // The flag is read back from the database rather than computed here, so the saved
            // setting matches the stored row.
            return AppSettings.saveOfflineMode(isOfflineMode(database));
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        // Reached only after an exception; the method then reports true even though the toggle may
        // not have happened.
        return true;
    }

    /**
     * Appends the main voyage's visible flights to the given list and returns that same list. Rows
     * are ordered by day and then start date. A JSON error stops the loop but keeps the flights
     * already added.
     */
    public static ArrayList<FlightDetails> addPlaneDestinations(ArrayList<FlightDetails> flights, Database database) {
        database.getClass().getName();
        new Diagnostics();

        Cursor cursor = null;

        try {
            final SimpleDateFormat displayDateFormat = DateFormats.createFormat();
            // Only plane destinations with both a departure code and an arrival code are selected;
            // the transport type is bound as "Plane".
            cursor = database.rawQuery("" +
                            " select zdestinations.zidmtrip as ZDS_ZIDM"
                            + ", zdestinations.zvisits as ZDEST_ZVISITS"

                            + " from zvoyage  "
                            + " left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip   "
                            + " where  zvoyage.zismain=1"
                            + " and zdestinations.ztransport_type= ? " +

                            " and ifnull(zdestinations.ZDEPARTURE_IATA,'')!=''  " +
                            "and ifnull(zdestinations.ZARRIVAL_IATA,'')!=''  " +
                            "order by  zdestinations.zday asc,zdestinations.zstartdate asc "

                    , new String[]{"Plane"});


            while (cursor != null && cursor.moveToNext()) {
                final String strDest = cursor.getString(cursor.getColumnIndex("ZDEST_ZVISITS"));
                if (!StringUtils.isBlank(strDest)) {
                    final FlightDetails flightDetails =
                            new FlightDetails(cursor.getInt(cursor.getColumnIndex("ZDS_ZIDM")),
                                    new JSONObject(strDest), displayDateFormat, database.context);

                    // Flights that FlightDetails marks hidden are parsed but not added.
                    if (!flightDetails.hidden) {
                        flights.add(flightDetails);
                    }
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return flights;
    }

    /**
     * Returns tab keys in a fixed order. COMING_TRIP is always first, even on error, and the
     * others are appended when matching voyages exist.
     */
    public static LinkedList<String> getTripTabs(Database database) {

        final LinkedList<String> tabs = new LinkedList<String>();
        try {
            final String filter =
                    new StringBuilder().
                            append(" AND (  ifnull(ZVOYAGE.zenddate,-1) < 1  or  ifnull(ZVOYAGE.zstartdate,-1) < 1  or ZVOYAGE.zenddate >= ").
                            append(" (abs(strftime('%s', datetime('now') ) )*1000 - 86400000) ").
                            append(
                                    ")"
                            ).toString();
            // The three subqueries answer: whether a traveler or tour_leader voyage ended more
            // than a day ago, whether a current voyage has another role, and whether a current
            // voyage has the approver role.
            final String sql = " select " +
                    "    (   SELECT ZVOYAGE.zidmtrip     FROM ZVOYAGE    " +
                    "where    zrole in ( ? ,?) " +
                    "  and (   ZVOYAGE.zenddate <   (abs(strftime('%s', datetime('now') ) )*1000 - 86400000) )   limit 1  )   as ZPASTRIP  " +

                    ", (  SELECT ZVOYAGE.zidmtrip     FROM ZVOYAGE    where    zrole not in ( ? ,?)  "
                    + filter
                    + " limit 1  )   as ZHASMYTRAVELERS  "

                    + " , (  SELECT ZVOYAGE.zidmtrip     FROM ZVOYAGE    " +
                    "where    zrole = ?  "

                    + filter
                    + " limit 1  )   as ZHASAPPOVER  "
                    + " ";

            // The five bound values fill the placeholders in order: two for the past check, two
            // for the not-in check and one for approver.
            final Cursor cursor = database.rawQuery(sql, new String[]{"traveler", "tour_leader", "traveler", "tour_leader", "approver"});
            tabs.add("COMING_TRIP");


            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex("ZPASTRIP")) > 0) {
                    tabs.add("PAST_TRIP");
                }
                // An approver voyage also passes the not-in check, so a current approver voyage
                // adds both APPROUVER and APPROUVAL_REQUEST.
                if (cursor.getInt(cursor.getColumnIndex("ZHASMYTRAVELERS")) > 0) {
                    tabs.add("APPROUVER");
                }
                if (cursor.getInt(cursor.getColumnIndex("ZHASAPPOVER")) > 0) {
                    tabs.add("APPROUVAL_REQUEST");
                }
            }
            AppUtils.closeCursor(cursor);


        } catch (Throwable ex) {
            AppUtils.logError(ex, false);
        }

        return tabs;
    }

    /**
     * Sets ZISSCHEDULED to 1 or 0. A voyageId above 0 targets that row; 0 or a negative id targets
     * the main voyage instead.
     */
    public static void setScheduled(final boolean keep, final Database database, final int voyageId) {
        try {
            database.execSql(" update zvoyage set ZISSCHEDULED= "
                    + (keep ? 1 : 0)
                    + " where " + (voyageId > 0 ?

                    " zvoyage.zidmtrip=" + voyageId
                    : "zvoyage.zismain=1"));
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
    }
}
