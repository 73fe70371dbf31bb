/*
 * Maps rows of the ZTRIP table to Trip objects and runs the SQL that reads, writes and reorganises
 * trips and their ZVISIT rows through the app's Database wrapper. The main trip is kept in a
 * static cache. loadMain fills it from queryMain, which builds and saves a new main trip when no
 * row matches, and the update helpers patch the cached copy after writing, so readers see the
 * change without a reload. Writes that make a trip main first clear zismain on all rows, and
 * several writes drop the static caches so the next read queries again. The list queries hand
 * their cursor to the caller, while most other methods close their own cursors and log any
 * Throwable, returning a fallback value instead of throwing. Instance methods derive the day count
 * and the current calendar date from the stored start and end dates, caching converted millisecond
 * values until a setter replaces the dates.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SharePostDao;
import com.velbevik.database.SqlFragments;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.StringUtils;
import com.velbevik.geo.GeoUtils;
import com.velbevik.time.TimeUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Instance fields carry ZTRIP columns between readFromCursor and save, plus three visit flags
 * computed by the load queries; the static fields are caches shared by every caller in the
 * process.
 */
public class Trip {

    /**
     * -1 marks a trip with no stored row; save includes z_pk only when this is positive.
     */
    public int primaryKey = -1;
    /**
     * One-based: getCurrentDate compares it with i + 1, so day 1 is the start date itself.
     */
    public int currentDay = 1;
    public int currentPeriod = 1;
    /**
     * Set to the construction time; readFromCursor replaces it with the stored ZCREATEDAT passed
     * through StringUtils.toLocalTime.
     */
    public long createdAt = System.currentTimeMillis();
    public String name = "";
    public boolean shouldShare = true;
    public boolean shareIncludePictures = true;
    public boolean shareIncludeNotes = true;
    public boolean shouldPublish = true;
    public boolean isMain = false;
    /**
     * hasVisit, hasVisitOnly and hasVisitInCd come only from the computed columns of the load
     * queries; save never writes them.
     */
    public boolean hasVisit = false;
    public boolean hasVisitOnly = false;
    public boolean hasVisitInCd = false;
    public String webPage = "";
    public int userId = -1;
    public int shareId = -1;
    public int guideId = -1;
    public boolean isActive = false;
    /**
     * Each new instance gets its own id; readFromCursor can overwrite it with the stored ZIDLOCAL,
     * and save writes a freshly generated id whenever this is null.
     */
    public String localId = StringUtils.generateId();
    /**
     * Raw stored values, with 0 meaning no date; change them through setEndDate and setStartDate
     * so the millisecond caches are reset.
     */
    public long endDate = 0L;
    public long startDate = 0L;

    /**
     * -1 means not computed yet; getStartMillis fills it only when startDate is positive, so a
     * trip without a start date keeps returning -1.
     */
    private long startMillisCache = -1;

    private long endMillisCache = -1;

    /**
     * Filled by loadMain and saveAndCache, nulled by clearCache, and patched field by field by
     * updateCurrentPosition, updatePeriod, updateName and updateCurrentDay.
     */
    private static Trip mainCache;

    /**
     * templateCached tells an entry loaded by setTemplateTrip, which may be a default Trip, apart
     * from one never loaded; clearTemplate and clearCache reset both fields together.
     */
    private static Trip templateCache;
    private static boolean templateCached;

    /**
     * Resets the trip flags on POIs of the selected guide's city, deletes the current user's
     * visits from the main trip, then refreshes timestamps and reloads the main cache; returns
     * true only if the POI update changed at least one row and the visit delete reported success.
     */
    public static boolean resetMainTrip(Database aDatabase) {
        ContentValues values = new ContentValues();
        boolean isSuccess = false;

        try {
            // Both flags go back to 0 for every POI that matches the condition built below.
            values.put("ZUSEDINTRIP", 0);
            values.put("ZMANUALLYDELETEDFROMTRIP", 0);
            // The user id is read once and used by both the POI exclusion and the visit owner
            // filter, so both steps see the same user.
            int trCreatorId = AppPreferences.getUserId(aDatabase.context);
            // Selects POIs marked used, or manually deleted with NULL counted as deleted; the
            // string ends inside an open IN subquery that checkFilter completes.
            String whereCond = " (ZUSEDINTRIP=1 OR (ZPOI.zmanuallydeletedfromtrip=1 " +
                    "OR ZPOI.zmanuallydeletedfromtrip is Null)) " +
                    " AND  zpoi.zcity IN ( SELECT city.zidmtrip FROM ";

            // Picks one city row belonging to the selected guide whose region type has sku 'city';
            // because of LIMIT 1, only POIs of that single city are reset.
            String checkFilter = "zguide  LEFT JOIN zregiontype ON zregiontype.zsku='city'" +
                    "  LEFT JOIN zcity city ON city.zguide=zguide.zidmtrip AND " +
                    "zregiontype.zidmtrip=city.zregiontype  WHERE  zguide.zidmtrip=city.zguide AND " +
                    "zguide.zisselected=1 LIMIT 1) ";
            // POIs that have a visit whose creator is positive and differs from the current user
            // are left untouched, so another user's planned POIs keep their flags; the result is
            // true only when more than zero rows changed.
            if (!(aDatabase.update("ZPOI",
                            whereCond
                                    + checkFilter
                                    + " and zpoi." +
                                    "zidmtrip not in ( select  zvisit.zpoi   from " +
                                    " zvisit where zvisit.ZCREATORID>0 and zvisit.ZCREATORID!="+trCreatorId+") "
                            ,
                    values)>0)){

                isSuccess=false;
            }else {
                isSuccess=true;
            }
            // Targets visits of the main trip. With a positive user id, only visits without a
            // creator or created by this user are deleted; with user id 0 or below the owner
            // filter is omitted and every visit of the main trip goes.
            String whereClause = " zvisit.ztrip IN (select z_pk FROM ztrip WHERE ztrip.zismain=1 ) " +
                    ((trCreatorId > 0) ? " and (ifnull(ZVISIT.ZCREATORID,-1)==-1 or ZVISIT.ZCREATORID=" + trCreatorId + ")" : "");

            // A failed delete forces the result to false even when the POI update succeeded.
            if (!aDatabase.deleteRows("ZVISIT", whereClause)) {
                isSuccess = isSuccess & false;
            }
            // The cache is reloaded with anUseCache false after the deletes, so the cached
            // hasVisit flags match the new visit set.
            touchActiveTrips(aDatabase);
            loadMain(aDatabase, false);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            // Runs on success and after a logged exception alike.
            values.clear();
        }

        return isSuccess;
    }

    /**
     * Stamps ZUPDATEDAT with the current time on main, active, non-template trips of the selected
     * guide; true when at least one row changed, false when none matched or the update threw.
     */
    public static boolean touchActiveTrips(Database aDatabase) {
        ContentValues values = new ContentValues();
        boolean isSuccess = false;

        try {
            values.put("ZUPDATEDAT", System.currentTimeMillis());
            if (aDatabase.update("ZTRIP", "ztrip.zismain=1 AND " +
                            "ZTRIP.zisactive=1 AND " +
                            "ZTRIP.ZISTEMPLATE!=1" +
                            " AND ztrip.zguide IN ( SELECT zguide.zidmtrip FROM zguide WHERE zguide.zisselected=1 )",
                    values) > 0) {
                isSuccess = true;
            }

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            values.clear();
        }

        return isSuccess;
    }

