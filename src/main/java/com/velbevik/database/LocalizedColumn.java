/*
 * Builds SQL text for the list and detail queries: translated-text expressions made of coalesce
 * and nullif, fixed column projections, a distance column, and ORDER BY / GROUP BY clauses for
 * sort keys. Everything is string concatenation, except forConnection, which reads the
 * ZBOUNDINGBOX table layout first. The text names aliases such as LANGUAGE, POITRANSLATION,
 * CITYAREA or ZCATEGORY_ZNAME, so the caller's FROM and JOIN text, or its projection, must define
 * them. Sort clauses come from order, which uses sortValue and distanceExpression; groupBy is put
 * in front of it when grouping is asked for. The column arrays are built while the class loads,
 * from localized and concat.
 */
package com.velbevik.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.mapsforge.core.GeoPoint;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Projections and column expressions of the list and detail queries, and the ORDER BY / GROUP BY
 * texts of the sort keys. Translated texts come from ZTRANSLATION rows in the resolved LANGUAGE,
 * falling back to the model's own text. Columns follow the app's aliases: ZA_&lt;column&gt; for
 * the POI, &lt;TABLE&gt;_&lt;column&gt; for the others, _id for the row id. Several callers name
 * the same expression differently; those names return the same text.
 */
public final class LocalizedColumn {

    /**
     * All members are static; the class is never instantiated.
     */
    private LocalizedColumn() {
    }

    // ---- translated expressions

    /** The translated text when not empty, else the fallback. */
    public static String localized(String translated, String fallback) {
        // nullif turns an empty string into NULL, so coalesce skips both a missing translation row
        // and an empty one. For example, translated '' with fallback 'Oslo' gives 'Oslo'. The
        // fallback is not wrapped, so an empty fallback still yields ''. The padding spaces let
        // callers concatenate the result without adding separators.
        return " coalesce(nullif(" + translated + ",''), " + fallback + ") ";
    }

    public static String localize(String translated, String fallback) {
        return localized(translated, fallback);
    }

    public static String localizedColumn(String translated, String fallback) {
        return localized(translated, fallback);
    }

    public static String translatedColumn(String translated, String fallback) {
        return localized(translated, fallback);
    }

    public static String withFallback(String translated, String fallback) {
        return localized(translated, fallback);
    }

    public static String of(String translated, String fallback) {
        return localized(translated, fallback);
    }

    public static String select(String translated, String fallback) {
        return localized(translated, fallback);
    }

    public static String coalesce(String translated, String fallback) {
        return localized(translated, fallback);
    }

    public static String coalesce(String first, String second, String fallback) {
        // Both leading values skip when empty. sortValue uses this for city areas: the
        // translation, then the area's own name, then the quoted others label.
        return " coalesce(nullif(" + first + ",''), nullif(" + second + ",''), " + fallback + ") ";
    }

    /** The first non-empty of four columns (SubjectItem's coupon picture check, in a WHERE clause). */
    public static String localized(String translated, String defaultTranslated, String fallback, String last) {
        // The last value is not wrapped in nullif, so when the first three are empty the result is
        // that column as stored, even if empty or NULL.
        return " coalesce(nullif(" + translated + ",''), nullif(" + defaultTranslated + ",''), nullif(" + fallback + ",''), " + last + ") ";
    }

    private static String poiTranslation(String poiIdColumn) {
        // This is a correlated subquery, not a join, so POI_COLUMNS works without POITRANSLATION
        // being joined. LIMIT 1 keeps one row when several translations exist for the language;
        // with no ORDER BY, which row is kept is not fixed.
        return "(SELECT T.ZNAME FROM ZTRANSLATION T WHERE T.ZMODELTYPE='poi' AND T.ZMODELID=" + poiIdColumn
                + " AND T.zlanguage=LANGUAGE.ZCODE LIMIT 1)";
    }

    /** POI name with POITRANSLATION joined (SqlFragments.poiTranslationJoin). */
    public static String nameColumn() {
        // It uses the same ZA_ZNAME alias as POI_COLUMNS, so the sort clauses that name ZA_ZNAME
        // work with either projection.
        return localized("POITRANSLATION.ZNAME", "ZPOI.ZNAME") + " AS ZA_ZNAME";
    }

