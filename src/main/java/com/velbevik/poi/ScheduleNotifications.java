/*
 * Keeps a voyage's schedule-notification relations in the local database and reads back the
 * schedule notifications for trips that have not yet fired. syncScheduleRelations replaces one
 * voyage's rows in ZSCHEDULENOTIFICATIONRELATION with rows parsed from a JSON array, stamps each
 * with the current user and that voyage, and stores the newest updated_at under a per-voyage
 * preference key. queryScheduleNotifications joins those relation rows to ZSCHEDULENOTIFICATION
 * and to the voyage's trip, destinations, accommodations and transport segments, and returns them
 * all in one cursor. Every branch of the query filters on ZSCHEDULENOTIFICATION.zobject, which is
 * null without a matching relation row. So a voyage yields rows only after its relations have been
 * synced.
 */
package com.velbevik.poi;

import android.content.Context;
import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.database.IndexImporter;
import com.velbevik.database.JsonMapper;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.schedule.ScheduleRelationRecord;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ScheduleNotifications extends DbColumns {

    /**
     * Returns the largest updated_at among the items that parsed, or -1 when data is null, empty
     * or no item parsed. For example, items with updated_at 100 and 250 return 250, and that same
     * value is stored in preferences.
     */
    public static long syncScheduleRelations(Context context, int voyageId, JSONArray data) {
        int userId = AppPreferences.getUserId(context);
        // Deleting every existing relation for the voyage first makes the sync a full replacement,
        // so relations missing from the new array are gone afterwards. The delete runs before the
        // null check on data, so a null array just clears the voyage's relations.
        SharePostDao.getInstance(context).delete("ZSCHEDULENOTIFICATIONRELATION", " zvoyageid =" + String.valueOf(voyageId), null);
        long lastUpdate = -1;
        int i = 0;
        // The null test sits in the loop condition, so a null array skips the loop and still
        // reaches the flush and the preference write below, with lastUpdate at -1.
        while (data != null && i < data.length()) {
            // Each item gets its own try, so a malformed entry is logged and skipped and the
            // remaining items are still processed.
            try {
                JSONObject item = data.optJSONObject(i);
                // optJSONObject yields null for an entry that is not an object, and such entries
                // are skipped without logging.
                if (item != null) {
                    ScheduleRelationRecord record = JsonMapper.getMapper().readValue(item.toString(), ScheduleRelationRecord.class);
                    // The user and voyage ids are set locally, overwriting any parsed values. This
                    // keeps the saved rows under the same zvoyageid that the delete above and the
                    // query joins use.
                    record.userId = userId;
                    record.voyageId = voyageId;
                    lastUpdate = Math.max(lastUpdate, record.updated_at);
                    IndexImporter.getInstance(context).save(record, false);
                }
            } catch (Exception ex) {
                AppUtils.logError(ex, false);
            }
            i++;
        }
        try {
            // flush is called once, after all items have been saved. It shares a try with the
            // preference write, so if flush throws, the timestamp is not stored.
            IndexImporter.getInstance(context).flush();
            // The key embeds the voyage id, so voyage 42 writes SCHEDULE_LNUD_42. A result of -1
            // is written as well, when nothing parsed.
            AppPreferences.getInstance(context).setLong(String.format("SCHEDULE_LNUD_%d", voyageId), lastUpdate);
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        return lastUpdate;
    }

    /**
     * Builds seven SELECTs, one per kind of notification target, each tagged with a constant
     * SCHEDULENOTIFICATION_QUERY_TYPE from 1 to 7. They are joined with UNION ALL and sorted. The
     * method returns the cursor, or null if anything throws, so callers must handle null and close
     * the cursor.
     */
    public static Cursor queryScheduleNotifications(int idMtrip, Database db) {
        try {
            // A positive idMtrip limits every branch to that voyage. Zero or a negative value
            // selects the voyages flagged zismain=1 instead.
            String where = (idMtrip > 0)
                    ? " zvoyage.zidmtrip= " + String.valueOf(idMtrip)
                    : " zvoyage.zismain=1 ";
            // Every branch starts with the same columns, because UNION ALL needs matching column
            // counts and positions. The group name comes from a correlated subquery with limit 1,
            // so one name is taken even when several ZGROUPINFO rows share the group id.
            String itemCols = " " +
                    " ZSCHEDULENOTIFICATION.zmessage as ZSCHEDULENOTIFICATION_ZMESSAGE" +
                    ", zvoyage.zname as ZVOYAGE_ZNAME " +
                    ", zvoyage.ZIDMTRIP as ZVOYAGE_ZIDMTRIP " +
                    ", zvoyage.ZSTARTDATE as ZVOYAGE_ZSTARTDATE " +
                    ", zvoyage.ZENDDATE as ZVOYAGE_ZENDDATE " +
                    ", ZSCHEDULENOTIFICATION.ZOBJECT as ZSCHEDULENOTIFICATION_ZOBJECT " +
                    ", ZSCHEDULENOTIFICATION.ZTRIGGER as ZSCHEDULENOTIFICATION_ZTRIGGER " +
                    ", ZSCHEDULENOTIFICATION.ZIDMTRIP as ZSCHEDULENOTIFICATION_ZIDMTRIP " +
                    ", ZSCHEDULENOTIFICATION.ZOBJECTSTATUS as ZSCHEDULENOTIFICATION_ZOBJECTSTATUS " +
                    ", ZSCHEDULENOTIFICATION.ZACTION as ZSCHEDULENOTIFICATION_ZACTION " +
                    ", ZSCHEDULENOTIFICATION.ZACTIONITEM as ZSCHEDULENOTIFICATION_ZACTIONITEM " +
                    ", ZSCHEDULENOTIFICATION.ZWEBLINK as ZSCHEDULENOTIFICATION_ZWEBLINK " +
                    ", ZSCHEDULENOTIFICATION.ZLOCATIONDATA as ZSCHEDULENOTIFICATION_ZLOCATIONDATA " +
                    ", ZSCHEDULENOTIFICATION.ZNAME as ZSCHEDULENOTIFICATION_ZNAME " +
                    ", ZSCHEDULENOTIFICATION.ZOFFSET as ZSCHEDULENOTIFICATION_ZOFFSET " +
                    ", ZSCHEDULENOTIFICATION.ZUNIT as ZSCHEDULENOTIFICATION_ZUNIT " +
                    ", ZSCHEDULENOTIFICATION.ZSENDAT as ZSCHEDULENOTIFICATION_ZSENDAT " +
                    ", " +
                    " ( select" +
                    " ZGROUPINFO.zname" +
                    " from ZGROUPINFO " +
                    " where ZGROUPINFO.zgroupid = zvoyage.ZGROUPID" +
                    " limit 1 " +
                    " ) as ZGROUPINFO_ACCOUNT_NAME";
            int userId = AppPreferences.getUserId(db.context);
            // Builds an id of the form cn_<voyage>_<user>_<schedule notification>_<target>, where
            // each branch fills %s with its own target id. For example, voyage 7, user 3, schedule
            // notification 12 and destination 40 give cn_7_3_12_40. Each branch left-joins
            // ZNOTIFICATION on ZSKU equal to this id and keeps rows whose ZFIRED is not 1, which
            // drops notifications already recorded as fired. Because the user id is part of the
            // id, fired records are kept apart per user.
            String notificationIdExpr = "'cn_' || zvoyage.zidmtrip  || '_'|| " + userId +
                    " || '_'|| ZSCHEDULENOTIFICATION.zidmtrip " +
                    " || '_'|| %s " +
                    " as znotificationid ";
            // Type 1 covers notifications whose object is 'trip' or 'specific_location'. The
            // target id is the voyage id itself, the DATA column is a single space, and the start
            // and end dates are the voyage's own.
            String qTrip = " SELECT " +
                    String.format(" '%d' as SCHEDULENOTIFICATION_QUERY_TYPE ", 1) +
                    " , " + itemCols +
                    " , ' ' as ZSCHEDULENOTIFICATION_DATA " +
                    " , " + String.format(notificationIdExpr, " zvoyage.zidmtrip ") +
                    " , zvoyage.ZSTARTDATE as ZSCHEDULENOTIFICATION_ZSTART_DATE " +
                    " , zvoyage.ZENDDATE as ZSCHEDULENOTIFICATION_ZENDDATE " +
                    " FROM zvoyage " +
                    " LEFT JOIN ZSCHEDULENOTIFICATIONRELATION on" +
                    " ZSCHEDULENOTIFICATIONRELATION.zvoyageid=zvoyage.zidmtrip " +
                    " LEFT JOIN ZSCHEDULENOTIFICATION on" +
                    " ZSCHEDULENOTIFICATION.zidmtrip=ZSCHEDULENOTIFICATIONRELATION.ZSCHEDULENOTIFICATION " +
                    " left join ZNOTIFICATION on ZNOTIFICATION.ZSKU=znotificationid " +
                    " WHERE " + where +
                    " and ifnull(ZNOTIFICATION.ZFIRED,0)!=1 " +
                    " and ZSCHEDULENOTIFICATION.zobject in ('trip','specific_location') ";
            // Type 2 gives one row per destination that has a guide SKU and is neither an
            // accommodation nor a transport leg. When the notification has a positive ZGUIDEID,
            // the destination's guide must match it; otherwise any guide passes. Notifications
            // with the 'location' trigger also need a radius of at least 0 on the destination.
            String qCustom = " SELECT " +
                    String.format(" '%d' as SCHEDULENOTIFICATION_QUERY_TYPE ", 2) +
                    " , " + itemCols +
                    // Concatenate destination details to ZSCHEDULENOTIFICATION_DATA in such pattern:
                    // name ||'---###---'|| lat ||'---###---'|| lon ||'---###---'|| vis ||'---###---'|| sku ||'---###---'|| destId ||'---###---'|| acomId ||'---###---'|| radius ||'---###---'|| startTime ||'---###---'|| endTime
                    " ,    IFNULL(DEST.ZGUIDENAME,  IFNULL( DEST.ZNAME,' ') ) ||'---###---'|| " +
                    nonEmptyExpression("DEST.ZLATITUDE") + " ||'---###---'|| " +
                    nonEmptyExpression("DEST.ZLONGITUDE") + " ||'---###---'|| " +
                    nonEmptyExpression("DEST.ZVISITS") + " ||'---###---'||  DEST.ZGUIDESKU  ||'---###---'||  DEST.ZIDMTRIP  ||'---###---'|| " +
                    nonEmptyExpression("DEST.ZIDMTRIPACCOMMODATION") + " ||'---###---'|| " +
                    nonEmptyExpression("DEST.ZRADIUS") + " ||'---###---'|| " +
                    nonEmptyExpression("DEST.ZSTARTTIME") + " ||'---###---'|| " +
                    nonEmptyExpression("DEST.ZENDTIME") + " as ZSCHEDULENOTIFICATION_DATA " +
                    " , " + String.format(notificationIdExpr, " DEST.zidmtrip ") +
                    " , DEST.ZSTARTDATE as ZSCHEDULENOTIFICATION_ZSTART_DATE " +
                    " , DEST.ZENDDATE as ZSCHEDULENOTIFICATION_ZENDDATE " +
                    " FROM zvoyage " +
                    " LEFT JOIN zdestinations DEST on DEST.zvoyageid=zvoyage.zidmtrip " +
                    " LEFT JOIN ZSCHEDULENOTIFICATIONRELATION on" +
                    " ZSCHEDULENOTIFICATIONRELATION.zvoyageid=zvoyage.zidmtrip " +
                    " LEFT JOIN ZSCHEDULENOTIFICATION on" +
                    " ZSCHEDULENOTIFICATION.zidmtrip=ZSCHEDULENOTIFICATIONRELATION.ZSCHEDULENOTIFICATION " +
                    " LEFT JOIN zguide on zguide.zsku=DEST.ZGUIDESKU " +
                    " left join ZNOTIFICATION on ZNOTIFICATION.ZSKU=znotificationid " +
                    " WHERE  " + where +
                    " " +
                    " and ifnull(ZNOTIFICATION.ZFIRED,0)!=1 " +
                    " and ifnull(DEST.ZGUIDESKU,'')!='' " +
                    " and case when ifnull(ZSCHEDULENOTIFICATION.ZGUIDEID,-1)>0 then " +
                    " zguide.zidmtrip=ZSCHEDULENOTIFICATION.ZGUIDEID else 1==1 end " +
                    " " +
                    " and ifnull(DEST.ZISACCOMMODATION,0)=0 " +
                    " and ifnull(DEST.ztransport_type,'')='' " +
                    " and ZSCHEDULENOTIFICATION.zobject = 'destination' " +
                    " and case when ZSCHEDULENOTIFICATION.ztrigger='location'" +
                    " then ifnull(DEST.ZRADIUS,-1)>=0  else 1==1 end ";
            // Type 3 covers accommodations with a positive id, matched to 'accommodation' objects
            // or 'hotel' segments. DATA packs ten '---###---'-separated fields: id, name, check-in
            // time, check-out time, latitude, longitude, POI key, guide SKU, cancellation
            // conditions and benefits. The name is the translated name, or zname when the
            // translation is null or empty. The POI is matched by whichever key is set: share id,
            // trip id or local id. AND binds tighter than OR, so each key test pairs with its own
            // equality. The guide is reached through the POI's city, which must have region type
            // 'city'.
            String qAccom = " SELECT " +
                    String.format(" '%d' as SCHEDULENOTIFICATION_QUERY_TYPE ", 3) +
                    " , " + itemCols +
                    " , zaccommodation.zidmtrip " +
                    " ||'---###---'||  coalesce( NULLIF(  (" + TripQueries.buildUserPoiTranslationSubquery() + " )  ,''),ZACCOMMODATION.zname) " +
                    " ||'---###---'|| " + nonEmptyExpression("zaccommodation.ZCHECKINTIME") +
                    " ||'---###---'|| " + nonEmptyExpression("zaccommodation.ZCHECKOUTTIME") +
                    " ||'---###---'|| " + nonEmptyExpression("zpoi.zlatitude") +
                    " ||'---###---'|| " + nonEmptyExpression("zpoi.zlongitude") +
                    " ||'---###---'|| " + nonEmptyExpression("zpoi.z_pk") +
                    " ||'---###---'|| " + nonEmptyExpression("zguide.zsku") +
                    " ||'---###---'|| " + nonEmptyExpression("zaccommodation.ZCANCELLATION_CONDITIONS") +
                    " ||'---###---'|| " + nonEmptyExpression("zaccommodation.ZBENEFITS") +
                    " as ZSCHEDULENOTIFICATION_DATA " +
                    " , " + String.format(notificationIdExpr, " zaccommodation.zidmtrip ") +
                    " , zaccommodation.ZSTARTDATE as ZSCHEDULENOTIFICATION_ZSTART_DATE " +
                    " , zaccommodation.ZENDDATE as ZSCHEDULENOTIFICATION_ZENDDATE " +
                    " FROM zvoyage " +
                    " LEFT JOIN zaccommodation on" +
                    " zaccommodation.zvoyageid=zvoyage.zidmtrip " +
                    " LEFT JOIN ZSCHEDULENOTIFICATIONRELATION on" +
                    " ZSCHEDULENOTIFICATIONRELATION.zvoyageid=zvoyage.zidmtrip " +
                    " LEFT JOIN ZSCHEDULENOTIFICATION on" +
                    " ZSCHEDULENOTIFICATION.zidmtrip=ZSCHEDULENOTIFICATIONRELATION.ZSCHEDULENOTIFICATION " +
                    " left join zpoi on" +
                    " ifnull(ZACCOMMODATION.zpoiidshare,-1)>0 and zpoi.zidshare=ZACCOMMODATION.zpoiidshare" +
                    " or ifnull(ZACCOMMODATION.zpoi,-1)>0 and zpoi.zidmtrip=ZACCOMMODATION.zpoi or" +
                    " ifnull(ZACCOMMODATION.zpoiidlocal,'')!='' and zpoi.zidlocal=ZACCOMMODATION.zpoiidlocal\n" +
                    " left join zregiontype on" +
                    " zregiontype.zsku='city' " +
                    " left join zcity on" +
                    " zpoi.zcity=zcity.zidmtrip and zregiontype.zidmtrip=zcity.zregiontype " +
                    " left join zguide on zguide.zidmtrip=zcity.zguide " +
                    "  left join ZNOTIFICATION on ZNOTIFICATION.ZSKU=znotificationid " +
                    " WHERE  " + where +
                    " AND  zaccommodation.zidmtrip>0 " +
                    "  and ifnull(ZNOTIFICATION.ZFIRED,0)!=1 " +
                    " AND" +
                    " (  ZSCHEDULENOTIFICATION.zobject = 'accommodation' " +
                    " or ( ZSCHEDULENOTIFICATION.zobject='segment'" +
                    " and ZSCHEDULENOTIFICATION.zsegment='hotel'" +
                    " )) ";
            // Type 4 covers 'Plane' legs, matched by 'flight' segments or by departure and arrival
            // airport objects. DATA holds the leg's zvisits. Unlike the other branches, the dates
            // come from the _tzr start and end columns.
            String qPlane = " SELECT " +
                    String.format(" '%d' as SCHEDULENOTIFICATION_QUERY_TYPE ", 4) +
                    " ," + itemCols +
                    " , DESTPLANE.zvisits  " +
                    " as ZSCHEDULENOTIFICATION_DATA " +
                    " , " + String.format(notificationIdExpr, " DESTPLANE.zidmtrip ") +
                    " , DESTPLANE.zstartdate_tzr as ZSCHEDULENOTIFICATION_ZSTART_DATE " +
                    " , DESTPLANE.ZENDDATE_tzr as ZSCHEDULENOTIFICATION_ZENDDATE " +
                    " FROM zvoyage " +
                    " LEFT JOIN zdestinations DESTPLANE on" +
                    " DESTPLANE.zvoyageid=zvoyage.zidmtrip " +
                    " LEFT JOIN ZSCHEDULENOTIFICATIONRELATION on" +
                    " ZSCHEDULENOTIFICATIONRELATION.zvoyageid=zvoyage.zidmtrip " +
                    " LEFT JOIN ZSCHEDULENOTIFICATION on" +
                    " ZSCHEDULENOTIFICATION.zidmtrip=ZSCHEDULENOTIFICATIONRELATION.ZSCHEDULENOTIFICATION " +
                    " left join ZNOTIFICATION on ZNOTIFICATION.ZSKU=znotificationid " +
                    " WHERE  " + where + " " +
                    " and ifnull(ZNOTIFICATION.ZFIRED,0)!=1 " +
                    " and DESTPLANE.ztransport_type='Plane' " +
                    " and (  (ZSCHEDULENOTIFICATION.zobject = 'segment'" +
                    " and ZSCHEDULENOTIFICATION.zsegment = 'flight'" +
                    " ) " +
                    " or ZSCHEDULENOTIFICATION.zobject = 'departure_airport' " +
                    " or ZSCHEDULENOTIFICATION.zobject = 'arrival_airport' " +
                    " ) ";
            // Type 5 covers 'Car' legs, matched by 'car_rental' segments or by the drop-off and
            // pick-up objects. It has the same shape as the plane branch, but uses the plain start
            // and end dates.
            String qCar = " SELECT " +
                    String.format(" '%d' as SCHEDULENOTIFICATION_QUERY_TYPE ", 5) +
                    " , " + itemCols +
                    " , DESTCAR.zvisits  " +
                    " as ZSCHEDULENOTIFICATION_DATA " +
                    " , " + String.format(notificationIdExpr, " DESTCAR.zidmtrip ") +
                    " , DESTCAR.ZSTARTDATE as ZSCHEDULENOTIFICATION_ZSTART_DATE " +
                    " , DESTCAR.ZENDDATE as ZSCHEDULENOTIFICATION_ZENDDATE " +
                    " FROM zvoyage " +
                    " LEFT JOIN zdestinations DESTCAR on DESTCAR.zvoyageid=zvoyage.zidmtrip " +
                    " LEFT JOIN ZSCHEDULENOTIFICATIONRELATION on" +
                    " ZSCHEDULENOTIFICATIONRELATION.zvoyageid=zvoyage.zidmtrip " +
                    " LEFT JOIN ZSCHEDULENOTIFICATION on" +
                    " ZSCHEDULENOTIFICATION.zidmtrip=ZSCHEDULENOTIFICATIONRELATION.ZSCHEDULENOTIFICATION " +
                    " left join ZNOTIFICATION on ZNOTIFICATION.ZSKU=znotificationid " +
                    " WHERE  " + where + " " +
                    " and ifnull(ZNOTIFICATION.ZFIRED,0)!=1 " +
                    " and DESTCAR.ztransport_type='Car' " +
                    " and (  (ZSCHEDULENOTIFICATION.zobject = 'segment'" +
                    " and ZSCHEDULENOTIFICATION.zsegment = 'car_rental'" +
                    " ) " +
                    " or ZSCHEDULENOTIFICATION.zobject = 'car_rental_drop-off' " +
                    " or ZSCHEDULENOTIFICATION.zobject = 'car_rental_pick-up' " +
                    " ) ";
            // Type 6 covers 'Train' legs, matched by 'train' segments or by departure and arrival
            // station objects.
            String qTrain = " SELECT " +
                    String.format(" '%d' as SCHEDULENOTIFICATION_QUERY_TYPE ", 6) +
                    " , " + itemCols +
                    " , DESTTRAIN.zvisits  " +
                    "  as ZSCHEDULENOTIFICATION_DATA " +
                    " , " + String.format(notificationIdExpr, " DESTTRAIN.zidmtrip ") +
                    " , DESTTRAIN.ZSTARTDATE as ZSCHEDULENOTIFICATION_ZSTART_DATE " +
                    " , DESTTRAIN.ZENDDATE as ZSCHEDULENOTIFICATION_ZENDDATE " +
                    " FROM zvoyage " +
                    " LEFT JOIN zdestinations DESTTRAIN on DESTTRAIN.zvoyageid=zvoyage.zidmtrip " +
                    " LEFT JOIN ZSCHEDULENOTIFICATIONRELATION on" +
                    " ZSCHEDULENOTIFICATIONRELATION.zvoyageid=zvoyage.zidmtrip " +
                    " LEFT JOIN ZSCHEDULENOTIFICATION on" +
                    " ZSCHEDULENOTIFICATION.zidmtrip=ZSCHEDULENOTIFICATIONRELATION.ZSCHEDULENOTIFICATION " +
                    " left join ZNOTIFICATION on ZNOTIFICATION.ZSKU=znotificationid " +
                    " WHERE  " + where + " " +
                    " and ifnull(ZNOTIFICATION.ZFIRED,0)!=1 " +
                    " and DESTTRAIN.ztransport_type='Train' " +
                    " and (  (ZSCHEDULENOTIFICATION.zobject = 'segment'" +
                    " and ZSCHEDULENOTIFICATION.zsegment = 'train'" +
                    " ) " +
                    " or ZSCHEDULENOTIFICATION.zobject = 'departure_train_station' " +
                    " or ZSCHEDULENOTIFICATION.zobject = 'arrival_train_station' " +
                    " ) ";
            // Type 7 covers legs with a positive zcruiseid and transport type 'cruise_type',
            // matched only by 'cruise' segments.
            String qCruise = " SELECT " +
                    String.format(" '%d' as SCHEDULENOTIFICATION_QUERY_TYPE ", 7) +
                    " , " + itemCols +
                    " , DESTCRUISE.zvisits  " +
                    " as ZSCHEDULENOTIFICATION_DATA " +
                    " , " + String.format(notificationIdExpr, " DESTCRUISE.zidmtrip ") +
                    " , DESTCRUISE.ZSTARTDATE as ZSCHEDULENOTIFICATION_ZSTART_DATE " +
                    " , DESTCRUISE.ZENDDATE as ZSCHEDULENOTIFICATION_ZENDDATE " +
                    " FROM zvoyage " +
                    " LEFT JOIN zdestinations DESTCRUISE on" +
                    " DESTCRUISE.zvoyageid=zvoyage.zidmtrip " +
                    " LEFT JOIN ZSCHEDULENOTIFICATIONRELATION on" +
                    " ZSCHEDULENOTIFICATIONRELATION.zvoyageid=zvoyage.zidmtrip " +
                    " LEFT JOIN ZSCHEDULENOTIFICATION on" +
                    " ZSCHEDULENOTIFICATION.zidmtrip=ZSCHEDULENOTIFICATIONRELATION.ZSCHEDULENOTIFICATION " +
                    " left join ZNOTIFICATION on ZNOTIFICATION.ZSKU=znotificationid " +
                    " WHERE  " + where + " " +
                    " and ifnull(ZNOTIFICATION.ZFIRED,0)!=1 " +
                    " AND DESTCRUISE.zcruiseid>0" +
                    " AND DESTCRUISE.ztransport_type='cruise_type' " +
                    " AND " +
                    " (  ZSCHEDULENOTIFICATION.zobject = 'segment' " +
                    " and ZSCHEDULENOTIFICATION.zsegment = 'cruise' " +
                    " ) ";
            // In a compound SELECT the ORDER BY sorts the whole union, not just the last branch.
            // Rows are grouped by trigger, then by schedule notification id, then by start date
            // and end date.
            String order = " ORDER BY " +
                    " ZSCHEDULENOTIFICATION.ztrigger ASC ," +
                    " ZSCHEDULENOTIFICATION_ZIDMTRIP ASC ," +
                    " ZSCHEDULENOTIFICATION_ZSTART_DATE ASC ," +
                    " ZSCHEDULENOTIFICATION_ZENDDATE ASC ";
            String query =
                    qTrip + " UNION ALL " +
                            qCustom + " UNION ALL " +
                            qAccom + " UNION ALL " +
                            qPlane + " UNION ALL " +
                            qCar + " UNION ALL " +
                            qTrain + " UNION ALL " +
                            qCruise +
                            order;
            // No bind arguments are passed, because all values are already concatenated into the
            // SQL text.
            return db.rawQuery(query, null);
        } catch (Throwable ex) {
            AppUtils.logError(ex, false);
            return null;
        }
    }
}