    /**
     * Deletes visits from the trip or trips whose zidshare equals aOldUserShareId, keeping only
     * the current user's own visits that are not in an accommodation period.
     */
    public static boolean clearVisits(int aOldUserShareId, Database aDatabase) {

        try {
            // A visit goes when its period type is an accommodation or its creator differs from
            // the current user. Example: user 5 — a visit with NULL creator becomes -1 through
            // ifnull, -1 != 5, so it is deleted; a visit created by 5 in a non-accommodation
            // period is kept.
            String whereClause = " ztrip IN (select z_pk FROM ztrip WHERE zidshare="+aOldUserShareId+
                    ") and (  zperiodType IN (SELECT zidmtrip FROM ZPERIODTYPE" +
                    " WHERE ZISACCOMMODATION=1)  or   ifnull(" +
                    "ZVISIT.ZCREATORID,-1)!="+
                    AppPreferences.getUserId(aDatabase.context)+")";


            aDatabase.deleteRows("ZVISIT",
                    whereClause);

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }

        // The method returns true on every path, including after a logged exception, so the value
        // does not report whether rows were deleted.
        return true;
    }

    /**
     * Returns the cached main trip, querying only when the cache is empty.
     */
    public static Trip getMain(Database aDatabase) {
        return Trip.loadMain(aDatabase, true);
    }

    /**
     * The cache is replaced when empty or when anUseCache is false; queryMain may have created and
     * saved a new main trip, so the result is never null unless queryMain itself returns null.
     */
    public static Trip loadMain(Database aDatabase, boolean anUseCache) {
        if ((mainCache == null) || anUseCache == false) {
            mainCache = queryMain(aDatabase);
        }
        return mainCache;
    }

    /**
     * Same as loadMain with the same arguments.
     */
    public static Trip getMainTrip(Database aDatabase, boolean anUseCache) {
        return loadMain(aDatabase, anUseCache);
    }

    /**
     * Drops the main and template caches, so the next getMain runs queryMain again.
     */
    public static void clearCache() {
        templateCached = false;
        mainCache = null;
        templateCache = null;
    }

    /**
     * Removes the stored template share id as well as the in-memory template, unlike clearCache,
     * which leaves preferences alone.
     */
    public static void clearTemplate(Context context) {
        AppPreferences.getInstance(context).removeKey("TRIP_TEMPLATE_ID_SHARE");
        templateCached = false;
        templateCache = null;
    }

    /**
     * Persists the share id before loading; if no ZTRIP row has that id, the cache holds a default
     * Trip with primaryKey -1 and templateCached is still true.
     */
    public static void setTemplateTrip(int anIdShare, Database aDatabase) {
        AppPreferences.getInstance(aDatabase.context).writeInt("TRIP_TEMPLATE_ID_SHARE", anIdShare);
        templateCache = loadByShareId(anIdShare, aDatabase);
        templateCached = true;
    }

    /**
     * Loads the first trip whose zidshare equals anIdShare, including the three computed visit
     * flags; returns a default Trip with primaryKey -1 when nothing matches or the query fails.
     */
    public static Trip loadByShareId(int anIdShare, Database aDatabase) {
        Trip tripToReturn = new Trip();

        Cursor cursor = null;

        try {
            // ZVISIT_HAS_VISIT finds any visit of the trip and ZVISIT_HAS_VISIT_ONLY any visit in
            // a non-accommodation period; a visit without a matching period type is excluded there
            // because a NULL ZISACCOMMODATION fails the != 1 test. ZVISIT_HAS_VISIT_IN_CD takes
            // the first of three lookups that yields a POI key, matching the POI by zidmtrip, then
            // zidshare, then zidlocal, each limited to the current day and to active, unhidden
            // POIs with non-zero coordinates.
            String querySQL = " SELECT " + LocalizedColumn.columns(LocalizedColumn.TRIP_COLUMNS) + ", (select ZVISIT.Z_pk FROM zvisit WHERE ZVISIT.Ztrip= ztrip.z_pk LIMIT 1) AS ZVISIT_HAS_VISIT " +
                    ", (SELECT zvisit.z_pk FROM zvisit LEFT JOIN zperiodtype ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE " +
                    "WHERE zperiodtype.ZISACCOMMODATION !=1 AND zvisit.ztrip=Ztrip.z_pk) AS ZVISIT_HAS_VISIT_ONLY " +
                    ",  (  select coalesce(   ( SELECT zpoi.z_pk FROM zvisit   left join zpoi on zpoi.zidmtrip=zvisit.zpoi " +
                    "   where  zvisit.ztrip=ztrip.z_pk  and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0 " +
                    " and ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)    limit 1  ) " +
                    " ,(  SELECT zpoi.z_pk FROM zvisit   left join zpoi on   zpoi.zidshare=zvisit.zpoiidshare " +
                    "   where    zvisit.ztrip=ztrip.z_pk and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0 and zpoi.zisactive=1 " +
                    " and     ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)    limit 1 ) " +
                    " ,( SELECT zpoi.z_pk  FROM zvisit   left join zpoi on  ifnull(zpoi.zidlocal,-1)>0  and ZPOI.zidlocal=ZVISIT.zpoiidlocal " +
                    " where  zvisit.ztrip=ztrip.z_pk  and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0   and zpoi.zisactive=1 " +
                    " and    ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  limit 1 )  )  ) AS ZVISIT_HAS_VISIT_IN_CD";


            // The share id is concatenated as an integer; when several rows share it, only the
            // first row returned is read.
            querySQL = querySQL+
                    " FROM ztrip WHERE ztrip.zidshare=" + anIdShare;

            cursor = aDatabase.rawQuery(querySQL, null);

            // The inner finally closes the cursor whether or not a row was read; if rawQuery
            // throws, there is no cursor to close.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        readFromCursor(tripToReturn, cursor);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }

        return tripToReturn;
    }

    /**
     * Reads columns by name, so the cursor must carry all base trip columns plus the three
     * computed ZVISIT_HAS_VISIT* aliases; only the SELECT lists of loadByShareId and queryMain
     * provide them.
     */
    private static void readFromCursor(Trip aTripToReturn, Cursor aCursor) {
        aTripToReturn.primaryKey = aCursor.getInt(aCursor.getColumnIndex("Z_PK"));
        aTripToReturn.currentDay = aCursor.getInt(aCursor.getColumnIndex("ZCURRENTDAYNUMBER"));
        aTripToReturn.currentPeriod = aCursor.getInt(aCursor.getColumnIndex("ZCURRENTPERIOD"));
        aTripToReturn.duration = aCursor.getLong(aCursor.getColumnIndex("ZDURATION"));
        aTripToReturn.shouldPublish = (aCursor.getInt(aCursor.getColumnIndex("ZSHOULDPUBLISH")) == 1);
        aTripToReturn.shouldShare = (aCursor.getInt(aCursor.getColumnIndex("ZSHOULDSHARE")) == 1);
        aTripToReturn.shareIncludeNotes = (aCursor.getInt(aCursor.getColumnIndex("ZSHAREINCLUDENOTES")) == 1);
        aTripToReturn.shareIncludePictures = (aCursor.getInt(aCursor.getColumnIndex("ZSHAREINCLUDEPICTURES")) == 1);
        aTripToReturn.isMain = (aCursor.getInt(aCursor.getColumnIndex("ZISMAIN")) == 1);
        aTripToReturn.isActive = (aCursor.getInt(aCursor.getColumnIndex("ZISACTIVE")) == 1);
        aTripToReturn.isTemplate = (aCursor.getInt(aCursor.getColumnIndex("ZISTEMPLATE")) == 1);
        aTripToReturn.webPage = aCursor.getString(aCursor.getColumnIndex("ZWEBPAGE"));
        aTripToReturn.sharedAt = aCursor.getLong(aCursor.getColumnIndex("ZSHAREDAT"));
        aTripToReturn.updatedAt = aCursor.getLong(aCursor.getColumnIndex("ZUPDATEDAT"));
        aTripToReturn.localId = aCursor.getString(aCursor.getColumnIndex("ZIDLOCAL"));
        aTripToReturn.shareId = aCursor.getInt(aCursor.getColumnIndex("ZIDSHARE"));
        // The setters are used instead of direct assignment so any cached millisecond values from
        // an earlier state are invalidated.
        aTripToReturn.setEndDate(aCursor.getLong(aCursor.getColumnIndex("ZENDDATE")));
        aTripToReturn.setStartDate(aCursor.getLong(aCursor.getColumnIndex("ZSTARTDATE")));
        // Stored ZCREATEDAT goes through StringUtils.toLocalTime with true; save writes it back
        // through the same helper with false.
        aTripToReturn.createdAt = StringUtils.toLocalTime(aCursor.getLong(aCursor.getColumnIndex("ZCREATEDAT")), true);
        aTripToReturn.name = aCursor.getString(aCursor.getColumnIndex("ZNAME"));
        // The computed columns hold a visit or POI primary key when a match exists, so a positive
        // value sets the flag.
        aTripToReturn.hasVisit = (aCursor.getInt(aCursor.getColumnIndex("ZVISIT_HAS_VISIT")) > 0);
        aTripToReturn.hasVisitOnly = (aCursor.getInt(aCursor.getColumnIndex("ZVISIT_HAS_VISIT_ONLY")) > 0);
        aTripToReturn.hasVisitInCd = (aCursor.getInt(aCursor.getColumnIndex("ZVISIT_HAS_VISIT_IN_CD")) > 0);
        aTripToReturn.guideId = aCursor.getInt(aCursor.getColumnIndex("ZGUIDE"));
    }

    /**
     * Looks up the local primary key for a share id; -1 means not found, not applicable or failed.
     */
    public static int findPrimaryKey(int anIdShare, Database aDatabase) {
        int idPrimaryToReturn = -1;

        // Share ids of 0 or below never match a row, so the query is skipped.
        if (anIdShare <= 0) {
            AppUtils.closeCursor(null);
            return idPrimaryToReturn;
        }

        Cursor cursor = null;

        try {
            cursor = aDatabase.query("ztrip",
                    new String[]{"z_pk"},
                    "zidshare=" + anIdShare,
                    null);

            // Only the first matching row is used when several trips share the id.
            if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                idPrimaryToReturn = cursor.getInt(0);
            }

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }

        return idPrimaryToReturn;
    }