    public static String localizedNameColumn() {
        return nameColumn();
    }

    public static String poiColumn() {
        return nameColumn();
    }

    public static String localized() {
        return nameColumn();
    }

    public static String defaultColumn() {
        return nameColumn();
    }

    public static String expression() {
        return nameColumn();
    }

    public static String poiColumns() {
        return nameColumn();
    }

    /** The raw translation of the POI name (POITRANSLATION joined). */
    public static String translationColumn() {
        // This is NULL when no translation row matched, which lets a reader tell a translated name
        // from the ZA_ZNAME fallback.
        return " POITRANSLATION.ZNAME AS ZA_ZNAME_TRADUCTION";
    }

    /** Category name with CATEGORYTRANSLATION and ZCATEGORY joined. */
    public static String categoryNameColumn() {
        // The alias ZCATEGORY_ZNAME is what sortValue returns for the "category.name" key, so a
        // category sort needs this column or the one in POI_COLUMNS.
        return localized("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.ZNAME") + " AS ZCATEGORY_ZNAME";
    }

    public static String categoryColumn() {
        return categoryNameColumn();
    }

    /** Subject name with SUBJECTTRANSLATION joined. */
    public static String subjectColumn() {
        return localized("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.ZNAME") + " AS ZSUBJECT_TRANSLATION";
    }

    /** The POI's description in the resolved language. */
    public static String localizedDescriptionColumn() {
        // Unlike the names, this has no fallback: it is NULL when the POI has no description in
        // the resolved language. LIMIT 1 keeps one row when there are several.
        return " (SELECT ZDESCRIPTION.ZTEXTHTML FROM ZDESCRIPTION WHERE ZDESCRIPTION.ZPOI=ZPOI.ZIDMTRIP"
                + " AND ZDESCRIPTION.zlanguage=LANGUAGE.ZCODE LIMIT 1) AS ZDESCRIPTION_ZTEXTHTML";
    }

    // ---- column arrays

