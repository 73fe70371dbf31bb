/*
 * Reads points of interest, subjects and bounding boxes from the guide's SQLite tables for the map
 * screens, and builds Google Maps web URLs for search, directions and routes. The marker loaders
 * build SQL as strings and run it through Database.query or rawQuery. They turn each row into a
 * GateGuide, hand it to MarkerFactory.createItem, append the result to the caller's list and
 * return that list. Query methods instead return an open Cursor that the caller must close, or
 * null on failure. Failures are logged through AppUtils.logError rather than thrown, except in
 * queryBoundingBoxes.
 */
package com.velbevik.database;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.AppNavigator;

import com.velbevik.geo.GeoUtils;
import com.velbevik.mode.MapMode;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.osm.model.GateGuide;
import com.velbevik.osm.views.overlay.MarkerFactory;
import com.velbevik.osm.views.overlay.MarkerFactory.OverlayItem;
import com.velbevik.poi.CategoryStat;
import com.velbevik.poi.PoiLocation;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

import org.mapsforge.core.GeoPoint;
import org.mapsforge.android.maps.overlay.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static methods and no state, so each call opens and closes its own cursor unless it
 * hands one back.
 */
public final class MapDao {
    /**
     * Collects markers for favourite points anywhere, plus map-visible, active, non-hidden points
     * inside bounds, most popular first, appending to items and returning that same list. A
     * failure is logged and items comes back holding whatever was added before it. Most fields are
     * read by their position in columns, so reordering columns means updating the getX indices
     * below.
     */
    public static List<Marker> loadPoisInBounds(final BoundingBox bounds, final List<Marker> items,
                                          final MarkerFactory factory, Database database) {
        Cursor cursor = null;
        try {
            double minLongitude = bounds.minLon;
            double maxLongitude = bounds.maxLon;
            double minLatitude = bounds.minLat;
            double maxLatitude = bounds.maxLat;
            // Resolves a language per guide. LANGUAGEDEFAULT is the guide's default language item,
            // or failing that the default of a guide typed 'app'. LANGUAGE is the language flagged
            // ZUSERLANGUAGE=1 when its code appears in this guide's language configuration, and
            // LANGUAGEDEFAULT otherwise. The same block recurs in the other queries below.
            String joins = " left join zcity city on zguide.zidmtrip=city.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.localizedPoiJoin("ZPOI.ZIDMTRIP");
            String[] columns = {
                    "ZPOI.z_pk",
                    "ZPOI.zlatitude",
                    "ZPOI.zlongitude",
                    "zsubject.zidmtrip",
                    LocalizedColumn.nameColumn(),
                    "ZPOI.zrating",
                    "ZSubject.ZCOLOR",
                    "zsubject.ZSYMBOL",
                    "ZSUBJECTCONFITEM.ZSHOW_RATING",
                    "zsubject.Ztype"
            };
            // Favourites pass regardless of bounds and show-on-map. Any other point must be shown
            // on map, active, not hidden (a NULL ZHIDDEN counts as 0) and inside the box. Bounds
            // are inlined with Java's double-to-string conversion, e.g. minLon 10.5 and maxLon
            // 10.9 give BETWEEN 10.5 AND 10.9.
            String whereClause = " zguide.zisselected=1 " +
                    " AND (zpoi.zfavorite=1 OR ( " +
                    "ZSUBJECTCONFITEM.ZSHOW_ON_MAP=1 AND " +
                    "ZPOI.ZISACTIVE=1 AND ifnull(" +
                    "zpoi.ZHIDDEN,0) !=1" +
                    " AND (ZPOI.zlongitude BETWEEN " + minLongitude + " AND " +
                    maxLongitude + ")" +
                    " AND (ZPOI.zlatitude BETWEEN " + minLatitude + " AND " +
                    maxLatitude + ")" +
                    ") ) ";
            // Every value is already inlined in whereClause, so the selection-argument array is
            // empty.
            cursor = database.query("zguide", joins, columns, whereClause, new String[0],
                    "ZPOI.zpopularityrank DESC ");

            // The null check covers a query that yields no cursor; the loop then adds nothing.
            while (cursor != null && cursor.moveToNext()) {
                GateGuide location = new GateGuide();
                location.id = cursor.getInt(0);
                // The name is looked up by the alias ZA_ZNAME, so the column from
                // LocalizedColumn.nameColumn must carry that alias; otherwise getColumnIndex
                // returns -1, which is not a readable column.
                location.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
                location.rating = cursor.getFloat(5);
                int subjectIdMtrip = cursor.getInt(3);
                // A NULL subject id from the left joins reads as 0, so rows without a subject are
                // skipped, as are rows whose coordinates fail GeoUtils.isValidCoordinate.
                if (subjectIdMtrip > 0) {
                    double latitude = cursor.getDouble(1);
                    double longitude = cursor.getDouble(2);
                    if (GeoUtils.isValidCoordinate(latitude, longitude)) {
                        location.subjectId = subjectIdMtrip;
                        location.color = AppUtils.parseColorOrDefault(cursor.getString(6), 0);
                        location.symbol = cursor.getString(7);
                        location.showRating = cursor.getInt(8) == 1;
                        location.subjectType = cursor.getString(9);
                        location.setLatitude(latitude);
                        location.setLongitude(longitude);
                        OverlayItem overlayItem = factory.createItem(location);
                        // List.contains relies on the marker's equals, so a point already in the
                        // list, for instance from an earlier call with the same list, is not added
                        // twice.
                        if (!items.contains(overlayItem)) {
                            items.add(overlayItem);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return items;
    }

    /**
     * Loads up to ten of the most popular active, non-hidden points inside bounds for each subject
     * id, merged into one UNION query, and appends them as markers. An empty id list returns items
     * unchanged. Reading stops once factory is null or its cancelled flag is set. Unlike
     * loadPoisInBounds, no name is read and each point's favourite state is copied.
     */
    public static List<Marker> loadPoisForSubjects(final BoundingBox bounds, List<Marker> items,
                                             MarkerFactory factory, ArrayList<Integer> subjectIds,
                                             Database database) {
        Cursor cursor = null;
        try {
            if (subjectIds.isEmpty()) {
                return items;
            }
            double minLongitude = bounds.minLon;
            double maxLongitude = bounds.maxLon;
            double minLatitude = bounds.minLat;
            double maxLatitude = bounds.maxLat;
            // The template has one %d slot for the subject id. The LIMIT sits inside the
            // parenthesised sub-select, so it caps each subject separately. The symbol prefers the
            // point's category symbol and falls back to the subject's when the category one is
            // NULL or empty.
            String sql = " SELECT * FROM ( SELECT ZPOI.z_pk,ZPOI.zlatitude,ZPOI.zlongitude,zsubject.zidmtrip, ZPOI.zrating,zsubject.ZCOLOR,coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL) ,ZSUBJECTCONFITEM.ZSHOW_RATING,zsubject.Ztype,ZPOI.ZFAVORITE FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  WHERE  ( ZSubject.zidmtrip=%d) AND zguide.zisselected=1  AND ZPOI.zsubject=zsubject.zidmtrip  AND ( ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlongitude BETWEEN "
                    + minLongitude + " AND " + maxLongitude + ") AND (ZPOI.zlatitude BETWEEN " + minLatitude + " AND " + maxLatitude
                    + "))  ORDER BY ZPOI.zpopularityrank  DESC LIMIT 10) ";
            String unionQuery = "";
            // Joins one copy of the template per id with ' union ', e.g. ids [3, 7] give two
            // sub-selects and at most twenty rows; UNION also drops rows identical in every
            // column. Locale.US keeps the id in ASCII digits. Building stops early when factory is
            // null or cancelled.
            for (int i = 0; i < subjectIds.size() && (factory != null && !factory.cancelled); i++) {
                unionQuery = unionQuery + String.format(Locale.US, sql, subjectIds.get(i));
                if (i < subjectIds.size() - 1) {
                    unionQuery = unionQuery + " union ";
                }
            }
            cursor = database.rawQuery(unionQuery, null);
            while (cursor != null && cursor.moveToNext()) {
                // Checked on every row, so a cancellation set while reading ends the loop without
                // creating further markers.
                if (factory == null || factory.cancelled) {
                    break;
                }
                GateGuide location = new GateGuide();
                location.id = cursor.getInt(0);
                // Indices follow the sub-select's column order, which differs from
                // loadPoisInBounds: rating is at 4 and there is no name column.
                location.rating = cursor.getFloat(4);
                int subjectIdMtrip = cursor.getInt(3);
                if (subjectIdMtrip > 0) {
                    double latitude = cursor.getDouble(1);
                    double longitude = cursor.getDouble(2);
                    if (GeoUtils.isValidCoordinate(latitude, longitude)) {
                        location.subjectId = subjectIdMtrip;
                        location.color = AppUtils.parseColorOrDefault(cursor.getString(5), 0);
                        location.symbol = cursor.getString(6);
                        location.showRating = cursor.getInt(7) == 1;
                        location.subjectType = cursor.getString(8);
                        location.favorite = cursor.getInt(9) == 1;
                        location.setLatitude(latitude);
                        location.setLongitude(longitude);
                        OverlayItem overlayItem = factory.createItem(location);
                        if (!items.contains(overlayItem)) {
                            items.add(overlayItem);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return items;
    }

    /**
     * Runs the same per-subject UNION as loadPoisForSubjects but returns the open cursor for the
     * caller to read and close. It returns null for an empty id list or on failure. Its filter
     * differs: the subject itself must be active, both coordinates must be non-zero, and the
     * symbol is always the subject's.
     */
    public static Cursor queryPoisForSubjects(final BoundingBox bounds, ArrayList<Integer> subjectIds,
                                              Database database) {
        try {
            if (subjectIds.isEmpty()) {
                return null;
            }
            double minLongitude = bounds.minLon;
            double maxLongitude = bounds.maxLon;
            double minLatitude = bounds.minLat;
            double maxLatitude = bounds.maxLat;
            String sql = " SELECT * FROM (  SELECT ZPOI.z_pk,ZPOI.zlatitude,ZPOI.zlongitude,zsubject.zidmtrip, ZPOI.zrating,zsubject.ZCOLOR,zsubject.ZSYMBOL,ZSUBJECTCONFITEM.ZSHOW_RATING,zsubject.Ztype,ZPOI.ZFAVORITE  FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  WHERE  zsubject.zisactive=1 AND zguide.zisselected=1  AND ( ZSubject.zidmtrip=%d)  AND ZPOI.zsubject=zsubject.zidmtrip AND ( ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude!=0 AND ZPOI.zlongitude!=0 )  AND (ZPOI.zlongitude BETWEEN "
                    + minLongitude + " AND " + maxLongitude + ") AND (ZPOI.zlatitude BETWEEN " + minLatitude + " AND " + maxLatitude
                    + ")) ORDER BY ZPOI.zpopularityrank DESC LIMIT 10) ";
            String unionQuery = "";
            // There is no cancellation check here: every id gets a sub-select, and ' union ' goes
            // only between neighbours, so n ids give n-1 separators.
            for (int i = 0; i < subjectIds.size(); i++) {
                unionQuery = unionQuery + String.format(Locale.US, sql, subjectIds.get(i));
                if (i < subjectIds.size() - 1) {
                    unionQuery = unionQuery + " union ";
                }
            }
            // The caller owns the returned cursor and must close it.
            return database.rawQuery(unionQuery, null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    /**
     * Appends markers for one subject's active, non-hidden points inside bounds, most popular
     * first, capped at ten when shortList is set. A subject id of 0 or below, or null bounds,
     * returns items untouched. factory must be non-null because its cancelled flag is read for
     * every row. A failure is logged and the partly filled list is returned.
     */
    public static List<Marker> loadSubjectPois(final BoundingBox bounds, int subjectIdMtrip,
                                         List<Marker> items, MarkerFactory factory,
                                         boolean shortList, Database database) {
        if (subjectIdMtrip <= 0 || bounds == null) {
            return items;
        }
        double minLongitude = bounds.minLon;
        double maxLongitude = bounds.maxLon;
        double minLatitude = bounds.minLat;
        double maxLatitude = bounds.maxLat;

        try {
            // Same language resolution as in loadPoisInBounds, plus a category join that the
            // filter below depends on.
            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + SqlFragments.localizedPoiJoin("ZPOI.ZIDMTRIP");
            String[] columns = {
                    "ZPOI.z_pk",
                    "ZPOI.zlatitude",
                    "ZPOI.zlongitude",
                    "zsubject.zidmtrip",
                    "ZSubject.ZCOLOR",
                    "zsubject.ZSYMBOL",
                    LocalizedColumn.nameColumn(),
                    "ZPOI.zrating",
                    "ZSUBJECTCONFITEM.ZSHOW_PICTURE",
                    "zsubject.ztype"};
            String whereClause = " zguide.zisselected=1 " +
                    " AND zsubject.zidmtrip = " + subjectIdMtrip +
                    " AND zpoi.zsubject=zsubject.zidmtrip " +
                    " and zcategory.ZISSELECTED=1 " +
                    " AND ( ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    " AND " +
                    "(ZPOI.zlongitude BETWEEN " + minLongitude +
                    " AND " + maxLongitude + ")" +
                    " AND (ZPOI.zlatitude BETWEEN " + minLatitude +
                    " AND " + maxLatitude + ")) ";
            // LIMIT 10 is carried inside the order-by text, e.g. shortList true yields
            // 'ZPOI.zpopularityrank DESC  LIMIT 10'.
            String orderBy = "ZPOI.zpopularityrank DESC " + (shortList ? " LIMIT 10" : "");
            Cursor cursor = null;
            try {
                cursor = database.query("ZSUBJECT", joins, columns, whereClause,
                        new String[0], orderBy);
                while (cursor != null && cursor.moveToNext()) {
                    if (factory.cancelled) {
                        break;
                    }
                    // Coordinates go straight into the constructor. Unlike the two loaders above,
                    // there is no coordinate validity check and no contains check before the add.
                    GateGuide location = new GateGuide(
                            cursor.getDouble(1),
                            cursor.getDouble(2));
                    location.id = (cursor.getInt(0));
                    location.name = cursor.getString(6);
                    location.rating = cursor.getFloat(7);
                    int subjectIdMtripCursor = cursor.getInt(3);
                    if (subjectIdMtripCursor > 0) {
                        location.subjectId = subjectIdMtripCursor;
                        location.color = AppUtils.parseColorOrDefault(cursor.getString(4), 0);
                        location.subjectType = cursor.getString(9);
                        location.symbol = cursor.getString(5);
                        location.showRating = cursor.getInt(8) == 1;
                        Marker overlayItem = factory.createItem(location);
                        items.add(overlayItem);
                    }
                }
            } finally {
                // The inner finally closes the cursor even when the outer catch then logs a
                // failure.
                if (cursor != null) {
                    cursor.close();
                }
            }

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return items;
    }

    /**
     * Appends a MarkerOptions to subjectItems for each active, non-hidden point of one subject, or
     * for every favourite when favorites is set, most popular first. The point whose id equals a
     * positive exceptPoiId is skipped. A negative subjectType returns before any query. Every path
     * returns null, so results reach the caller only through subjectItems.
     */
    public static MarkerOptions loadMarkerOptions(Integer subjectType, ArrayList<MarkerOptions>
            subjectItems, boolean favorites, BitmapDescriptor icon,
                                                        int exceptPoiId, Database database) {
        if (subjectType < 0) {
            return null;
        }
        try {
            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.localizedPoiJoin("ZPOI.ZIDMTRIP");
            // Columns are aliased to the names toMarkerOptions looks up, so a rename must be made
            // in both places.
            String[] columns = {
                    "ZPOI.z_pk as _id",
                    "ZPOI.zlatitude as ZA_ZLATITUDE",
                    "ZPOI.zlongitude as ZA_ZLONGITUDE",
                    "zsubject.zidmtrip as ZSUBJECT_ZIDMTRIP",
                    LocalizedColumn.nameColumn(),
                    "ZPOI.zrating  as ZA_ZRATING",
                    "ZSubject.ZCOLOR as ZA_MAINCOLOR",
                    "zsubject.ZSYMBOL as ZSYMBOL"
            };
            String whereClause = " zguide.zisselected=1 " +
                    "AND ZPOI.zsubject=zsubject.zidmtrip" +
                    (favorites ? " AND ZPOI.zfavorite=1 " : (" AND zsubject.zidmtrip =" + subjectType)) +
                    " AND ( ZPOI.ZISACTIVE=1 " +
                    "AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    "AND (ZPOI.zlatitude!=0 " +
                    "OR ZPOI.zlongitude!=0 ) ) ";
            Cursor cursor = null;
            try {
                cursor = database.query(
                        "ZSUBJECT",
                        joins,
                        columns,
                        whereClause
                        , new String[0], "ZPOI.zpopularityrank desc");
                while (cursor != null && cursor.moveToNext()) {
                    // Only a positive exceptPoiId excludes anything; 0 or a negative value keeps
                    // every row.
                    if (exceptPoiId > 0 && cursor.getInt(0) == exceptPoiId) {
                        continue;
                    }
                    subjectItems.add(toMarkerOptions(cursor, icon));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    /**
     * Builds one map marker from the current cursor row, reading every value by alias, so the
     * cursor must carry _id, ZA_ZLATITUDE, ZA_ZLONGITUDE, ZA_ZNAME, ZSUBJECT_ZIDMTRIP, ZA_ZRATING,
     * ZA_MAINCOLOR and ZSYMBOL. The snippet packs id, rating, subject id, colour and symbol as
     * comma-separated text: id 42, rating 4.5, subject 7, colour c and symbol pin give
     * '42,4.5,7,c,pin'. A NULL symbol becomes the text 'null' through string concatenation. The
     * cursor is neither moved nor closed here.
     */
    public static MarkerOptions toMarkerOptions(final Cursor cursor, BitmapDescriptor icon) {
        double latitude = cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
        double longitude = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));
        int poiId = cursor.getInt(cursor.getColumnIndex("_id"));
        String name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
        int subjectIdMtrip = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
        // The info-window anchor (0.5, 1.0) is the bottom centre of the marker icon.
        return new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .icon(icon)
                .snippet(poiId +
                        "," + cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING")) +
                        "," + subjectIdMtrip + "," +
                        AppUtils.parseColorOrDefault(cursor.getString(
                                cursor.getColumnIndex("ZA_MAINCOLOR")), 0) +
                        "," + cursor.getString(cursor.getColumnIndex("ZSYMBOL")))
                .title(name)
                .infoWindowAnchor(0.5f, 1.0f);
    }

    /**
     * Appends a marker for every active, non-hidden favourite of the selected guide, ignoring
     * bounds and show-on-map, most popular first. Rows without a subject are skipped. Entries are
     * added without a coordinate check or a contains check.
     */
    public static List<Marker> loadFavoritePois(List<Marker> items, MarkerFactory factory,
                                          Database database) {
        Cursor cursor = null;
        try {
            String joins = " left join zcity city on zguide.zidmtrip=city.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.localizedPoiJoin("ZPOI.ZIDMTRIP") +
                    " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                    " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject ";
            // Positions matter: the loop reads name at 4, rating at 5, colour at 8, symbol at 9
            // and type at 11.
            String[] columns = {
                    "ZPOI.z_pk",
                    "ZPOI.zlatitude",
                    "ZPOI.zlongitude",
                    "zsubject.zidmtrip",
                    LocalizedColumn.nameColumn(),
                    "ZPOI.zrating",
                    "ZPOI.zfavorite",
                    "ZPOI.zpopularityrank",
                    "ZSubject.ZCOLOR",
                    "zsubject.ZSYMBOL",
                    "ZSUBJECTCONFITEM.ZSHOW_PICTURE",
                    "zsubject.ztype"};
            String whereClause = " zguide.zisselected=1 " +
                    " AND ( ZPOI.zfavorite=1 AND " +
                    "ZPOI.ZISACTIVE=1 AND ifnull(" +
                    "zpoi.ZHIDDEN,0) !=1 ) ";
            String orderBy = "ZPOI.zpopularityrank desc";
            cursor = database.query("ZGUIDE", joins, columns, whereClause, new String[0], orderBy);
            while (cursor != null && cursor.moveToNext()) {
                GateGuide location = new GateGuide(
                        cursor.getDouble(1),
                        cursor.getDouble(2));
                location.id = cursor.getInt(0);
                location.name = cursor.getString(4);
                location.rating = cursor.getFloat(5);
                int subjectIdMtrip = cursor.getInt(3);
                if (subjectIdMtrip > 0) {
                    location.subjectId = subjectIdMtrip;
                    location.color = AppUtils.parseColorOrDefault(cursor.getString(8), 0);
                    location.subjectType = cursor.getString(11);
                    location.symbol = cursor.getString(9);
                    location.showRating = cursor.getInt(10) == 1;
                    items.add(factory.createItem(location));
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return items;
    }

    /**
     * Loads one active point with its subject colour and symbol, picture, category statistics and
     * localised names. poiId is matched against ZPOI.zidmtrip when useMtripId is set and against
     * ZPOI.z_pk otherwise. Returns null when nothing matches or on any failure, including a colour
     * string that Color.parseColor rejects.
     */
    public static PoiLocation loadPoiDetails(int poiId, boolean useMtripId, Database database) {
        Cursor cursor = null;
        try {
            // The builder holds the whole statement, not just a WHERE clause. It joins three
            // picture rows (on ZPOI.zpicture, ZIDLOCAL and ZIDSHARE) and appends the id filter
            // last.
            StringBuilder whereClause = new StringBuilder(" SELECT ZPOI.Z_PK AS _id, ZPOI.ZRATING AS ZA_ZRATING, ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING, zsubject.zcolor AS ZA_MAINCOLOR, ZSUBJECT.ZSYMBOL AS ZSYMBOL, ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP, ZPOI.ZLATITUDE AS ZA_ZLATITUDE, ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE, ").
                    append(LocalizedColumn.nameColumn()).append(", ").
                    append(SqlFragments.pictureColumn()).
                    append(" AS ZA_ZPICTURE, PICTUREMTRIP.zidmtrip AS ZA_ZPICTURE_IDMTRIP, ").
                    append(CategoryStat.columns()).append(",").
                    append(LocalizedColumn.categoryNameColumn()).
                    append(", ''  AS ZCATEGORYTRANSLATION_zname FROM ZPOI  left join zguide on zguide.zisselected=1  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ")
                    .append(SqlFragments.localizedPoiJoin("ZPOI.ZIDMTRIP"))
                    .append(" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ")
                    .append(SqlFragments.modelJoin("ZPOI.ZCATEGORY"))
                    .append(SqlFragments.subjectConfJoin("zsubject.zidmtrip"))
                    .append(" WHERE ").append(useMtripId ? " ZPOI.zidmtrip=" : " ZPOI.z_pk=").
                    append(poiId)
                    .append(" AND ZPOI.ZISACTIVE=1 ");
            cursor = database.rawQuery(whereClause.toString(), null);
            // zguide is joined on zisselected=1 alone, so the point repeats once per selected
            // guide; moveToFirst reads only the first of those rows.
            if (cursor != null && cursor.moveToFirst()) {
                PoiLocation location = new PoiLocation();
                location.poiId = cursor.getInt(cursor.getColumnIndex("_id"));
                location.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
                location.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
                location.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
                location.category = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                // Color.parseColor throws on an unknown or null colour. That lands in the catch
                // and makes the whole lookup return null.
                location.priority = Color.parseColor(cursor.getString(cursor.getColumnIndex(
                        "ZA_MAINCOLOR")));
                location.imageUrl = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                location.reviewable = cursor.getInt(cursor.getColumnIndex("ZSHOW_RATING")) == 1;
                location.rating = cursor.getInt(cursor.getColumnIndex("ZA_ZRATING"));
                location.address = cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
                location.phone = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
                location.rank = cursor.getInt(cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP"));
                location.notes = cursor.getString(cursor.getColumnIndex("ZA_HAS_YELP"));
                return location;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Returns an open cursor over the selected guide's bounding boxes, at the level its filter
     * flags choose, with localised columns from LocalizedColumn. The caller closes the cursor and
     * handles any thrown exception.
     */
    public static Cursor queryBoundingBoxes(Database database) throws Exception {
        String tables = " FROM ZBOUNDINGBOX  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                + SqlFragments.cityAreaJoin("ZBOUNDINGBOX.ZMODELID") + SqlFragments.cityJoin("ZBOUNDINGBOX.ZMODELID");
        // Carries a guide translation join followed by the WHERE and ORDER BY. With the city-area
        // filter on, only 'city_area' boxes are kept, ordered by cityarea.zposition. Otherwise the
        // city filter keeps 'city' boxes, and with neither flag only 'guide' boxes are kept, both
        // ordered by city.zposition. E.g. ZHASCITYAREAFILTER 0 and ZHASCITYFILTER 1 keep only
        // 'city' rows.
        String whereClause = " left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide' " +
                " and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE " +
                " and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID " +
                " WHERE ZBOUNDINGBOX.ZMODELID>0 and ( " +
                "CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 " +
                " THEN ZBOUNDINGBOX.zmodeltype='city_area' " +
                " ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN ZBOUNDINGBOX.zmodeltype='city' ELSE ZBOUNDINGBOX.zmodeltype='guide' " +
                " END " +
                " end)  order by  ( " +
                " CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 " +
                " THEN cityarea.zposition ELSE city.zposition " +
                " END ) " +
                " asc ";
        return database.rawQuery(" SELECT " +
                        LocalizedColumn.columnList(LocalizedColumn.forConnection(database.connection)) +
                        tables + whereClause, null);
    }

    /**
     * Wraps queryBoundingBoxes for callers that cannot throw: any exception is logged and null is
     * returned.
     */
    public static Cursor queryBoundingBoxesSafe(Database database) {
        try {
            return queryBoundingBoxes(database);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    /**
     * Returns an open cursor, or null on failure, over at most ten favourite, active, non-hidden
     * points of active subjects inside bounds, most popular first, leaving out ids listed in
     * excludedIds. excludedIds is inserted verbatim into NOT IN, so it must be a comma-separated
     * id list: '3,8' gives 'ZPOI.z_pk not IN (3,8)'. A value StringUtils.isEmpty accepts adds no
     * exclusion.
     */
    public static Cursor queryPoisExcludingIds(String excludedIds,
                                              final BoundingBox bounds, Database database) {
        try {
            double minLongitude = bounds.minLon;
            double maxLongitude = bounds.maxLon;
            double minLatitude = bounds.minLat;
            double maxLatitude = bounds.maxLat;
            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.localizedPoiJoin("ZPOI.ZIDMTRIP");
            String[] columns = {
                    "ZPOI.z_pk",
                    "ZPOI.zlatitude",
                    "ZPOI.zlongitude",
                    "zsubject.zidmtrip",
                    LocalizedColumn.nameColumn(),
                    "ZPOI.zrating",
                    "ZSubject.ZCOLOR",
                    "zsubject.ZSYMBOL"};
            String whereClause = " zsubject.zisactive=1 AND " +
                    " zguide.zisselected=1 " +
                    " AND zpoi.zsubject=zsubject.zidmtrip " +
                    (StringUtils.isEmpty(excludedIds) ? "" : (" AND ZPOI.z_pk" +
                            " not IN (" + excludedIds + ") ")) +
                    " AND (ZPOI.zlongitude BETWEEN " + minLongitude + " AND " +
                    maxLongitude +
                    ") AND (ZPOI.zlatitude BETWEEN " + minLatitude + " AND " +
                    maxLatitude +
                    ") AND (ZPOI.zfavorite=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ) ";
            return database.query("zsubject", joins, columns, whereClause, new String[0],
                    "ZPOI.zpopularityrank DESC LIMIT 10");
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * Returns an open cursor over the selected guide's active subjects, ordered by
     * ZSUBJECTCONFITEM.ZPOSITION, with translated name, colour, symbol and show-on-map flag. The
     * caller closes it, and null means failure.
     */
    public static Cursor querySubjectsOnMap(Database database) {
        try {
            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.subjectTranslationJoin("zsubject.zidmtrip");
            String[] columns = {
                    " distinct ZSubject.zidmtrip AS ZSUBJECT_ZIDMTRIP",
                    LocalizedColumn.translatedColumn("SUBJECTTRANSLATION.ZNAME", "zsubject.zname") +
                            " AS ZSUBJECT_TRANSLATION",
                    "ZSubject.ZCOLOR AS ZA_MAINCOLOR",
                    "ZSubject.ZSYMBOL AS ZSYMBOL",
                    "ZSUBJECTCONFITEM.ZSHOW_ON_MAP AS ZSHOW_ON_MAP"};
            // Types 'advertising' and 'free_text' are excluded, and 'accomodation' and 'arcticle'
            // subjects pass without points. Any other type needs at least one point in the joined
            // city with a non-zero coordinate. The sub-select yields NULL when no point matches,
            // and NULL > 0 is not true, so such subjects drop out.
            String whereClause = " zguide.zisselected=1 " +
                    " AND ZSUBJECT.ZISACTIVE=1 " +
                    " AND ZSubject.ztype != 'advertising' " +
                    "AND ZSubject.ztype != 'free_text' " +
                    "AND ( zsubject.ztype='accomodation' OR " +
                    "zsubject.ztype='arcticle' OR  " +
                    "( select ZPOI.z_pk FROM " +
                    "ZPOI WHERE  " +
                    "zpoi.zcity=city.zidmtrip" +
                    " AND ZPOI.zsubject=zsubject.zidmtrip" +
                    " AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) LIMIT 1 ) " +
                    ">0 )";
            return database.query("ZSubject", joins, columns,
                    whereClause, null,
                    "ZSUBJECTCONFITEM.ZPOSITION asc");
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * Builds the same subject list as querySubjectsOnMap but without DISTINCT. The point test also
     * requires the subject's ZSHOW_ON_MAP=1, so a subject hidden from the map passes only as
     * 'accomodation' or 'arcticle'.
     */
    public static Cursor querySubjectsWithPois(Database database) {
        try {
            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.subjectTranslationJoin("zsubject.zidmtrip");
            String[] columns = {
                    "ZSubject.zidmtrip AS ZSUBJECT_ZIDMTRIP",
                    LocalizedColumn.translatedColumn("SUBJECTTRANSLATION.ZNAME", "zsubject.zname") +
                            " AS ZSUBJECT_TRANSLATION",
                    "ZSubject.ZCOLOR AS ZA_MAINCOLOR",
                    "ZSubject.ZSYMBOL AS ZSYMBOL",
                    "ZSUBJECTCONFITEM.ZSHOW_ON_MAP AS ZSHOW_ON_MAP"};
            String whereClause = " zguide.zisselected=1 " +
                    " AND ZSUBJECT.ZISACTIVE=1 " +
                    " AND ZSubject.ztype != 'advertising' " +
                    "AND ZSubject.ztype != 'free_text' " +
                    "AND ( zsubject.ztype='accomodation' OR " +
                    "zsubject.ztype='arcticle' OR  " +
                    "( select ZPOI.z_pk FROM " +
                    "ZPOI WHERE  " +
                    "ZSUBJECTCONFITEM.ZSHOW_ON_MAP=1 " +
                    " and zpoi.zcity=city.zidmtrip" +
                    " AND ZPOI.zsubject=zsubject.zidmtrip" +
                    " AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) LIMIT 1 ) " +
                    ">0 )";
            return database.query("ZSubject", joins, columns,
                    whereClause, null,
                    "ZSUBJECTCONFITEM.ZPOSITION asc");
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * Both strings are parsed with Double.valueOf, which throws NumberFormatException on
     * non-numeric text. When either is blank, as judged by AppUtils.isBlank, the caller gets the
     * bare maps address.
     */
    public static String buildMapsUrlFromStrings(String latitude, String longitude) {
        if (!AppUtils.isBlank(latitude) && !AppUtils.isBlank(longitude)) {
            return buildSearchUrl(Double.valueOf(latitude), Double.valueOf(longitude));
        }
        return "https://maps.google.com/maps";
    }

    /**
     * Locale.US keeps '.' as the decimal separator whatever the device locale, and %.6f fixes six
     * decimals: 59.9139 and 10.7522 give query=59.913900,10.752200.
     */
    private static String buildSearchUrl(double latitude, double longitude) {
        return String.format(Locale.US,
                "https://www.google.com/maps/search/?api=1&query=%.6f,%.6f", latitude, longitude);
    }

    /**
     * A null destination gives the bare maps address instead of a search URL.
     */
    public static String buildMapUrl(GeoPoint destination) {
        if (destination != null) {
            return buildSearchUrl(destination.getLatitude(), destination.getLongitude());
        }
        return "https://maps.google.com/maps";
    }

    /**
     * The cases are tried in order. Two valid locations give a directions URL between them. A
     * non-blank label gives directions to the label, with start as origin when it is valid.
     * Otherwise a search on whichever single location is valid, start first, and failing that the
     * bare maps address. When only end is valid and a label is present, the label is used and
     * end's coordinates are not.
     */
    public static String buildDirectionsUrlWithLabel(Location start, Location end, String label) {
        final boolean hasEnd = LocationUtils.isValid(end);
        final boolean hasStart = LocationUtils.isValid(start);
        if (hasEnd && hasStart) {
            return String.format(Locale.US,
                    "https://www.google.com/maps/dir/?api=1&origin=%.6f,%.6f&destination=%.6f,%.6f",
                    start.getLatitude(), start.getLongitude(),
                    end.getLatitude(), end.getLongitude());
        }
        if (!AppUtils.isBlank(label)) {
            if (hasStart) {
                return String.format(Locale.US,
                        "https://www.google.com/maps/dir/?api=1&origin=%.6f,%.6f&destination=%s",
                        start.getLatitude(), start.getLongitude(), label);
            }
            return String.format(Locale.US,
                    "https://www.google.com/maps/dir/?api=1&destination=%s", label);
        }
        if (hasStart) {
            return String.format(Locale.US,
                    "https://www.google.com/maps/search/?api=1&query=%.6f,%.6f",
                    start.getLatitude(), start.getLongitude());
        }
        if (hasEnd) {
            return String.format(Locale.US,
                    "https://www.google.com/maps/search/?api=1&query=%.6f,%.6f",
                    end.getLatitude(), end.getLongitude());
        }
        return "https://maps.google.com/maps";
    }

    /**
     * Tests only for null, not for validity. For example, BoundaryTask passes a null start, which
     * yields a destination-only URL, or the bare maps address if the destination is null too.
     */
    public static String buildDirectionsUrl(Location start, GeoPoint destination) {
        if (start != null && destination != null) {
            return String.format(Locale.US,
                    "https://www.google.com/maps/dir/?api=1&origin=%.6f,%.6f&destination=%.6f,%.6f",
                    start.getLatitude(), start.getLongitude(),
                    destination.getLatitude(), destination.getLongitude());
        }
        if (start == null && destination == null) {
            return "https://maps.google.com/maps";
        }
        if (start == null) {
            return String.format(Locale.US,
                    "https://www.google.com/maps/dir/?api=1&destination=%.6f,%.6f",
                    destination.getLatitude(), destination.getLongitude());
        }
        return String.format(Locale.US,
                "https://www.google.com/maps/dir/?api=1&origin=%.6f,%.6f",
                start.getLatitude(), start.getLongitude());
    }

    /**
     * With both points present, the result is directions with a travel mode taken from the
     * KEY_ROUTE_MODE preference, which defaults to 1. With one point missing, it is a search on
     * the other via buildMapUrl; with both missing, the bare maps address.
     */
    public static String buildRouteUrl(GeoPoint start, GeoPoint end, Context context) {
        if (start != null && end != null) {
            String url = String.format(Locale.US,
                    "https://www.google.com/maps/dir/?api=1&origin=%.6f,%.6f&destination=%.6f,%.6f",
                    start.getLatitude(), start.getLongitude(),
                    end.getLatitude(), end.getLongitude());
            int mode = AppPreferences.getInstance(context).readInt("KEY_ROUTE_MODE", 1);
            // Mode 2 adds transit, 1 (the default) walking, and any other value, 0 included,
            // driving.
            switch (mode) {
                case 2:
                    url = url + "&travelmode=transit";
                    break;
                case 1:
                    url = url + "&travelmode=walking";
                    break;
                default:
                    url = url + "&travelmode=driving";
                    break;
            }
            return url;
        }
        if (start == null && end == null) {
            return "https://maps.google.com/maps";
        }
        if (start == null) {
            return buildMapUrl(end);
        }
        return buildMapUrl(start);
    }

    /**
     * A null location gives the bare maps address.
     */
    public static String buildLocationUrl(Location location) {
        if (location != null) {
            return buildSearchUrl(location.getLatitude(), location.getLongitude());
        }
        return "https://maps.google.com/maps";
    }

    /**
     * Reads start_lat and start_lon from the intent, using -500 when a value is absent, which lies
     * outside any valid latitude or longitude. It saves that point with poiId and MapMode.ROUTAGE
     * through AppNavigator.saveMapPosition. extras must not be null.
     */
    public static void startRouteFromIntent(Intent extras, int poiId, BaseMtripActivity activity) {
        GeoPoint center = new GeoPoint(extras.getDoubleExtra("start_lat",
                -500d), extras.getDoubleExtra("start_lon", -500d));
        activity.getApplicationContext();
        AppSettings.getInstance();
        AppNavigator.saveMapPosition(poiId, center, MapMode.ROUTAGE, activity, false);
    }


}