    /**
     * Builds an active, non-main trip for the share id and saves it with the update date but
     * without a re-query, so the returned object still has primaryKey -1 and the default field
     * values.
     */
    public static Trip createForShare(int anIdShare, Database aDatabase) {
        Trip tripToReturn = new Trip();
        tripToReturn.isActive = true;
        tripToReturn.isMain = false;
        tripToReturn.shareId = anIdShare;

        tripToReturn = save(tripToReturn, true, false, aDatabase);

        return tripToReturn;
    }

    /**
     * Makes one trip the main one by key; negative keys are refused without touching the database.
     */
    public static boolean setMain(int anIdTrip, Database aDatabase) {
        if (anIdTrip < 0) {
            return false;
        }

        ContentValues values = new ContentValues();

        boolean isSuccess = false;

        try {
            // All main flags are cleared first so, after the update, only the row with z_pk =
            // anIdTrip is main; if that key does not exist, no trip is main and the result is
            // false.
            clearMainFlags(aDatabase);

            values.put("zismain", "1");
            if (aDatabase.update("ZTRIP",
                    "z_pk=" + anIdTrip,
                    values) > 0) {
                isSuccess = true;
            }

            // The caches are dropped so the next getMain reads the newly marked row instead of the
            // old main trip.
            clearCache();
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            values.clear();
        }

        return isSuccess;
    }