    /** One POI row; translations and pictures are subqueries, so only ZPOI and LANGUAGE are needed. */
    public static final String[] POI_COLUMNS = {
            "ZPOI.Z_PK AS _id",
            "ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP",
            "ZPOI.ZIDSHARE AS ZA_ZIDSHARE",
            "ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL",
            "ZPOI.ZUSERID AS ZA_ZUSERID",
            localized(poiTranslation("ZPOI.ZIDMTRIP"), "ZPOI.ZNAME") + " AS ZA_ZNAME",
            "ZPOI.ZLATITUDE AS ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE",
            "ZPOI.ZRATING AS ZA_ZRATING",
            "ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE AS ZA_ZPRICERANGE",
            "ZPOI.ZDURATION AS ZA_ZDURATION",
            "ZPOI.ZSTREET AS ZA_ZSTREET",
            "ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER",
            "ZPOI.ZZIP AS ZA_ZZIP",
            "ifnull(ZPOI.ZMUNICIPALITY,'') AS ZA_ZMUNICIPALITY",
            "ZPOI.ZPHONE AS ZA_ZPHONE",
            "ZPOI.ZEMAIL AS ZA_ZEMAIL",
            "ZPOI.ZHOMEPAGE AS ZA_ZHOMEPAGE",
            "ZPOI.ZFAVORITE AS ZA_ZFAVORITE",
            "ZPOI.ZUSEDINTRIP AS ZA_ZUSEDINTRIP",
            "EXISTS (SELECT 1 FROM ZVISIT V JOIN ZTRIP T ON T.Z_PK=V.ZTRIP AND T.ZISMAIN=1 WHERE V.ZDAYNUMBER=T.ZCURRENTDAYNUMBER AND V.ZPERIODTYPE=T.ZCURRENTPERIOD"
                    + " AND CASE WHEN ZPOI.ZIDMTRIP>0 THEN V.ZPOI=ZPOI.ZIDMTRIP WHEN ZPOI.ZIDSHARE>0 THEN V.ZPOIIDSHARE=ZPOI.ZIDSHARE ELSE V.ZPOIIDLOCAL=ZPOI.ZIDLOCAL END) AS ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD",
            "ZPOI.ZISPRIVATE AS ZA_ZISPRIVATE",
            "ZPOI.ZCITY AS ZA_ZCITY",
            "ZPOI.ZCITYAREA AS ZA_ZCITYAREA",
            "ZPOI.ZFEATURED AS ZA_ZFEATURED",
            "ZPOI.ZREVIEWABLE AS ZA_REVIEWABLE",
            "(SELECT P.zimagefilename FROM zpicture P WHERE P.zidmtrip=ZPOI.zpicture"
                    + " OR (ZPOI.zidshare>0 AND P.ZPOIIDSHARE=ZPOI.zidshare)"
                    + " OR (ifnull(ZPOI.zidlocal,'')!='' AND P.ZPOIIDLOCAL=ZPOI.zidlocal) LIMIT 1) AS ZA_ZPICTURE",
            "ZPOI.zpicture AS ZA_ZPICTURE_IDMTRIP",
            "ZPOI.ZCATEGORY AS ZA_ZCATEGORY_ZIDMTRIP",
            localized("(SELECT T.ZNAME FROM ZTRANSLATION T WHERE T.ZMODELTYPE='category' AND T.ZMODELID=ZPOI.ZCATEGORY"
                            + " AND T.zlanguage=LANGUAGE.ZCODE LIMIT 1)",
                    "(SELECT C.ZNAME FROM ZCATEGORY C WHERE C.ZIDMTRIP=ZPOI.ZCATEGORY)") + " AS ZCATEGORY_ZNAME",
            "ZPOI.ZSUBJECT AS ZSUBJECT_ZIDMTRIP",
            "(SELECT S.ZCOLOR FROM ZSUBJECT S WHERE S.ZIDMTRIP=ZPOI.ZSUBJECT) AS ZA_MAINCOLOR",
            "coalesce(nullif((SELECT C.ZSYMBOL FROM ZCATEGORY C WHERE C.ZIDMTRIP=ZPOI.ZCATEGORY),''),"
                    + " (SELECT S.ZSYMBOL FROM ZSUBJECT S WHERE S.ZIDMTRIP=ZPOI.ZSUBJECT)) AS ZSYMBOL",
            "(SELECT S.ZTYPE FROM ZSUBJECT S WHERE S.ZIDMTRIP=ZPOI.ZSUBJECT) AS ZTYPE",
            "(SELECT I.ZSHOW_PICTURE FROM ZSUBJECTCONFITEM I WHERE I.ZSUBJECT=ZPOI.ZSUBJECT LIMIT 1) AS ZSHOW_PICTURE", // the coupon rows
            // the visited mark of the browse list rows
            "(SELECT V.ZVISITED FROM ZPOIVISIT V WHERE V.ZPOI=ZPOI.Z_PK LIMIT 1) AS ZPOIVISIT_ZVISITED",
            "(SELECT V.ZTRIP FROM ZPOIVISIT V WHERE V.ZPOI=ZPOI.Z_PK LIMIT 1) AS ZPOIVISIT_ZTRIP"
    };

    /**
     * These names and the others below that assign POI_COLUMNS all refer to the same mutable array
     * instance. Writing an element through any of them changes every one; final only fixes the
     * reference.
     */
    public static final String[] COLUMNS_POI = POI_COLUMNS;
    public static final String[] POI_LIST_COLUMNS = POI_COLUMNS;
    public static final String[] NEARBY_COLUMNS = POI_COLUMNS;
    public static final String[] TOUR_COLUMNS = POI_COLUMNS;
    /**
     * This is a separate copy of the first four entries only: _id, ZA_ZIDMTRIP, ZA_ZIDSHARE and
     * ZA_ZIDLOCAL. Later changes to POI_COLUMNS do not reach it.
     */
    public static final String[] COLUMNS_FAVORITE = java.util.Arrays.copyOf(POI_COLUMNS, 4); // queried on ZPOI alone: its ids
    public static final String[] COLUMNS_SUBJECT = POI_COLUMNS;
    public static final String[] poiColumns = POI_COLUMNS;
    public static final String[] subjectPoiColumns = POI_COLUMNS;
    public static final String[] poiAroundColumns = POI_COLUMNS;
    public static final String[] tourPoiColumns = POI_COLUMNS;

