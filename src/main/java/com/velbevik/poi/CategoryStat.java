package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.database.Database;

/**
 * A POI category of the selected guide as used by the Genius trip builder (how many of its POIs
 * to plan, their duration and weight, and the durations of favorite POIs already planned or not),
 * and the category parts of the POI queries.
 */
public class CategoryStat {

    public int id;
    public String categoryName;
    /** Intensity chosen by the user for the category. */
    public float title;
    public int maxNumGenius;
    public int duration;
    public int intensityWeight;
    public int sumDoRegenerate;
    public int sumDoNotRegenerate;

    /** " AND " the POI's category is selected (shown) when selectedOnly; "" otherwise. */
    public static String whereClause(boolean selectedOnly) {
        return selectedOnly ? " AND (SELECT C.ZISSELECTED FROM ZCATEGORY C WHERE C.ZIDMTRIP=ZPOI.ZCATEGORY)=1 " : "";
    }

    public static String condition(boolean selectedOnly) {
        return whereClause(selectedOnly);
    }

    public static String filterSql(boolean selectedOnly) {
        return whereClause(selectedOnly);
    }

    public static String buildFilter(boolean selectedOnly) {
        return whereClause(selectedOnly);
    }

    public static String selectedFilter(boolean selectedOnly) {
        return whereClause(selectedOnly);
    }

    /** The POI's category id and symbol. */
    public static String columns() {
        return " ZPOI.ZCATEGORY AS ZA_ZCATEGORY_ZIDMTRIP,"
                + " (SELECT C.ZSYMBOL FROM ZCATEGORY C WHERE C.ZIDMTRIP=ZPOI.ZCATEGORY) AS ZCATEGORY_ZSYMBOL ";
    }

    public static String getSelectColumns() {
        return columns();
    }

    /** The category's name; null when unknown. */
    public static String getCategoryName(int categoryId, Database database) {
        try (Cursor cursor = database.rawQuery("SELECT ZNAME FROM ZCATEGORY WHERE ZIDMTRIP=? LIMIT 1",
                new String[]{String.valueOf(categoryId)})) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public static String getName(int categoryId, Database database) {
        return getCategoryName(categoryId, database);
    }

    /**
     * The Genius categories of the selected guide that have an active POI in the guide's city:
     * _id, ZCATEGORY_ZIDMTRIP, ZCATEGORY_ZNAME, by name.
     */
    public static Cursor loadCategories(Database database) {
        return database.rawQuery("SELECT DISTINCT zcategory.zidmtrip AS _id, zcategory.zidmtrip AS ZCATEGORY_ZIDMTRIP,"
                + " zcategory.zname AS ZCATEGORY_ZNAME FROM zcategory"
                + " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.zcategory=zcategory.zidmtrip"
                + " LEFT JOIN zguide ON zguide.zsubjectconf=ZSUBJECTCONFCATEGORYITEM.zsubjectconf"
                + " LEFT JOIN zcity city ON city.zguide=zguide.zidmtrip"
                + " WHERE zguide.zisselected=1 AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1"
                + " AND (SELECT ZPOI.z_pk FROM ZPOI WHERE zpoi.zcity=city.zidmtrip AND ZPOI.ZCATEGORY=zcategory.zidmtrip"
                + " AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0)!=1 LIMIT 1)>0"
                + " ORDER BY zcategory.zname COLLATE NOCASE", null);
    }

    private static final String SUBJECT_POIS = " FROM ZPOI JOIN ZCITY ON ZCITY.ZIDMTRIP=ZPOI.ZCITY"
            + " JOIN ZGUIDE ON ZGUIDE.ZIDMTRIP=ZCITY.ZGUIDE WHERE ZGUIDE.ZISSELECTED=1 AND ZPOI.ZSUBJECT=?"
            + " AND ZPOI.ZISACTIVE=1 AND ifnull(ZPOI.ZHIDDEN,0)!=1";

    /** The subject has an active POI in the selected guide. */
    public static boolean hasSubjectPois(Database database, int subjectId) {
        try (Cursor cursor = database.rawQuery("SELECT 1" + SUBJECT_POIS + " LIMIT 1", new String[]{String.valueOf(subjectId)})) {
            return cursor != null && cursor.moveToFirst();
        }
    }

    /**
     * The categories of the subject's active POIs in the selected guide: _id (the category id) and
     * ZCATEGORY_COUNT (its POIs), by category id.
     */
    public static Cursor queryCategoryStats(Database database, int subjectId) {
        return database.rawQuery("SELECT ZPOI.ZCATEGORY AS _id, COUNT(*) AS ZCATEGORY_COUNT" + SUBJECT_POIS
                + " AND ZPOI.ZCATEGORY>0 GROUP BY ZPOI.ZCATEGORY ORDER BY ZPOI.ZCATEGORY", new String[]{String.valueOf(subjectId)});
    }

    public static Cursor queryList(int subjectId, Database database) {
        return queryCategoryStats(database, subjectId);
    }

    /** The category belongs to the subject: an active POI of the subject is in it. */
    public static boolean containsGuide(int subjectId, int categoryId, Database database) {
        try (Cursor cursor = database.rawQuery("SELECT 1" + SUBJECT_POIS + " AND ZPOI.ZCATEGORY=? LIMIT 1",
                new String[]{String.valueOf(subjectId), String.valueOf(categoryId)})) {
            return cursor != null && cursor.moveToFirst();
        }
    }

    /**
     * The subject's counts: {active POIs, their categories, the lowest category id (0 when none)}.
     */
    public static Object[] getCounts(int subjectId, Database database) {
        try (Cursor cursor = database.rawQuery("SELECT COUNT(*), COUNT(DISTINCT ZPOI.ZCATEGORY), ifnull(MIN(ZPOI.ZCATEGORY),0)"
                + SUBJECT_POIS, new String[]{String.valueOf(subjectId)})) {
            cursor.moveToFirst();
            return new Object[]{cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)};
        }
    }