    /**
     * Sets zismain to 0 on every row that had another value; true only when at least one row
     * changed.
     */
    private static boolean clearMainFlags(Database aDatabase) {
        ContentValues values = new ContentValues();
        boolean isSuccess = false;

        try {
            values.put("zismain", "0");
            if (aDatabase.update("ZTRIP",
                    "zismain!=0",
                    values) > 0) {
                isSuccess = true;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            // Caches are cleared even when the update fails, so a later read never returns a trip
            // whose main flag was just removed.
            clearCache();
            values.clear();
        }

        return isSuccess;
    }

    /**
     * Saves with a re-query and stores the re-read main trip in mainCache; the return value is
     * always true and says nothing about whether the write succeeded.
     */
    public static boolean saveAndCache(Trip aTrip, boolean anUpdateDate, Database aDatabase) {
        mainCache = save(aTrip, anUpdateDate, true, aDatabase);
        return true;
    }

    /**
     * Writes the trip with INSERT OR REPLACE and returns either the same object or, when
     * aQueryFlag is set, the main trip re-read by queryMain; null input is returned unchanged.
     */
    public static Trip save(Trip aTripToReturn, boolean anUpdateDate, boolean aQueryFlag, Database aDatabase) {
        ContentValues values = new ContentValues();

        if (aTripToReturn == null) {
            return aTripToReturn;
        }

        try {
            // A non-template main trip must be the only main row, so existing flags are cleared
            // before the insert.
            if ((aTripToReturn.isMain == true) && (aTripToReturn.isTemplate == false)) {
                clearMainFlags(aDatabase);
            }

            values.put("ZCURRENTDAYNUMBER", aTripToReturn.currentDay);
            values.put("ZCURRENTPERIOD", aTripToReturn.currentPeriod);
            values.put("ZENDDATE", aTripToReturn.endDate);
            values.put("ZSTARTDATE", aTripToReturn.startDate);
            // A null localId is replaced only in the written row; the object keeps null.
            values.put("ZIDLOCAL", (aTripToReturn.localId == null) ? StringUtils.generateId() : aTripToReturn.localId);
            values.put("ZNAME", aTripToReturn.name);
            values.put("ZUSERID", aTripToReturn.userId);
            values.put("ZSHOULDPUBLISH", aTripToReturn.shouldPublish ? 1 : 0);
            values.put("ZSHOULDSHARE", aTripToReturn.shouldShare ? 1 : 0);
            values.put("ZSHAREINCLUDENOTES", aTripToReturn.shareIncludeNotes ? 1 : 0);
            values.put("ZSHAREINCLUDEPICTURES", aTripToReturn.shareIncludePictures ? 1 : 0);
            // A template is never stored as main, even when isMain is true on the object.
            values.put("ZISMAIN", ((aTripToReturn.isMain == true) && (aTripToReturn.isTemplate == false)) ? 1 : 0);
            values.put("ZWEBPAGE", aTripToReturn.webPage);
            values.put("ZDURATION", aTripToReturn.duration);
            values.put("ZISTEMPLATE", aTripToReturn.isTemplate ? 1 : 0);
            values.put("ZCREATEDAT", StringUtils.toLocalTime(aTripToReturn.createdAt, false));
            values.put("ZIDSHARE", aTripToReturn.shareId);
            values.put("ZISACTIVE", aTripToReturn.isActive ? 1 : 0);
            values.put("ZSHAREDAT", aTripToReturn.sharedAt);

            // With INSERT OR REPLACE, a row that already has this key is deleted and reinserted,
            // so columns not supplied here do not keep their previous contents; without a positive
            // key, a new row is inserted.
            if (aTripToReturn.primaryKey > 0) {
                values.put("z_pk", aTripToReturn.primaryKey);
            }

            if (aTripToReturn.guideId > 0) {
                values.put("ZGUIDE", aTripToReturn.guideId);
            }

            if (aTripToReturn.shareId > 0) {
                values.put("ZIDSHARE", aTripToReturn.shareId);
            }

            // Writes the object's own updatedAt, not the current time; when anUpdateDate is false,
            // the column is not supplied at all.
            if (anUpdateDate) {
                values.put("ZUPDATEDAT", aTripToReturn.updatedAt);
            }

            // When guideId is positive and the isEmpty check passes, no filter is built; otherwise
            // a pair naming ZGUIDE with a subquery on zguide is passed, which
            // SharePostDao.buildInsertSql receives together with the values.
            String[][] whenUsingFilter = null;

                if(aTripToReturn.guideId > 0 && StringUtils.isEmpty(null)) {
                    whenUsingFilter = null;
                }
                else if(StringUtils.isEmpty(null)){
                        whenUsingFilter = new String[][]{{"ZGUIDE", "(select zguide"+
                                ".zidmtrip FROM zguide WHERE zguide.zisselected=1 LIMIT 1)"}};
                }
                else{
                        whenUsingFilter = new String[][]{{"ZGUIDE", "(select zguide"+
                                ".zidmtrip FROM zguide WHERE zguide.zsku='"+ null +"' LIMIT 1)"}};
                }

            // The built statement is executed without bind arguments.
            String insertSql = SharePostDao.buildInsertSql("INSERT OR replace into ZTRIP", values, whenUsingFilter);
            aDatabase.execSql(insertSql,null);


            // The re-read replaces the returned object, so callers get the row as queryMain
            // selects it, including computed visit flags.
            if (aQueryFlag) {
                aTripToReturn = queryMain(aDatabase);
            }

            // After a logged exception, the caller receives the object it passed in.
            return aTripToReturn;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            values.clear();
        }

        return aTripToReturn;
    }

    /**
     * Reads the active, non-template main trip with its computed visit flags; when none exists,
     * creates, saves and caches a new main trip so callers always get an object.
     */
    private static Trip queryMain(Database aDatabase) {
        Trip.class.getName();
        new Diagnostics();
        Trip tripToReturn = new Trip();

        Cursor cursor = null;

        try {
            String querySQL = " SELECT " + LocalizedColumn.columns(LocalizedColumn.TRIP_COLUMNS) + ", (select ZVISIT.Z_pk FROM zvisit WHERE ZVISIT.Ztrip= ztrip.z_pk LIMIT 1) AS ZVISIT_HAS_VISIT " +
                    ", (SELECT zvisit.z_pk FROM zvisit LEFT JOIN zperiodtype ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE " +
                    "WHERE zperiodtype.ZISACCOMMODATION !=1 AND zvisit.ztrip=Ztrip.z_pk) AS ZVISIT_HAS_VISIT_ONLY " +
                    ",  (  select coalesce(   ( SELECT zpoi.z_pk FROM zvisit   left join zpoi on zpoi.zidmtrip=zvisit.zpoi " +
                    "   where  zvisit.ztrip=ztrip.z_pk  and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0 " +
                    " and ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)    limit 1  ) " +
                    " ,(  SELECT zpoi.z_pk FROM zvisit   left join zpoi on   zpoi.zidshare=zvisit.zpoiidshare " +
                    "   where    zvisit.ztrip=ztrip.z_pk and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0 and zpoi.zisactive=1 " +
                    " and     ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)    limit 1 ) " +
                    " ,( SELECT zpoi.z_pk  FROM zvisit   left join zpoi on  ifnull(zpoi.zidlocal,-1)>0  and ZPOI.zidlocal=ZVISIT.zpoiidlocal " +
                    " where  zvisit.ztrip=ztrip.z_pk  and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0   and zpoi.zisactive=1 " +
                    " and    ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  limit 1 )  )  ) AS ZVISIT_HAS_VISIT_IN_CD";

            // zguide is joined only on zisselected = 1 without tying it to the trip, and
            // ztrip.zismain = 1 selects main trips.
            querySQL = querySQL +
                    " FROM ztrip" +
                    " LEFT JOIN zguide ON zguide.zisselected=1" +
                    " WHERE ztrip.zismain=1 ";
            // A NULL ZISTEMPLATE counts as not a template here; LIMIT 1 keeps a single row when
            // several match.
            querySQL = querySQL + " AND ZTRIP.zisactive=1 " +
                    " AND (ZTRIP.ZISTEMPLATE!=1 " +
                    "  or ZTRIP.ZISTEMPLATE is null) " +
                    "order by ztrip.zismain DESC LIMIT 1 ";

            cursor = aDatabase.rawQuery(querySQL,null);

            if ((cursor != null) && (cursor.moveToFirst() == true)) {
                readFromCursor(tripToReturn, cursor);
            } else {
                // No main trip stored yet: create one with the next free key
                tripToReturn.primaryKey = nextPrimaryKey(aDatabase);
                // Setting both flags ensures the saved row passes this method's own filter on the
                // next query.
                tripToReturn.isMain = true;
                tripToReturn.isActive = true;
                // saveAndCache writes the row and sets mainCache from a nested queryMain, but this
                // method still returns the local object, and loadMain then stores that object in
                // mainCache.
                Trip.saveAndCache(tripToReturn, true, aDatabase);
            }

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }

        return tripToReturn;
    }

    /**
     * Returns one more than the highest Z_PK in ztrip. Example: highest key 7 gives 8; an empty
     * table or a negative highest key gives 1; an error also gives 1.
     */
    private static int nextPrimaryKey(Database aDataBase) {
        int nextPrimaryKey = 1;
        Cursor cursor = null;

        try {
            cursor = aDataBase.queryOrdered("ztrip",
                    new String[]{"Z_PK"},
                    null,
                    null,
                    "Z_PK desc");

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() == true) {
                        // Only the first row of the descending order is read, which holds the
                        // largest key.
                        if (cursor.getInt(0) >= 0) {
                            nextPrimaryKey = cursor.getInt(0) + 1;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }

        return nextPrimaryKey;
    }

    /**
     * Deletes every ztrip row of the selected guide, then every visit whose trip row no longer
     * exists, which includes the visits of the trips just deleted; returns false on every path and
     * clears the caches afterwards.
     */
    public static boolean removeOrphanVisits(Database aDatabase) {
        try {
                String whereClause = " zguide = (  select zidmtrip  from zguide  where  zisselected=1  limit 1  )";

                aDatabase.delete("ztrip",
                        whereClause, null);

            // The LEFT JOIN with ztrip.z_pk IS NULL keeps only visits whose trip has no row.
            aDatabase.delete("zvisit",
                    " z_pk in (   select zvisit.z_pk  from zvisit  left join ztrip on ztrip.z_pk=zvisit.ztrip" +
                            "  where ztrip.z_pk is null )", null);

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            clearCache();
        }

        return false;
    }

    /**
     * Returns a cursor with at most one row: the earliest created non-template trip of the
     * selected guide that has both dates and at least one visit. The caller owns and must close
     * the cursor; null after an exception.
     */
    public static Cursor queryTripList(Database aDatabase) {
        try {
            final Context context = aDatabase.context;
            AppConfig.load(context);
            // Both picture expressions come from the same helper and are spliced into separate
            // subqueries.
            String poiCoverSql =
                    SqlFragments.pictureColumn();
            String poiSuggestedMtripSql = SqlFragments.pictureColumn();
            AppSettings.getInstance();

            // DEFAULTPICTURE is the first non-empty picture among the trip's non-accommodation
            // visits, ordered by day and order in period; the POI is matched by ZPOI id, else by
            // share id, else by local id.
            String mainTripListQuery = "SELECT ZTRIP.z_pk AS _id, ZTRIP.ZNAME, ztrip.z_pk,(SELECT " + poiCoverSql +
                    " AS ZA_ZPICTURE FROM zvisit LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype" +
                    " LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    " and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0 " +
                    " then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end " +
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                    " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                    " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
                    " WHERE  ZVISIT.ztrip=ztrip.z_pk AND zperiodtype.ZISACCOMMODATION!=1 AND ifnull( ZA_ZPICTURE ,'')!=''" +
                    " order by zvisit.ZDAYNUMBER,zvisit.ZORDERINPERIOD LIMIT 1 ) AS DEFAULTPICTURE," +
                    " (select zvisit.z_pk FROM zvisit WHERE  zvisit.ztrip=ztrip.z_pk LIMIT 1) AS has_visit " +
                    ",(SELECT PICTUREMTRIP.zidmtrip FROM zvisit" +
                    " LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    " and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0 " +
                    " then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end " +
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                    " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                    " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
                    " LEFT JOIN zperiodtype ON zvisit.zperiodtype=zperiodtype.zidmtrip" +
                    " LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip" +
                    " WHERE  ZVISIT.ztrip=ztrip.z_pk AND zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF" +
                    " AND zperiodtype.ZISACCOMMODATION!=1 AND ifnull( " + poiSuggestedMtripSql +
                    " ,'')!='' order by zvisit.ZDAYNUMBER asc,zvisit.ZORDERINPERIOD asc ,ZPERIODTYPECONFITEM.zposition asc" +
                    " LIMIT 1) AS DEFAULTIDMTRIP" +
                    " FROM ZTRIP left join zguide on zguide.zisselected=1 " +
                    " left join zcity city on city.zguide=zguide.zidmtrip ";

            // The has_visit alias filters out trips without visits; a NULL template flag or an
            // empty string counts as not a template.
            mainTripListQuery = mainTripListQuery +
                    " WHERE  ztrip.zguide=zguide.zidmtrip AND  ZTRIP.ZENDDATE>0 AND ztrip.ZSTARTDATE>0" +
                    " AND (ZTRIP.zistemplate!=1 or ifnull(ZTRIP.zistemplate,'')='' ) AND has_visit>0" +
                    " order by ztrip.ZCREATEDAT asc LIMIT 1";


        // The cursor is returned open; closing it is the caller's job.
        Cursor mainTripListCursor = aDatabase.rawQuery(mainTripListQuery,null);

            return mainTripListCursor;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }

        return null;
    }

    /**
     * True when queryTripSummaries yields at least one row; a null cursor fails on moveToFirst
     * inside the try, is logged, and gives false.
     */
    public static boolean hasTrips(Database aDatabase) {
        Cursor cursor = null;
        boolean isSuccess = false;

        try {
            cursor = queryTripSummaries(aDatabase);
            if (cursor.moveToFirst()) {
                isSuccess = true;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }

        return isSuccess;
    }

    /**
     * Lists main, non-template trips that have both dates, with visit count, default picture and
     * duration; selection arguments and ordering are both null.
     */
    private static Cursor queryTripSummaries(Database aDatabase) {
        try {
            Cursor cursor = aDatabase.queryOrdered("ZTRIP",
                    new String[]{"ZTRIP.z_pk AS _id",
                            "ZTRIP.ZNAME",
                            "(SELECT COUNT(*) FROM ZVISIT" +
                                    " LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype" +
                                    " WHERE  zperiodtype.ZISACCOMMODATION!=1" +
                                    " AND ZVISIT.ztrip=ztrip.z_pk) AS NUMBER_VISIT",
                            "ztrip.z_pk",
                            "(SELECT " + SqlFragments.pictureColumn() + " AS ZA_ZPICTURE FROM zvisit " +
                                    " LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype" +
                                    " LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end  end " +
                                    " left join zcity city on city.zidmtrip=zpoi.zcity " +
                                    " left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app') " +
                                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                                    " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                                    " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
                                    " WHERE  zperiodtype.ZISACCOMMODATION!=1 AND ZVISIT.ztrip=ztrip.z_pk AND ifnull( ZA_ZPICTURE ,'')!=''" +
                                    " order by zvisit.ZDAYNUMBER,zvisit.ZORDERINPERIOD LIMIT 1 ) AS DEFAULTPICTURE",
                            "ZTRIP.ZDURATION"
                    },
                    "ZTRIP.ZENDDATE>0 AND " +
                            "ztrip.ZSTARTDATE>0 " +
                            "AND ZTRIP.zistemplate!=1 " +
                            "AND ZTRIP.zismain=1",
                    null, null);
            return cursor;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }

        return null;
    }

    /**
     * Updates the current day and period either by local key or by share id, and mirrors both into
     * mainCache.
     */
    public static boolean updateCurrentPosition(int aCurrentDay, int aCurrentPeriod, int anIdTrip, int anIdShare, Database aDatabase) {
        try {
            // Only the case where both ids are negative is refused; when both are 0, the statement
            // below has no WHERE clause and updates every ZTRIP row.
            if ((anIdTrip < 0) && (anIdShare < 0)) {
                return false;
            }

            // The local key wins over the share id. Example: anIdTrip 4, anIdShare 9 updates only
            // z_pk 4; anIdTrip 0, anIdShare 9 updates zidshare 9. Day and period are passed as
            // bound strings.
            aDatabase.execSql("update ztrip" +
                            " set ZCURRENTDAYNUMBER = ? , " +
                            "ZCURRENTPERIOD = ? " +
                            ((anIdTrip > 0) ? (" where z_pk=" + anIdTrip) :
                                    ((anIdShare > 0) ? (" where zidshare=" + anIdShare) : ""))
                    ,
                    new String[]{String.valueOf(aCurrentDay), String.valueOf(aCurrentPeriod)});

            // The cache is patched whatever trip was targeted, even one that is not the main trip.
            if (mainCache != null) {
                mainCache.currentPeriod = aCurrentPeriod;
                mainCache.currentDay = aCurrentDay;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        // Every path returns false, so the value does not report the outcome.
        return false;
    }

    /**
     * Sets ZCURRENTPERIOD on the trip found by local key, else by share id, else inserts a new
     * ZTRIP row holding only that column; period ids of 0 or below are refused.
     */
    public static boolean updatePeriod(int anIdPeriodType, int anIdLocalTrip, int anIdShareTrip, Database aDatabase) {
        if (anIdPeriodType <= 0) {
            return false;
        }

        boolean isSuccess = false;
        ContentValues values = new ContentValues();

        try {
            values.put("ZCURRENTPERIOD", anIdPeriodType);
            // The existence checks decide which WHERE clause is used; non-positive ids count as
            // not existing, so with both ids at 0 the insert branch runs.
            if (existsByPrimaryKey(anIdLocalTrip, aDatabase)) {
                if (aDatabase.update("ZTRIP",
                        "Z_PK=" + anIdLocalTrip,
                        values) > 0) {
                    isSuccess = true;
                }
            } else if (existsByShareId(anIdShareTrip, aDatabase)) {
                if (aDatabase.update("ZTRIP",
                        "ZIDSHARE=" + anIdShareTrip,
                        values) > 0) {
                    isSuccess = true;
                }
            } else if (aDatabase.insert("ZTRIP", values) > 0) {
                isSuccess = true;
            }
            // Patched without checking which trip was written.
            if (mainCache != null) {
                mainCache.currentPeriod = anIdPeriodType;
            }

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            values.clear();
        }

        return isSuccess;
    }

    /**
     * False for non-positive keys without querying; otherwise true when any row has this Z_PK.
     */
    private static boolean existsByPrimaryKey(int anIdTrip, Database aDatabase) {
        if (anIdTrip <= 0) {
            return false;
        }

        Cursor cursor = null;
        boolean isSuccess = false;

        try {
            cursor = aDatabase.query("ZTRIP",
                    new String[]{"Z_PK"},
                    "Z_PK=?",
                    new String[]{String.valueOf(anIdTrip)});

            if ((cursor != null) && (cursor.getCount() > 0)) {
                isSuccess = true;
            }

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }

        return isSuccess;
    }

    /**
     * Same as existsByPrimaryKey but matches ZIDSHARE; the parameter holds a share id despite its
     * name.
     */
    private static boolean existsByShareId(int anIdTrip, Database aDatabase) {
        if (anIdTrip <= 0) {
            return false;
        }

        Cursor cursor = null;
        boolean isSuccess = false;

        try {
            cursor = aDatabase.query("ZTRIP",
                    new String[]{"Z_PK"},
                    "ZIDSHARE=?",
                    new String[]{String.valueOf(anIdTrip)});

            if ((cursor != null) && (cursor.getCount() > 0)) {
                isSuccess = true;
            }

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }

        return isSuccess;
    }


    /**
     * Changes one visit's period type by key; false when no row has that key or the update throws.
     */
    public static boolean updateVisitPeriodType(int anIdVisit, int anIdPeriodType, Database aDatabase) {
        ContentValues values = new ContentValues();
        boolean isSuccess = false;

        try {
            values.put("ZPERIODTYPE", anIdPeriodType);
            if (aDatabase.update("ZVISIT",
                    "Z_PK=" + anIdVisit,
                    values) > 0) {
                isSuccess = true;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            values.clear();
        }

        return isSuccess;
    }

    /**
     * Lists active template trips of the selected guide, most recently updated first, with a
     * localized name, duration, theme, description, default picture and share id. The caller owns
     * the cursor; null after an exception.
     */
    public static Cursor queryTemplateTrips(Database aDatabase) {
        try {
            // The name comes from ZTRIPINFO in the resolved language and falls back to
            // ztrip.zname; the picture expression combines the POI's own picture filename with its
            // first suggested picture by position and date through LocalizedColumn.coalesce.
            String templatesSql = " SELECT ZTRIP.z_pk AS _id, coalesce (ZTRIPINFO.ZNAME,ztrip.zname) ,ZTRIP.ZDURATION,ZTRIPINFO.ZTHEME,ZTRIPINFO.ZDESC,ztrip.z_pk,(SELECT " +
                    LocalizedColumn.coalesce("PICTUREMTRIP.zimagefilename", " (select PICTURESUGGESTED.zimagefilename from zpicture PICTURESUGGESTED " +
                            " where ZPOI.ZIDMTRIP=PICTURESUGGESTED.ZPOI " +
                            " order by PICTURESUGGESTED.zposition asc, PICTURESUGGESTED.zdate asc limit 1  ) ") +
                    " AS ZA_ZPICTURE FROM zvisit " +
                    " LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and ZPOI.zidmtrip=ZVISIT.ZPOI " +
                    " LEFT JOIN zperiodtype ON zvisit.zperiodtype=zperiodtype.zidmtrip" +
                    " LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip" +
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                    " WHERE  zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF AND zperiodtype.ZISACCOMMODATION !=1 " +
                    " AND ZVISIT.ztrip=ztrip.z_pk AND ifnull(ZA_ZPICTURE, '')!=''" +
                    " order by ifnull(zvisit.ZDAYNUMBER,-1) asc,ZPERIODTYPECONFITEM.zposition asc,zvisit.ZORDERINPERIOD asc " +
                    " LIMIT 1) AS DEFAULTPICTURE,ztrip.zname" +
                    ",(SELECT PICTUREMTRIP.zidmtrip FROM zvisit" +
                    " LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and ZPOI.zidmtrip=ZVISIT.ZPOI " +
                    " LEFT JOIN zperiodtype ON zvisit.zperiodtype=zperiodtype.zidmtrip" +
                    " LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip" +
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                    " WHERE zperiodtype.ZISACCOMMODATION !=1 " +
                    " AND ZVISIT.ztrip=ztrip.z_pk AND ifnull( " +
                    LocalizedColumn.coalesce("PICTUREMTRIP.zimagefilename", " (select PICTURESUGGESTED.zimagefilename from zpicture PICTURESUGGESTED " +
                            " where ZPOI.ZIDMTRIP=PICTURESUGGESTED.ZPOI " +
                            " order by  PICTURESUGGESTED.zposition asc, PICTURESUGGESTED.zdate asc  limit 1  ) ") +
                    " ,'') != '' order by ifnull(zvisit.ZDAYNUMBER,-1) asc ,ZPERIODTYPECONFITEM.zposition asc ,zvisit.ZORDERINPERIOD asc " +
                    " LIMIT 1) AS DEFAULTIDMTRIP " +
                    " , ztrip.zidshare as ztrip_zidshare " +
                    " FROM ZTRIP left join zguide on zguide.zisselected=1 " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " or  ZLANGUAGECONFITEM.ZLANGUAGE is null " +
                    " and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                    " select ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " from ZLANGUAGECONFITEM " +
                    " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF " +
                    " from zguide " +
                    " where  zguide.zguidetype = 'app' " +
                    " limit 1 " +
                    " ) " +
                    " limit 1 ) " +
                    " left join ZLANGUAGE LANGUAGE on case when " +
                    " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 " +
                    " AND ul. zcode == ( " +
                    " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
                    " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 " +
                    " ) ==1 " +
                    " then LANGUAGE.ZUSERLANGUAGE =1 " +
                    " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    " LEFT JOIN zcity city ON city.zguide = zguide.zidmtrip " +
                    "  and case when zguide.ZHASCITYFILTER=1 then  city.zismain=1 else 1==1 end " +
                    " LEFT JOIN ZTRIPINFO ON ZTRIPINFO.ZTRIPIDSHARE=ztrip.zidshare AND ZTRIPINFO.ZLANGUAGE=LANGUAGE.ZCODE" +
                    " WHERE  ztrip.zguide=zguide.zidmtrip AND ZTRIP.zistemplate=1 AND ZTRIP.zisactive=1" +
                    " order by ZTRIP.ZUPDATEDAT desc";

            // Returned open; the caller closes it.
            return aDatabase.rawQuery(templatesSql,null);

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }

        return null;
    }

    /**
     * Exchanges the day numbers of the main trip's visits on two days in three updates, so visits
     * from either day never merge. Example: days 2 and 5 — day 2 becomes the temporary -400, day 5
     * becomes 2, then -400 becomes 5.
     */
    public static boolean swapVisitDays(int aDayOneNumber, int aDayTwoNumber, Database aDatabase) {
        boolean isSuccess = false;
        ContentValues values = new ContentValues();

        try {
            // Proceeds when either day has a main-trip visit and returns false when both are
            // empty.
            if (!(hasMainVisitOnDay(aDayOneNumber, aDatabase) || hasMainVisitOnDay(aDayTwoNumber, aDatabase))) {
                return isSuccess;
            }

            // -400 is a temporary day number used while swapping
            values.put("ZDAYNUMBER", "-400");
            // Restricted to visits in the main, non-template trip that pass
            // TripVisits.visitOwnerFilter for the current user; visits outside that filter keep
            // their day.
            String whereCond = "zvisit.z_pk IN (select zvisit.z_pk FROM zvisit"+
                    " LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip WHERE ztrip.zismain=1"+
                    " AND ztrip.zistemplate!=1"+
                    " AND zvisit.zdaynumber="+aDayOneNumber+
                    " AND " + TripVisits.visitOwnerFilter(AppPreferences.getUserId(aDatabase.context))+")";
            aDatabase.update("zvisit",
                    whereCond, values);

            // Must run after the first step, otherwise the visits just moved to this day would be
            // picked up again by the third step.
            values.put("ZDAYNUMBER", String.valueOf(aDayOneNumber));
            whereCond = "zvisit.z_pk IN (select zvisit.z_pk FROM zvisit"+
                    " LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip WHERE ztrip.zismain=1"+
                    " AND ztrip.zistemplate!=1"+
                    " AND zvisit.zdaynumber="+aDayTwoNumber+
                    " AND " + TripVisits.visitOwnerFilter(AppPreferences.getUserId(aDatabase.context))+")";
           aDatabase.update("zvisit",
                    whereCond, values);

            values.put("ZDAYNUMBER", String.valueOf(aDayTwoNumber));
            whereCond = "zvisit.z_pk IN (select zvisit.z_pk FROM zvisit"+
                    " LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip WHERE ztrip.zismain=1"+
                    " AND ztrip.zistemplate!=1"+
                    " AND zvisit.zdaynumber=-400"+
                    " AND " + TripVisits.visitOwnerFilter(AppPreferences.getUserId(aDatabase.context))+")";
            aDatabase.update("zvisit",
                    whereCond, values);

            // Set once all three updates have run, whatever their row counts.
            isSuccess = true;

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            values.clear();
        }

        return isSuccess;
    }

    /**
     * True when any visit of a main trip has this day number; unlike the swap updates, the
     * template and owner filters are not applied.
     */
    private static boolean hasMainVisitOnDay(int aDayNumber, Database aDatabase) {
        Cursor cursor = null;
        boolean isSuccess = false;

        try {
            cursor = aDatabase.rawQuery("select ZVISIT.ZDAYNUMBER " +
                            " from ZVISIT " +
                            " LEFT JOIN ZTRIP ON ZVISIT.ztrip=ztrip.z_pk " +
                            " where  ZTRIP.zismain=1 " +
                            " AND ZVISIT.ZDAYNUMBER= ? ",
                    new String[]{String.valueOf(aDayNumber)});

            if ((cursor != null) && cursor.moveToFirst()) {
                isSuccess = true;
            }

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }

        return isSuccess;
    }


    /**
     * True when the POI has a visit on an active, non-template trip on that trip's current day and
     * current period; false for a null POI, a POI without any identifier, or on error.
     */
    public static boolean hasVisitForPoi(Poi aPoi, Database aDatabase) {
        if (aPoi == null) {
            return false;
        }

        if ((aPoi.shareId <= 0) &&
                (aPoi.mtripId <= 0) &&
                (StringUtils.isEmpty(aPoi.localId))) {
            return false;
        }

        try {
            // The day and period conditions sit in the JOIN, but the WHERE test on ZTRIP columns
            // drops visits whose trip row did not match, so only current-day, current-period
            // visits count.
            StringBuilder querySql = new StringBuilder(" SELECT zvisit.Z_PK FROM zvisit" +
                    " LEFT JOIN ztrip ON (ztrip.z_pk=zvisit.ztrip AND zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER AND zvisit.zperiodType=ztrip.ZCURRENTPERIOD)" +
                    " WHERE  ZTRIP.zisactive=1 " +
                    " AND (ZTRIP.ZISTEMPLATE!=1 " +
                    "  or ZTRIP.ZISTEMPLATE is null) "
            );
            String visitFilter = "";
            String[] queryArgs = null;
            // Only one identifier is used, in this order: mtripId, then localId, then shareId.
            // Example: mtripId 0, localId "abc", shareId 12 filters on ZPOIIDLOCAL alone, as a
            // bound argument.
            if (aPoi.mtripId > 0) {
                visitFilter = " AND zvisit.ZPOI=" + aPoi.mtripId;
            } else if (!StringUtils.isEmpty(aPoi.localId)) {
                visitFilter = " AND zvisit.ZPOIIDLOCAL=?";
                queryArgs = new String[]{aPoi.localId};
            } else if (aPoi.shareId > 0) {
                visitFilter = " AND zvisit.ZPOIIDSHARE=" + aPoi.shareId;
            }

            querySql.append(visitFilter + " LIMIT 1 ");

            Cursor aCursor = aDatabase.rawQuery(querySql.toString(), queryArgs);

            if (aCursor != null) {
                try {
                    // The finally closes the cursor before the count is returned.
                    return aCursor.getCount() > 0;
                } finally {
                    aCursor.close();
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }

        return false;
    }

    /**
     * Always queries again; the result is not stored in mainCache, except through the creation
     * path inside queryMain.
     */
    public static Trip reloadMain(Database aDatabase) {
        return queryMain(aDatabase);
    }

    public static boolean setName(Database aDatabase, String aName, int aLocalTripId, int aShareTripId) {
        return Trip.updateName(aName, aLocalTripId, aShareTripId, aDatabase);
    }

    /**
     * Sets ZNAME on the trip found by local key, else by share id, else inserts a new row holding
     * only the name; mainCache gets the name whatever trip was written.
     */
    private static boolean updateName(String aName, int anIdLocalTrip, int anIdShareTrip, Database aDatabase) {
        ContentValues values = new ContentValues();
        boolean isSuccess = false;

        try {
            values.put("ZNAME", aName);
            if (existsByPrimaryKey(anIdLocalTrip, aDatabase)) {
                if (aDatabase.update("ZTRIP",
                        "Z_PK=" + anIdLocalTrip,
                        values) > 0) {
                    isSuccess = true;
                }
            } else if (existsByShareId(anIdShareTrip, aDatabase)) {
                if (aDatabase.update("ZTRIP",
                        "ZIDSHARE=" + anIdShareTrip,
                        values) > 0) {
                    isSuccess = true;
                }
            } else if (aDatabase.insert("ZTRIP", values) > 0) {
                isSuccess = true;
            }
            if (mainCache != null) {
                mainCache.name = aName;
            }

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            values.clear();
        }

        return isSuccess;
    }

    public static boolean setCurrentDay(Database aDatabase, int aDay, int aLocalTripId, int aShareTripId) {
        return Trip.updateCurrentDay(aDay, aLocalTripId, aShareTripId, aDatabase);
    }

    /**
     * Same lookup and insert chain as updateName, for ZCURRENTDAYNUMBER; negative days are
     * refused, but 0 is written.
     */
    private static boolean updateCurrentDay(int aDay, int anIdLocalTrip, int anIdShareTrip, Database aDatabase) {
        ContentValues values = new ContentValues();
        boolean isSuccess = false;

        try {
            if (aDay < 0) {
                return isSuccess;
            }

            values.put("ZCURRENTDAYNUMBER", aDay);
            if (existsByPrimaryKey(anIdLocalTrip, aDatabase)) {
                if (aDatabase.update("ZTRIP",
                        "Z_PK=" + anIdLocalTrip,
                        values) > 0) {
                    isSuccess = true;
                }
            } else if (existsByShareId(anIdShareTrip, aDatabase)) {
                if (aDatabase.update("ZTRIP",
                        "ZIDSHARE=" + anIdShareTrip,
                        values) > 0) {
                    isSuccess = true;
                }
            } else if (aDatabase.insert("ZTRIP", values) > 0) {
                isSuccess = true;
            }
            if (mainCache != null) {
                mainCache.currentDay = aDay;
            }


        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            values.clear();
        }

        return isSuccess;
    }


    /**
     * Returns the POI key of the first accommodation visit on the main trip's current day,
     * matching the POI by ZPOI id, else share id, else local id; -1 when none is found or on
     * error.
     */
    public static int findCurrentPoiId(Database aDataBase) {
        int poiId = -1;
        Cursor cursor = null;

        try {
            // The city and guide joins add rows to choose from but are not used in the WHERE
            // condition; the last argument carries the order plus LIMIT 1.
            cursor = aDataBase.queryJoined("ztrip",
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip " +
                            " LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE " +
                            " LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end " +
                            " left join zcity city on city.zidmtrip=zpoi.zcity " +
                            " left join zguide on city.zguide>0  AND city.zguide=zguide.zidmtrip  OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app') ",
                    new String[]{"ZPOI.Z_PK AS _id"},
                    " ztrip.zismain=1 " +
                            " AND zperiodtype.ZISACCOMMODATION=1 " +
                            " AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER ",
                    new String[0],
                    "zvisit.zdaynumber LIMIT 1");

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        poiId = cursor.getInt(cursor.getColumnIndex("_id"));
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }

        return poiId;
    }

    /**
     * Like findCurrentPoiId, but also returns -1 when the POI coordinates fail
     * GeoUtils.isValidCoordinate.
     */
    public static int findCurrentPoiLocated(Database aDataBase) {
        int poiId = -1;
        Cursor cursor = null;

        try {
            cursor = aDataBase.queryJoined("ztrip",
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip" +
                            " LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE " +
                            " LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end " +
                            " left join zcity city on city.zidmtrip=zpoi.zcity " +
                            " left join zguide on city.zguide>0  AND city.zguide=zguide.zidmtrip  OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app') ",
                    new String[]{"ZPOI.Z_PK AS _id",
                            "ZPOI.ZLATITUDE AS ZA_ZLATITUDE",
                            "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE",
                    },
                    " ztrip.zismain=1 " +
                            " AND zperiodtype.ZISACCOMMODATION=1 " +
                            " AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER ",
                    new String[0],
                    "zvisit.zdaynumber LIMIT 1");

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        // The coordinates are read only to test them; the key is returned only
                        // when both pass GeoUtils.isValidCoordinate.
                        double lat = cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
                        double lon = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));
                        if (GeoUtils.isValidCoordinate(lat, lon)) {
                            poiId = cursor.getInt(cursor.getColumnIndex("_id"));
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }

        return poiId;
    }

    /**
     * sharedAt, duration, updatedAt and isTemplate are filled by readFromCursor and written by
     * save, like the fields declared at the top.
     */
    public long sharedAt;

    public long duration;

    public long updatedAt;

    public boolean isTemplate;

    @Deprecated
    public String legacyTitle;

    /**
     * Resetting the cache to -1 makes getEndMillis convert the new value on its next call.
     */
    public final void setEndDate(long aEndDate) {
        endDate = aEndDate;
        endMillisCache = -1;
    }

    /**
     * Same invalidation for the start date.
     */
    public final void setStartDate(long aStartDate) {
        startDate = aStartDate;
        startMillisCache = -1;
    }


    /**
     * Returns the inclusive day count, or 3 when either date is missing. Example: if
     * TimeUtils.daysBetween gives 2.0 for the two converted dates, the result is Math.round(3.0),
     * that is 3 days.
     */
    public final double getDays() {
        long startDate = getStartMillis();
        long endDate = getEndMillis();

        // getStartMillis and getEndMillis return -1 for unset dates, so this test catches missing
        // dates.
        if (startDate < 1 || endDate < 1) {
            return 3;
        }

        double daysBetween = TimeUtils.daysBetween(startDate, endDate);
        return Math.round(daysBetween + 1);
    }

    /**
     * Converts startDate once through StringUtils.toLocalTime and reuses the result until
     * setStartDate resets it.
     */
    public final long getStartMillis() {
        if (startMillisCache == -1) {
            if (startDate > 0) {
                startMillisCache = StringUtils.toLocalTime(startDate, true);
            }
        }
        return startMillisCache;
    }

    /**
     * Mirror of getStartMillis for endDate.
     */
    public final long getEndMillis() {
        if (endMillisCache == -1) {
            if (endDate > 0) {
                endMillisCache = StringUtils.toLocalTime(endDate, true);
            }
        }
        return endMillisCache;
    }

    /**
     * Tests the raw stored values, not the converted milliseconds.
     */
    public final boolean hasDates() {
        return ((startDate > 0) && endDate > 0);
    }

    /**
     * hasVisit is set only by the load queries, so a trip built in memory answers false.
     */
    public final boolean hasDatesAndVisits() {
        return ((startDate > 0) && endDate > 0 && hasVisit);
    }

    /**
     * Returns the date of the current day, stepping one calendar day from the start date per trip
     * day; null when currentDay is below 1 or above getDays, or when an exception is swallowed.
     */
    public final Date getCurrentDate() {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // This sets the instant from the converted start date; with no start date,
            // getStartMillis returns -1.
            calendar.setTimeInMillis(getStartMillis());
            int days = (int) getDays();
            // Example: start on day S, currentDay 2, getDays 3 — at i = 0 there is no match and
            // the calendar moves to S + 1; at i = 1 the match returns S + 1.
            for (int i = 0; i < days; ++i) {
                if ((i + 1) == currentDay) {
                    return calendar.getTime();
                }
                calendar.add(Calendar.DATE, 1);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Same as getMain: reads through the cache.
     */
    public static Trip getMainTripCached(Database aDatabase) {
        return Trip.loadMain(aDatabase, true);
    }

}