    /** A subject of the selected guide, with SUBJECTTRANSLATION and ZSUBJECTCONFITEM joined. */
    public static final String[] subjectColumns = {
            "ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP",
            localized("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.ZNAME") + " AS ZSUBJECT_TRANSLATION",
            "ZSUBJECT.ZCOLOR AS ZA_MAINCOLOR",
            "ZSUBJECT.ZSYMBOL AS ZSYMBOL",
            "ZSUBJECT.ZTYPE AS ZTYPE",
            "ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING",
            "ZSUBJECTCONFITEM.ZSHOW_ON_MAP AS ZSHOW_ON_MAP"
    };

    /**
     * It needs SUBJECTTRANSLATION and ZSUBJECTCONFITEM joined; the position column lets subjects
     * be ordered by their configured place.
     */
    public static final String[] subjectOrderColumns = {
            "ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP",
            localized("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.ZNAME") + " AS ZSUBJECT_TRANSLATION",
            "ZSUBJECTCONFITEM.ZPOSITION AS ZSUBJECTCONFITEM_ZPOSITION"
    };

    /** A journal entry (ZJOURNALENTRY joined to ZJOURNAL). */
    public static final String[] JOURNAL_ENTRY_COLUMNS = {
            "ZJOURNALENTRY.ZIDLOCAL AS _id",
            "ZJOURNALENTRY.ZIDLOCAL AS ZTRIPJOURNALENTRY_ZIDLOCAL",
            "ZJOURNALENTRY.ZIDSHARE AS ZTRIPJOURNALENTRY_ZIDSHARE",
            "ZJOURNALENTRY.ZTYPE AS ZTRIPJOURNALENTRY_ZTYPE",
            "ZJOURNALENTRY.ZTEXT AS ZTRIPJOURNALENTRY_ZTEXT",
            "ZJOURNALENTRY.ZIMAGEFILENAME AS ZTRIPJOURNALENTRY_ZIMAGEFILENAME",
            "ZJOURNALENTRY.ZLATITUDE AS ZTRIPJOURNALENTRY_ZLATITUDE",
            "ZJOURNALENTRY.ZLONGITUDE AS ZTRIPJOURNALENTRY_ZLONGITUDE",
            "ZJOURNALENTRY.ZTIME AS ZTRIPJOURNALENTRY_ZTIME",
            "ZJOURNALENTRY.ZDATE AS ZTRIPJOURNALENTRY_ZDATE",
            "ZJOURNALENTRY.ZCREATEDAT AS ZTRIPJOURNALENTRY_ZCREATEDAT",
            "ZJOURNALENTRY.ZUPDATEDAT AS ZTRIPJOURNALENTRY_ZUPDATEDAT",
            "ZJOURNALENTRY.ZPOIIDMTRIP AS ZTRIPJOURNALENTRY_ZPOIIDMTRIP",
            "ZJOURNALENTRY.ZPOIIDSHARE AS ZTRIPJOURNALENTRY_ZPOIIDSHARE",
            "ZJOURNALENTRY.ZPOIIDLOCAL AS ZTRIPJOURNALENTRY_ZPOIIDLOCAL",
            "ZJOURNALENTRY.ZPOINAME AS ZTRIPJOURNALENTRY_ZPOINAME",
            "ZJOURNALENTRY.ZSUBJECTIDMTRIP AS ZTRIPJOURNALENTRY_ZSUBJECTIDMTRIP",
            "ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK AS ZTRIPJOURNALENTRY_ZSHOULDSHAREONFACEBOOK",
            "ZJOURNAL.ZIDSHARE AS ZJOURNAL_ZIDSHARE",
            "ZJOURNAL.ZIDLOCAL AS ZJOURNAL_IDLOCAL"
    };