    /** Shows (1) or hides (0) every category of the subject's POIs in the POI queries. */
    public static void setListState(int subjectId, int selected, Database database) {
        ContentValues values = new ContentValues();
        values.put("ZISSELECTED", selected);
        database.update("ZCATEGORY", "ZIDMTRIP IN (SELECT DISTINCT ZCATEGORY FROM ZPOI WHERE ZSUBJECT=?) OR ZSUBJECT=?", values,
                new String[]{String.valueOf(subjectId), String.valueOf(subjectId)});
    }

    public static void setStatus(int subjectId, int selected, Database database) {
        setListState(subjectId, selected, database);
    }

    public static void record(int subjectId, int selected, Database database) {
        setListState(subjectId, selected, database);
    }

    /** Shows or hides one category in the POI queries. */
    public static void setSelected(boolean selected, int categoryId, Database database) {
        ContentValues values = new ContentValues();
        values.put("ZISSELECTED", selected ? 1 : 0);
        database.update("ZCATEGORY", "ZIDMTRIP=?", values, new String[]{String.valueOf(categoryId)});
    }

    /** The subject's coupons are still to be fetched: the selected guide holds none of its POIs yet. */
    public static boolean isFetched(int subjectId, Database database) {
        return !hasSubjectPois(database, subjectId);
    }

    /**
     * Makes the sort key at sortIndex (0-based, in the order of the selected guide's sort key
     * configuration) the guide's default sort key.
     */
    public static void applySort(int sortIndex, Database database) {
        database.execSql("UPDATE ZSORTKEYCONFITEM SET ZDEFAULTKEY=(Z_PK=(SELECT Z_PK FROM ZSORTKEYCONFITEM S"
                + " WHERE S.ZSORTKEYCONF=ZSORTKEYCONFITEM.ZSORTKEYCONF ORDER BY S.Z_PK LIMIT 1 OFFSET CAST(? AS INTEGER)))"
                + " WHERE ZSORTKEYCONF=(SELECT ZSORTKEYCONF FROM ZGUIDE WHERE ZISSELECTED=1 LIMIT 1)"
                + " AND (SELECT COUNT(*) FROM ZSORTKEYCONFITEM S WHERE S.ZSORTKEYCONF=ZSORTKEYCONFITEM.ZSORTKEYCONF)>CAST(? AS INTEGER)",
                new String[]{String.valueOf(sortIndex), String.valueOf(sortIndex)});
    }

    /** An active POI of the subject has a category. */
    public static boolean hasCategory(int subjectId, Database database) {
        try (Cursor cursor = database.rawQuery("SELECT 1" + SUBJECT_POIS + " AND ZPOI.ZCATEGORY>0 LIMIT 1",
                new String[]{String.valueOf(subjectId)})) {
            return cursor != null && cursor.moveToFirst();
        }
    }
}
