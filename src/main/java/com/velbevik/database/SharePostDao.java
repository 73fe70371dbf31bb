/*
 * Reads and writes the app's SQLite tables through one shared instance of this Database subclass.
 * It builds insert statements as text, stamps creation and update times, and looks up primary keys
 * by a where clause, share id or trip id. It also counts content waiting to be suggested or
 * shared, and stores and lists posts kept as JSON in a key-value param table under keys that start
 * with "post_". Posts written by savePost are read back by hasPostParams and getSavedItems. Most
 * methods catch any Throwable, log it through AppUtils.logError and return a fallback (null,
 * false, -1, 0 or an empty list), so callers must check results instead of expecting exceptions.
 */
package com.velbevik.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.velbevik.guides.R;
import com.velbevik.poi.Description;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TripVisits;
import com.velbevik.poi.ReviewSyncer;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.SavedItemsActivity;

import org.json.JSONObject;

import java.util.ArrayList;

public final class SharePostDao extends Database {
    /**
     * Created lazily by the first getInstance call and reused afterwards, so the context given on
     * that first call is the one this instance keeps.
     */
    private static SharePostDao instance;

    private SharePostDao(Context context) {
        super(context);
    }

    /**
     * Later calls return the cached instance and ignore their context argument.
     */
    public static SharePostDao getInstance(Context context) {
        if (instance == null) {
            instance = new SharePostDao(context);
        }
        return instance;
    }

    /**
     * The result starts at the table name, not at an INSERT keyword. ContentValues entries are
     * written as single-quoted literals with inner quotes doubled, and null values as NULL. The
     * second element of each additionalColumns pair is written as given, so it can be an SQL
     * expression.
     */
    public static String buildInsertSql(String tableName, ContentValues values, String[][] additionalColumns) {
        StringBuilder insertSql = new StringBuilder();
        StringBuilder valuesSql = new StringBuilder();
        // The space after the parenthesis is kept in the output: values {a=1, b=null} with
        // additionalColumns {{"c", "datetime()"}} and table T give "T ( a,b,c) VALUES
        // ('1',NULL,datetime())".
        insertSql.append(tableName).append(" ( ");
        int index = 0;
        // Columns and values are appended in the same pass over keySet, so the two lists stay
        // aligned whatever order the keys come in.
        for (String key : values.keySet()) {
            insertSql.append(key);
            valuesSql.append(values.get(key) != null ? "'" + values.get(key).toString().replace("'", "''") + "'" : "NULL");
            // A comma follows every ContentValues entry except the last, unless additional columns
            // follow; then the last entry also gets one because those columns continue both lists.
            if (index < values.keySet().size() - 1 || additionalColumns != null && additionalColumns.length > 0) {
                insertSql.append(",");
                valuesSql.append(",");
            }
            index++;
        }
        if (additionalColumns != null) {
            for (int i = 0; i < additionalColumns.length; i++) {
                insertSql.append(additionalColumns[i][0]);
                valuesSql.append(additionalColumns[i][1].replace("'", "'"));
                if (i < additionalColumns.length - 1) {
                    insertSql.append(",");
                    valuesSql.append(",");
                }
            }
        }
        insertSql.append(") VALUES (").append(valuesSql).append(")");
        String insertSpecial = null;
        if (!AppUtils.isBlank(insertSpecial)) {
            insertSql.append(" WHERE ").append(insertSpecial);
        }
        return insertSql.toString();
    }