    /** A journal entry with its POI (ZPOI, zsubject and POITRANSLATION joined). */
    public static final String[] JOURNAL_ENTRY_POI_COLUMNS = concat(JOURNAL_ENTRY_COLUMNS, new String[]{
            localized("POITRANSLATION.ZNAME", "ZPOI.ZNAME") + " AS ZA_ZNAME",
            "ZSUBJECT.ZCOLOR AS ZTRIPJOURNALENTRY_ZSBJMC",
            "ZSUBJECT.ZSYMBOL AS ZTRIPJOURNALENTRY_ZSBJSMB",
            "(SELECT C.ZNAME FROM ZCATEGORY C WHERE C.ZIDMTRIP=ZPOI.ZCATEGORY) AS ZTRIPJOURNALENTRY_ZCATEGORYNAME"
    });

    /** A ZTRIP row, read by its plain column names. */
    public static final String[] TRIP_COLUMNS = {
            "ZTRIP.Z_PK AS _id", "ZTRIP.Z_PK", "ZTRIP.ZNAME", "ZTRIP.ZIDSHARE", "ZTRIP.ZIDLOCAL", "ZTRIP.ZGUIDE",
            "ZTRIP.ZSTARTDATE", "ZTRIP.ZENDDATE", "ZTRIP.ZCREATEDAT", "ZTRIP.ZUPDATEDAT", "ZTRIP.ZSHAREDAT",
            "ZTRIP.ZCURRENTDAYNUMBER", "ZTRIP.ZCURRENTPERIOD", "ZTRIP.ZDURATION", "ZTRIP.ZSHOULDPUBLISH",
            "ZTRIP.ZSHOULDSHARE", "ZTRIP.ZSHAREINCLUDENOTES", "ZTRIP.ZSHAREINCLUDEPICTURES", "ZTRIP.ZISMAIN",
            "ZTRIP.ZISACTIVE", "ZTRIP.ZISTEMPLATE", "ZTRIP.ZWEBPAGE"
    };

    /** A visit of the trip with its POI (ZVISIT and ZPOI joined). */
    public static final String[] PERIOD_TYPE_COLUMNS = {
            "ZPOI.Z_PK AS _id",
            "ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP",
            "ZPOI.ZLATITUDE AS ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE",
            "ZPOI.ZDURATION AS ZA_ZDURATION",
            "ZPOI.ZCATEGORY AS ZA_ZCATEGORY_ZIDMTRIP",
            "ZVISIT.Z_PK AS ZVISIT_Z_PK",
            "ZVISIT.ZDAYNUMBER AS ZVISIT_ZDAYNUMBER",
            "ZVISIT.ZPERIODTYPE AS ZVISIT_ZPERIODTYPE",
            "ZVISIT.ZORDERINPERIOD AS ZVISIT_ZORDERINPERIOD",
            "ZVISIT.ZCREATORID AS ZVISIT_ZCREATORID"
    };

    /** PERIOD_TYPE_COLUMNS plus the category name (CATEGORYTRANSLATION joined). */
    public static final String[] VISIT_COLUMNS = concat(PERIOD_TYPE_COLUMNS, new String[]{
            localized("CATEGORYTRANSLATION.ZNAME", "(SELECT C.ZNAME FROM ZCATEGORY C WHERE C.ZIDMTRIP=ZPOI.ZCATEGORY)")
                    + " AS ZCATEGORY_ZNAME"
    });

    /**
     * Only ZDESCRIPTION columns are read, so the query needs no other table.
     */
    public static final String[] DESCRIPTION_COLUMNS = {
            "ZDESCRIPTION.Z_PK AS _id",
            "ZDESCRIPTION.ZARTICLE AS ZDESCRIPTION_ZARTICLE",
            "ZDESCRIPTION.ZTEXTHTML AS ZDESCRIPTION_ZTEXTHTML",
            "ZDESCRIPTION.ZSUBJECT AS ZDESCRIPTION_ZSUBJECT"
    };

    /** id, file, source notes, source URL, source name, link of a picture (read by position). */
    public static final String[] PICTURE_COLUMNS = {
            "zpicture.zidmtrip",
            "zpicture.zimagefilename",
            "(SELECT ZSOURCETYPE.ZNAME FROM ZSOURCE LEFT JOIN ZSOURCETYPE ON ZSOURCE.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP"
                    + " WHERE ZSOURCE.ZMODELTYPE='picture' AND ZSOURCE.ZMODELID=zpicture.zidmtrip LIMIT 1)",
            "(SELECT ZSOURCE.ZURL FROM ZSOURCE WHERE ZSOURCE.ZMODELTYPE='picture' AND ZSOURCE.ZMODELID=zpicture.zidmtrip LIMIT 1)",
            "(SELECT ZSOURCETYPE.ZNAME FROM ZSOURCE LEFT JOIN ZSOURCETYPE ON ZSOURCE.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP"
                    + " WHERE ZSOURCE.ZMODELTYPE='picture' AND ZSOURCE.ZMODELID=zpicture.zidmtrip LIMIT 1)",
            "zpicture.zuri"
    };

    /** A ZCURRENCY row, read by its plain column names. */
    public static final String[] columns = {"ZIDMTRIP", "ZNAME", "ZLONGNAME", "ZSYMBOL", "ZRATE"};

    /**
     * The source columns are unqualified, so no other table in the query may have a column of the
     * same name, or SQLite reports them as ambiguous.
     */
    public static final String[] deletedObjectColumns = {
            "Z_PK AS _id",
            "ZOBJECTSHAREID AS ZDELETEDOBJECTS_ZOBJECTSHAREID",
            "ZOBJECTCLASS AS ZDELETEDOBJECTS_ZOBJECTCLASS"
    };

    // ---- array helpers