    /**
     * Returns four counts from one row: n1 POIs with no positive trip id, a local id and no share
     * id; n2 visits in trips flagged main; n3 unsuggested reviews named 'me' by the current user
     * or no user, without a trip id, on a POI that has one; n4 pictures flagged to suggest, not
     * yet suggested, on a POI with a trip id. Returns null on error or when no row comes back.
     */
    public static Integer[] getSuggestionCounts(Database database) {
        Cursor cursor = null;
        try {
            // The current user id from AppPreferences is placed into the SQL as text, so reviews
            // with a null user id are counted too.
            String reviewWhere = " SELECT COUNT(*) FROM ZREVIEW LEFT JOIN ZPOI ON ZPOI.zidmtrip=zreview.ZPOI WHERE (ZREVIEW.ZUSERID is null OR ZREVIEW.ZUSERID=" + AppPreferences.getUserId(database.context) + ") AND ZREVIEW.zname = 'me'  AND (ifnull( ZREVIEW.zidmtrip , '') = ''  OR zreview.zidmtrip=0)  AND zreview.ZALREADYSUGGESTED=0  AND ZPOI.zidmtrip>0 ";

            String query = " SELECT (  SELECT COUNT(*) FROM ZPOI WHERE  (zidmtrip is null OR zidmtrip<1) AND zidlocal not null AND (zidshare<1 OR zidshare is null)) AS n1 , ( SELECT COUNT(*) FROM ZPOIVISIT LEFT JOIN ZTRIP ON ZPOIVISIT.ZTRIP=ZTRIP.Z_PK WHERE  ZTRIP.ZISMAIN=1) AS n2 , (" + reviewWhere + ") AS n3 , ( SELECT COUNT(*) FROM zpicture  LEFT JOIN ZPOI ON ZPOI.ZIDMTRIP=ZPICTURE.ZPOI  WHERE (zpicture.ZALREADYSUGGESTED=0  OR zpicture.ZALREADYSUGGESTED is null)  AND zpicture.ZISSUGGEST=1  AND zpicture.ZPOI>0  AND ZPOI.zidmtrip>0 ) AS n4 ";

            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                Integer[] result = new Integer[]{
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getInt(2),
                        cursor.getInt(3)
                };
                return result;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    public static void setTimestamps(boolean isUpdate, ContentValues values) {
        // Uses the current time from StringUtils for both stamps when inserting.
        setTimestampsAt(isUpdate, values, StringUtils.currentTimestamp());
    }

    public static void setTimestampsAt(boolean isUpdate, ContentValues values, long timestamp) {
        // On update only ZUPDATEDAT changes, leaving the creation time as stored; on insert both
        // fields get the same value, so a new row starts with equal created and updated times.
        if (isUpdate) {
            values.put("ZUPDATEDAT", Long.valueOf(timestamp));
        } else {
            values.put("ZCREATEDAT", Long.valueOf(timestamp));
            values.put("ZUPDATEDAT", Long.valueOf(timestamp));
        }
    }

    /**
     * whereClause is placed into the SQL as written. Returns the z_pk of the first row the query
     * yields, or -1 when the clause is empty (no query is run), nothing matches, or the query
     * fails.
     */
    public static int findPrimaryKey(String whereClause, String tableName, Database database) {
        if (StringUtils.isEmpty(whereClause)) return -1;
        try (Cursor cursor = database.rawQuery(
                "SELECT z_pk FROM " + tableName + " WHERE " + whereClause, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return -1;
        } catch (Throwable throwable) {
            AppUtils.logError(throwable, false);
            return -1;
        }
    }

    /**
     * True when at least one param key starts with "post_". The LIMIT 1 rides on the selection
     * text, so at most one row is fetched.
     */
    public final boolean hasPostParams() {
        try (Cursor cursor = this.query(
                context.getString(R.string.ZPARAM_TAB_NAME),
                new String[]{context.getString(R.string.ZVALUE_COLUM_TAB_NAME),
                        context.getString(R.string.ZKEY_COLUM_NAME)},
                context.getString(R.string.ZKEY_COLUM_NAME) + " like 'post_%' LIMIT 1 ",
                new String[0], null)) {
            return cursor != null && cursor.getCount() > 0;
        } catch (Throwable throwable) {
            AppUtils.logError(throwable, false);
            return false;
        }
    }

    /**
     * Builds one SavedItem per "post_" row, with the title chosen by the key's prefix and the JSON
     * value. If a value is not valid JSON, the exception leaves the loop, so later rows are
     * dropped and the items gathered so far are returned.
     */
    public final ArrayList<SavedItemsActivity.SavedItem> getSavedItems() {
        ArrayList<SavedItemsActivity.SavedItem> items = new ArrayList<>();
        try (Cursor cursor = this.query(
                context.getString(R.string.ZPARAM_TAB_NAME),
                new String[]{context.getString(R.string.ZVALUE_COLUM_TAB_NAME),
                        context.getString(R.string.ZKEY_COLUM_NAME)},
                context.getString(R.string.ZKEY_COLUM_NAME) + " like 'post_%'",
                new String[0], null)) {
            while (cursor != null && cursor.moveToNext()) {
                SavedItemsActivity.SavedItem item = new SavedItemsActivity.SavedItem();
                String valueJson = cursor.getString(0);
                // The value column holds JSON written by savePost from a Bundle, and fields are
                // read with optString, so a missing field yields "".
                JSONObject json = new JSONObject(valueJson);
                String key = cursor.getString(1);
                if (key.startsWith("post_poi")) {
                    item.title = context.getString(R.string.Link_to_tow_points__STRING, json.optString("name"));
                } else if (key.startsWith("post_postcard")) {
                    item.title = context.getString(R.string.postcard_s_);
                } else if (key.startsWith("post_picture")) {
                    // poi_id is parsed as an Integer to look up the POI's localized name; a
                    // non-numeric id falls to the catch and gets the plain "Picture" title.
                    try {
                        if (!StringUtils.isEmpty(json.optString("poi_id"))) {
                            item.title = context.getString(R.string.Picture_of_tow_points__STRING,
                                    Poi.getLocalizedName(Integer.valueOf(json.optString("poi_id")), this));
                        } else {
                            item.title = context.getString(R.string.Picture);
                        }
                    } catch (Exception e) {
                        item.title = context.getString(R.string.Picture);
                    }
                } else if (key.startsWith("post_review")) {
                    item.title = context.getString(R.string.Review_of_tow_points__STRING, json.optString("name"));
                } else if (key.startsWith("post_check_in")) {
                    item.title = context.getString(R.string.Check_In_at_tow_points__STRING, json.optString("name"));
                } else if (key.startsWith("post_link_journal")) {
                    item.title = context.getString(R.string.Link_to_your_journal);
                } else if (key.startsWith("post_link_to")) {
                    item.title = context.getString(R.string.Link_to_tow_points__STRING, json.optString("name"));
                } else if (key.startsWith("post_link_itinerary")) {
                    item.title = context.getString(R.string.Link_to_your_itinerary);
                } else if (key.startsWith("post_link_dashboard")) {
                    item.title = context.getString(R.string.your_online_dashboard);
                } else {
                    // Keys without a known prefix use the JSON "name" field, or "" when it is
                    // absent.
                    item.title = json.optString("name");
                }
                item.pictureLocal = json.optString("picture_local");
                // Boolean.valueOf is true only for "true" in any case; an absent field gives ""
                // and so false.
                item.journalEntry = Boolean.valueOf(json.optString("is_journal_entry"));
                item.type = key;
                // The whole JSON text serves as the item's id, so two posts with identical content
                // share an id.
                item.id = valueJson;
                items.add(item);
            }
        } catch (Throwable throwable) {
            AppUtils.logError(throwable, false);
        }
        return items;
    }

    /**
     * Upserts the post under key "post_" + postId: it first updates a matching row and inserts
     * only when no row was updated. Returns true if a row was updated or the insert returned a
     * positive result.
     */
    public final boolean savePost(String postId, Bundle bundle) {
        boolean saved = false;
        try {
            ContentValues values = new ContentValues();
            // The key is also in the values, so an update rewrites it with the same text; the
            // insert needs it to create the row.
            values.put(this.context.getString(R.string.ZKEY_COLUM_NAME), "post_" + postId);
            values.put(this.context.getString(R.string.ZVALUE_COLUM_TAB_NAME), AppUtils.bundleToJson(bundle).toString());
            int rowsUpdated = this.update(
                    this.context.getString(R.string.ZPARAM_TAB_NAME),
                    this.context.getString(R.string.ZKEY_COLUM_NAME) + "= 'post_" + String.valueOf(postId).replace("'", "''") + "'",
                    values);
            saved = rowsUpdated > 0;
            if (!saved) {
                saved = this.insert(
                        this.context.getString(R.string.ZPARAM_TAB_NAME),
                        values) > 0;
            }
            values.clear();
        } catch (Throwable throwable) {
            AppUtils.logError(throwable, false);
        }
        return saved;
    }

    /**
     * Exact-match lookup of a param key; quotes are doubled for the literal, and a null key
     * becomes the text "null".
     */
    public final boolean hasParamKey(String key) {
        try {
            return this.exists(
                    this.context.getString(R.string.ZPARAM_TAB_NAME),
                    this.context.getString(R.string.ZKEY_COLUM_NAME) + " = '" + String.valueOf(key).replace("'", "''") + "'",
                    null);
        } catch (Throwable throwable) {
            AppUtils.logError(throwable, false);
            return false;
        }
    }

    /**
     * Adds six counts through UNION ALL and SUM: unsuggested ratings on POIs with a trip id;
     * reviews without a trip id, unsuggested and on a POI with one, plus any review flagged
     * zuserAskToPostOnFacebook; suggestable, unsuggested pictures without a trip id on POIs in
     * cities of the selected guide; non-private, unsuggested POIs without a trip id in those
     * cities; every correction row; and every postcard. Returns 0 on error.
     */
    public final int getPendingSuggestionCount() {
        int count = 0;
        String sql =
                "SELECT SUM(Total) FROM (" +
                        "SELECT COUNT(*) AS Total FROM ZUSERRATING LEFT JOIN ZPOI ON ZUSERRATING.ZPOI=ZPOI.z_pk " +
                        "WHERE  (ZUSERRATING.zalreadysuggested=0 OR ZUSERRATING.zalreadysuggested is null) AND ZPOI.zidmtrip>0 " +
                        " UNION ALL " +
                        "SELECT COUNT(*) FROM ZREVIEW LEFT JOIN ZPOI ON ZPOI.zidmtrip=zreview.ZPOI " +
                        "WHERE  (" +
                        "((ifnull( ZREVIEW.zidmtrip , '') = '' OR zreview.zidmtrip=0) AND (zreview.zalreadysuggested=0 OR zreview.zalreadysuggested is null) AND ZPOI.zidmtrip>0) OR " +
                        "zreview.zuserAskToPostOnFacebook=1" +
                        ") " +
                        " UNION ALL " +
                        "SELECT COUNT(*)  FROM ZPICTURE " +
                        " LEFT JOIN ZGUIDE ON ZGUIDE.zisselected=1 " +
                        " LEFT JOIN ZCITY CITY ON CITY.ZGUIDE=ZGUIDE.ZIDMTRIP " +
                        " LEFT JOIN ZPOI ON zpicture.ZPOI=ZPOI.zidmtrip " +
                        " WHERE  CITY.zidmtrip=ZPOI.zcity  AND (zpicture.ZPOI>0  AND ZPOI.zidmtrip>0 " +
                        " AND (zpicture.zidmtrip is null  OR zpicture.zidmtrip=0)  AND (zpicture.zalreadysuggested=0  OR zpicture.zalreadysuggested is null)  " +
                        "AND (zpicture.zissuggest=1 )) " +
                        " UNION ALL " +
                        "SELECT COUNT(*) FROM ZGUIDE LEFT JOIN ZCITY CITY ON CITY.ZGUIDE=ZGUIDE.ZIDMTRIP " +
                        "LEFT JOIN ZPOI on CITY.zidmtrip=ZPOI.zcity " +
                        "WHERE  ZGUIDE.zisselected  AND ZPOI.z_pk>0   " +
                        " AND ((ZPOI.zidmtrip is null OR ZPOI.zidmtrip=0) AND (ZPOI.zalreadysuggested=0 OR ZPOI.zalreadysuggested is null) AND (ZPOI.zisprivate is null OR ZPOI.zisprivate=0))" +
                        " UNION ALL " +
                        "SELECT COUNT(*) FROM ZSUGGESTPOICORRECTION" +
                        " UNION ALL " +
                        "SELECT COUNT(*) FROM zpostcard" +
                        ")";

        try (Cursor cursor = rawQuery(sql, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Throwable throwable) {
            AppUtils.logError(throwable, false);
        }
        return count;
    }

    /**
     * Deletes the POI's reviews, descriptions, picture and visits, then the POI row itself, and
     * reports whether that row was deleted. If a step throws, earlier deletions stay and the result is false.
     * Returns false for a null poi.
     */
    public final boolean saveTripData(Poi poi, Database database) {
        boolean exists = false;
        if (poi == null) {
            return false;
        }

        try {
            ReviewSyncer.clearForPoi(poi.poiId, database);
            Description.deleteDescriptions(poi.poiId, poi.mtripId, poi.shareId, poi.localId, database);
            DatabaseMaintenance.cleanupPicture(poi.picture, database);
            // Visits are deleted through this instance, while the other steps use the database
            // argument.
            TripVisits.deleteVisitsForPoi(poi.poiId, this);
            exists = Poi.deletePoi(poi.poiId, poi.mtripId, poi.shareId, poi.localId, database);
        } catch (Throwable throwable) {
            AppUtils.logError(throwable, false);
        }
        return exists;
    }

    /**
     * Returns -1 without querying for a non-positive shareId. Otherwise the id is passed as a
     * bound argument, and the result is the first matching z_pk or -1 when nothing matches or the
     * query fails.
     */
    public final int findPkByShareId(int shareId, String tableName) {
        if (shareId <= 0) return -1;
        String selection = "zidshare=?";
        String[] selectionArgs = { String.valueOf(shareId) };
        try (Cursor cursor = this.query(tableName, new String[]{"z_pk"}, selection, selectionArgs)) {
            return (cursor != null && cursor.moveToFirst()) ? cursor.getInt(0) : -1;
        } catch (Throwable throwable) {
            AppUtils.logError(throwable, false);
            return -1;
        }
    }

    public final ArrayList<String> getShareSummaries(Context context) {
        ArrayList<String> summaries = new ArrayList<>();
        // Each label is placed inside a single-quoted column alias, so its quotes are doubled
        // first.
        String rating = context.getString(R.string.rating_s_).replaceAll("'", "''");
        String review = context.getString(R.string.review_s_).replaceAll("'", "''");
        String pictureStr = context.getString(R.string.picture_s_).replaceAll("'", "''");
        String poiStr = context.getString(R.string.point_s__of_interest).replaceAll("'", "''");
        String correction = context.getString(R.string.point_of_interest_correction_s_).replaceAll("'", "''");
        String postcard = context.getString(R.string.postcard_s_).replaceAll("'", "''");


        // Each column alias is itself a format string made from STRING_STRING_to_share with "%1$d"
        // standing for the count. Unlike getPendingSuggestionCount, ratings and pictures are
        // counted here without the POI trip-id and selected-guide joins.
        String sql = String.format(
                "SELECT " +
                        " ( SELECT COUNT(*) FROM ZUSERRATING where (ZUSERRATING.zalreadysuggested=0 OR ZUSERRATING.zalreadysuggested is null)) AS '%s' , " +
                        "(SELECT COUNT(*) FROM ZREVIEW LEFT JOIN ZPOI ON ZPOI.zidmtrip=zreview.ZPOI " +
                        "WHERE " +
                        "(((ifnull( ZREVIEW.zidmtrip , '') = '' OR zreview.zidmtrip=0) AND (zreview.zalreadysuggested=0 OR zreview.zalreadysuggested is null) AND ZPOI.zidmtrip>0) " +
                        "OR zreview.zuserAskToPostOnFacebook=1)) AS '%s', " +
                        "(SELECT COUNT(*) FROM ZPICTURE " +
                        " WHERE (  ZPICTURE.zPOI>0 " +
                        "AND (ZPICTURE.zidmtrip is null OR ZPICTURE.zidmtrip=0) " +
                        "AND (ZPICTURE.zalreadysuggested=0 OR ZPICTURE.zalreadysuggested is null) " +
                        "AND (ZPICTURE.zissuggest=1 ))) AS '%s' , " +
                        "(SELECT COUNT(*) FROM zguide  left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip WHERE " +
                        " zguide.zisselected=1  AND ((zpoi.zidmtrip is null OR zpoi.zidmtrip=0)  AND (zpoi.zalreadysuggested=0 OR zpoi.zalreadysuggested is null) " +
                        "AND (zpoi.zisprivate is null OR zpoi.zisprivate=0)) " +
                        ") AS '%s' , " +
                        "( SELECT COUNT(*) FROM ZSUGGESTPOICORRECTION)AS '%s'," +
                        "(SELECT COUNT(*) FROM zpostcard) AS '%s'",
                new Object[]{
                        context.getString(R.string.STRING_STRING_to_share, "%1$d", rating),
                        context.getString(R.string.STRING_STRING_to_share, "%1$d", review),
                        context.getString(R.string.STRING_STRING_to_share, "%1$d", pictureStr),
                        context.getString(R.string.STRING_STRING_to_share, "%1$d", poiStr),
                        context.getString(R.string.STRING_STRING_to_share, "%1$d", correction),
                        context.getString(R.string.STRING_STRING_to_share, "%1$d", postcard)});


        try (Cursor cursor = rawQuery(sql, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Each column name, the alias built above, is formatted with that column's count.
                // Zero counts are skipped, so if the resource yields "%1$d review(s) to share" and
                // the count is 3, the list gets "3 review(s) to share".
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    int value = cursor.getInt(i);
                    if (value > 0) {
                        summaries.add(String.format(cursor.getColumnName(i), value));
                    }
                }
            }
        } catch (Throwable throwable) {
            AppUtils.logError(throwable, false);
        }
        return summaries;
    }


    /**
     * Returns 0 for a non-positive trip id without querying, which callers can tell apart from the
     * -1 returned for not found or error.
     */
    public final int findPkByTripId(int mtripId, String tableName) {
        if (mtripId <= 0) return 0;
        return queryPkByTripId(String.valueOf(mtripId), tableName);
    }

    /**
     * The id is placed into the SQL as text. It returns -1 for an empty id, when no row matches,
     * or when the query fails, and otherwise returns the first matching z_pk.
     */
    private int queryPkByTripId(String mtripId, String tableName) {
        if (StringUtils.isEmpty(mtripId)) return -1;
        try (Cursor cursor = this.rawQuery(
                "SELECT z_pk FROM " + tableName + " WHERE zidmtrip=" + mtripId, null)) {
            return (cursor != null && cursor.moveToFirst()) ? cursor.getInt(0) : -1;
        } catch (Throwable throwable) {
            AppUtils.logError(throwable, false);
            return -1;
        }
    }
}