    public static String[] concat(String[] first, String[] second) {
        // Arrays.copyOf pads the extra slots with null, and arraycopy then fills them. Example: 20
        // + 4 entries give a new array of 24 with both inputs left as they were. This runs inside
        // static initializers, so a source array declared further down the class would still be
        // null here and throw.
        String[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    public static String[] withColumns(String[] columns, String... extra) {
        // With no extras this returns a copy of columns, not the same array.
        return concat(columns, extra);
    }

    public static String[] withColumn(String[] columns, String extra) {
        return concat(columns, new String[]{extra});
    }

    public static String[] appendColumns(String[] columns, String... extra) {
        return concat(columns, extra);
    }

    public static String joinColumns(String[] columns) {
        // Example: {"a","b"} gives " a, b ". An empty array gives two spaces, which would leave a
        // SELECT with no columns.
        return " " + String.join(", ", columns) + " ";
    }

    public static String columns(String[] columns) {
        return joinColumns(columns);
    }

    public static String columnList(String[] columns) {
        return joinColumns(columns);
    }

    public static String toSelection(String[] columns) {
        return joinColumns(columns);
    }

    public static String localized(String[] columns) {
        return joinColumns(columns);
    }

    public static String selectColumns() {
        // The POI projection without a distance column.
        return joinColumns(POI_COLUMNS);
    }

    /** The columns joined for a SELECT, with the distance to location when there is one. */
    public static String localize(GeoPoint location, String[] columns) {
        // With a null location the array is joined as it is, so no ZA_ZDISTANCE column exists. The
        // distance ordering in order() repeats the expression and does not need this alias.
        return joinColumns(location == null ? columns : withDistance(location, columns));
    }

    // ---- distance (larger is closer: cosine of the angle, see GuideUtils.buildGeoExpression)

    private static String distanceExpression(double latitude, double longitude) {
        // Sine and cosine of the reference point are computed once in Java, so per row SQLite only
        // multiplies them with each POI's stored ZSINLAT, ZCOSLAT, ZCOSLON and ZSINLON.
        double lat = Math.toRadians(latitude);
        double lon = Math.toRadians(longitude);
        // This is sin a·sin b + cos a·cos b·cos(Δlon), with cos(Δlon) expanded as cos·cos +
        // sin·sin: the cosine of the central angle. Example: with the location at 0,0 the text is
        // (0.0*ZSINLAT+1.0*ZCOSLAT*(1.0*ZCOSLON+0.0*ZSINLON)), which is 1 for a POI at 0,0 and
        // lower farther away.
        return "(" + Math.sin(lat) + "*ZPOI.ZSINLAT+" + Math.cos(lat) + "*ZPOI.ZCOSLAT*(" + Math.cos(lon)
                + "*ZPOI.ZCOSLON+" + Math.sin(lon) + "*ZPOI.ZSINLON))";
    }

    public static String[] withDistance(double latitude, double longitude, String[] columns) {
        // The distance column is appended last, after every given column.
        return withColumn(columns, distanceExpression(latitude, longitude) + " AS ZA_ZDISTANCE");
    }

    public static String[] withDistance(GeoPoint location, String[] columns) {
        // location must not be null; the null checks are in columnsWithDistance and localize.
        return withDistance(location.getLatitude(), location.getLongitude(), columns);
    }

    public static String[] columnsWithDistance(GeoPoint location, String[] columns) {
        // A null location returns the same array instance, not a copy.
        return location == null ? columns : withDistance(location, columns);
    }

    public static String[] addDistanceColumn(GeoPoint location, String[] columns) {
        return columnsWithDistance(location, columns);
    }

    // ---- sort keys

    private static String others(String others) {
        // sqlEscapeString adds single quotes and doubles any inner quote, so "Other's" becomes
        // 'Other''s'; null becomes ''.
        return DatabaseUtils.sqlEscapeString(others == null ? "" : others);
    }

    /** The value a list is sorted and sectioned by; empty values count as others. */
    private static String sortValue(String key, String others) {
        // "_header" is removed wherever it appears, and the keys are compared ignoring case, so
        // "Municipality_header" matches "municipality".
        String k = key == null ? "" : key.replace("_header", "");
        if ("cityArea.name".equalsIgnoreCase(k)) {
            // It needs the CITYAREA and CITYAREATRANSLATION aliases that SqlFragments.cityAreaJoin
            // defines.
            return coalesce("CITYAREATRANSLATION.ZNAME", "CITYAREA.ZNAME", others(others));
        }
        if ("municipality".equalsIgnoreCase(k)) {
            // The municipality is not translated; localized only replaces an empty or NULL value
            // with the quoted others label.
            return localized("ZPOI.ZMUNICIPALITY", others(others));
        }
        if ("category.name".equalsIgnoreCase(k)) {
            // This returns the output alias, so the query's projection must contain a column named
            // ZCATEGORY_ZNAME.
            return "ZCATEGORY_ZNAME";
        }
        // Every other key, including empty, "name" and "distance" without a location, sorts by the
        // POI name.
        return "ZA_ZNAME";
    }

    /** Section headers group by the sorted value, other sorts keep one row per POI. */
    private static String groupBy(String key, String others) {
        boolean header = key != null && key.endsWith("_header");
        // Example: "category.name_header" gives " group by ZCATEGORY_ZNAME ", one row per section;
        // "rating" gives " group by _id ".
        return " group by " + (header ? sortValue(key, others) : "_id") + " ";
    }

    private static String order(String key, String others, GeoPoint location) {
        String k = key == null ? "" : key;
        // The raw key is compared here, so "rating_header" does not match. It falls through to
        // sortValue, which strips the suffix, finds no match and returns ZA_ZNAME.
        if ("rating".equalsIgnoreCase(k)) {
            return " order by ZPOI.ZRATING DESC, ZA_ZNAME COLLATE NOCASE ";
        }
        if ("popularity".equalsIgnoreCase(k)) {
            return " order by ZPOI.ZPOPULARITYRANK DESC ";
        }
        // An empty key with a location also sorts by distance; DESC puts the nearest first,
        // because a larger cosine means closer.
        if (location != null && ("distance".equalsIgnoreCase(k) || k.isEmpty())) {
            return " order by " + distanceExpression(location.getLatitude(), location.getLongitude()) + " DESC ";
        }
        String value = sortValue(k, others);
        // The comparison is 0 for normal values and 1 for those equal to the others label, so ASC
        // sends the "others" bucket last. Example with others "Other": Bergen, Oslo, then rows
        // with an empty municipality. The name breaks ties, ignoring case.
        return " order by (" + value + "=" + others(others) + ") ASC, " + value + " COLLATE NOCASE ASC, ZA_ZNAME COLLATE NOCASE ";
    }

    /** ORDER BY for the sort key; "..._header" keys group by the section value first. */
    public static String orderBy(String sortKey, String others) {
        // Distance ordering never applies here, because no location is passed.
        return (sortKey != null && sortKey.endsWith("_header") ? groupBy(sortKey, others) : "") + order(sortKey, others, null);
    }

    public static String orderByWithoutLocation(String sortKey, String others) {
        return orderBy(sortKey, others);
    }

    public static String sortClause(String sortKey, String others) {
        return orderBy(sortKey, others);
    }

    public static String filterClause(String sortKey, String others, boolean grouped) {
        // Here the grouped flag alone decides; a non-header key with grouped set groups by _id.
        return (grouped ? groupBy(sortKey, others) : "") + order(sortKey, others, null);
    }

    /**
     * For a non-header key the clause begins "group by _id"; trim drops the leading space that
     * groupBy adds.
     */
    public static String groupClause(String sortKey, String others) {
        // Starts with "group by" itself: Poi adds "group by _id" to any clause that does not.
        return groupBy(sortKey, others).trim() + " " + order(sortKey, others, null);
    }

    /** ORDER BY for the sort key, by distance to location when the key is "distance". */
    public static String orderBy(String sortKey, GeoPoint location, boolean grouped, String others) {
        // location only matters for the "distance" key or an empty one; other keys sort as in
        // orderBy(sortKey, others).
        return (grouped ? groupBy(sortKey, others) : "") + order(sortKey, others, location);
    }

    public static String locationSortClause(String sortKey, GeoPoint location, boolean grouped, String others) {
        return orderBy(sortKey, location, grouped, others);
    }

    public static String categoryFilterClause(String sortKey, GeoPoint location, boolean grouped, String others) {
        return orderBy(sortKey, location, grouped, others);
    }

    public static String buildLocalizedFilter(String sortKey, GeoPoint location, boolean grouped, String others) {
        return orderBy(sortKey, location, grouped, others);
    }

    // ---- bounding boxes (MapDao.queryBoundingBoxes)

    /**
     * The bounding box columns. Databases whose ZBOUNDINGBOX has no center columns get the
     * center of the box; the tile is the localized name of the area, city or guide.
     */
    public static String[] forConnection(SQLiteDatabase connection) {
        ArrayList<String> names = new ArrayList<>();
        try (Cursor cursor = connection.rawQuery("PRAGMA table_info(ZBOUNDINGBOX)", null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Index 1 of a table_info row is the column name; it is upper-cased so the check
                // below ignores case.
                names.add(cursor.getString(1).toUpperCase());
            }
        }
        // Both center columns must exist; if only one exists, both centers are computed from the
        // box.
        boolean hasCenter = names.contains("ZCENTERLATITUDE") && names.contains("ZCENTERLONGITUDE");
        // Without center columns each center is the midpoint of the box, for example min 59.0 and
        // max 60.0 give 59.5. The tile falls back from the city area to the city and then the
        // guide, each translation before its own name; the last term is not wrapped in nullif. The
        // caller must join the CITYAREA, CITY, GUIDETRANSLATION and ZGUIDE aliases.
        return new String[]{
                "ZBOUNDINGBOX.ZMODELID AS ZBOUNDINGBOX_ZMODELID",
                "ZBOUNDINGBOX.ZMODELTYPE AS ZBOUNDINGBOX_ZMODELTYPE",
                (hasCenter ? "ZBOUNDINGBOX.ZCENTERLATITUDE" : "(ZBOUNDINGBOX.ZMINLATITUDE+ZBOUNDINGBOX.ZMAXLATITUDE)/2")
                        + " AS ZBOUNDINGBOX_ZCENTERLATITUDE",
                (hasCenter ? "ZBOUNDINGBOX.ZCENTERLONGITUDE" : "(ZBOUNDINGBOX.ZMINLONGITUDE+ZBOUNDINGBOX.ZMAXLONGITUDE)/2")
                        + " AS ZBOUNDINGBOX_ZCENTERLONGITUDE",
                " coalesce(nullif(CITYAREATRANSLATION.ZNAME,''), nullif(CITYAREA.ZNAME,''), nullif(CITYTRANSLATION.ZNAME,''),"
                        + " nullif(CITY.ZNAME,''), nullif(GUIDETRANSLATION.ZNAME,''), ZGUIDE.ZNAME) AS ZBOUNDINGBOX_TILE"
        };
    }
}
