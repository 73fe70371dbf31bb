/*
 * Runs SQLite updates and lookups on city rows for the guide flagged zguide.zisselected=1.
 * resetMainCity and setMainCity clear the zismain flag on zcity rows, and setMainCity then sets it
 * on one row and discards the cached main city. The lookups join zguide to zcity, and for names to
 * translation tables. Each query method catches its own errors, logs them through
 * AppUtils.logError and returns null, an empty string, an empty list or false instead.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

public final class CityQueries {

    /**
     * Only equals reads this field; the static methods ignore it.
     */
    public int cityId = 0;

    /**
     * Always returns true, even when the update throws, so the result never tells whether any row
     * changed.
     */
    public static boolean resetMainCity(final Database db) {

        try {

            // The free-guide flag is cleared before the SQL runs, so it stays cleared even if the
            // update fails.
            AppPreferences.setFreeGuideV4(db.context, false);
            final boolean cityArea = AppSettings.getInstance(db.context).cityAreaEnabled;
            // With city areas enabled, rows are kept main only if their zparentregion is a city of
            // the selected guide; otherwise only if their own zidmtrip is such a city.
            if (cityArea) {
                db.execSQL(" update zcity set zismain=0"
                        + " where zcity.zparentregion not in ( "
                        + " select zcity.zidmtrip"
                        + " from zguide  "
                        + " left join zregiontype on zregiontype.zsku= 'city'  "
                        + " left join zcity on zcity.zguide=zguide.zidmtrip and zregiontype.zidmtrip=zcity.zregiontype  "
                        + " where zguide.zisselected=1 )");

            }
            else {
                db.execSQL(" update zcity set zismain=0"
                        + " where zidmtrip not in ( "
                        + " select zcity.zidmtrip"
                        + " from zguide  "
                        + " left join zregiontype on zregiontype.zsku= 'city'  "
                        + " left join zcity on zcity.zguide=zguide.zidmtrip and zregiontype.zidmtrip=zcity.zregiontype  "
                        + " where zguide.zisselected=1 )");

            }

        } catch (final Throwable e) {

            AppUtils.logError(e, false);
        }

        return true;
    }

    /**
     * Returns true only when the second update changes at least one row; an id of zero or below
     * returns false without touching the database.
     */
    public static boolean setMainCity(final Database db, final int zidmtrip) {

        if (zidmtrip <= 0) {
            return false;
        }

        final ContentValues values = new ContentValues();

        boolean result = false;
        // reset all
        try {
            // The same ContentValues is reused, and the later put replaces this 0 with 1.
            values.put("zismain", "0");

              // Clears zismain on cities found through ZBOUNDINGBOX for the selected guide: with
              // ZHASCITYAREAFILTER, city_area boxes whose area's parent is the guide's city,
              // returning the area id; with ZHASCITYFILTER, city boxes of the guide's cities;
              // otherwise guide boxes. Boxes lacking a max latitude or longitude are skipped.
              db.update("zcity", "zidmtrip IN (  SELECT CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN CITYAREA.zidmtrip else CITY .zidmtrip end  "
                      + " FROM ZBOUNDINGBOX "
                      + " LEFT JOIN zguide ON zguide.zisselected = 1 "
                      + " LEFT JOIN zregiontype CITYAREAregiontype ON CITYAREAregiontype.zsku =  'city_area' "
                      + " LEFT JOIN ZCITY CITYAREA ON CITYAREA.zidmtrip = ZBOUNDINGBOX.ZMODELID  "
                      + " AND CITYAREA.ZREGIONTYPE = CITYAREAregiontype.ZIDMTRIP "
                      + " LEFT JOIN zregiontype CITYREGIONTYPE ON CITYREGIONTYPE.zsku =  'city' "
                      + " LEFT JOIN ZCITY CITY ON ZBOUNDINGBOX.ZMODELID = CITY.zidmtrip  "
                      + " AND CITY.ZREGIONTYPE = CITYREGIONTYPE.ZIDMTRIP "
                      + " WHERE "
                      + " zguide.zidmtrip > 0   "
                      + " AND ZBOUNDINGBOX.ZMAXLATITUDE NOT NULL  "
                      + " AND ZBOUNDINGBOX.ZMAXLONGITUDE NOT NULL   "
                      + " AND ( "
                      + " CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 "
                      + " THEN ZBOUNDINGBOX.zmodeltype = 'city_area'   "
                      + " AND CITYAREA.zparentregion = ( "
                      + " SELECT zidmtrip "
                      + " FROM zcity "
                      + " WHERE zcity.zguide = zguide.zidmtrip "
                      + " ) "
                      + " ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 "
                      + " THEN ZBOUNDINGBOX.zmodeltype =  'city'   "
                      + " AND CITY.zguide = zguide.zidmtrip "
                      + " ELSE ZBOUNDINGBOX.zmodeltype = 'guide' "
                      + " END "
                      + " END"
                      + " )"
              + " )", values);

            values.put("zismain", "1");
            // An id with no matching row updates nothing and leaves result false, while the clear
            // above has already been applied.
            result = db.update("zcity", "zidmtrip=" + String.valueOf(zidmtrip), values) > 0;

            AppPreferences.setFreeGuideV4(db.context, false);
            // Discards the main city cached before this change.
            AppSettings.getInstance(db.context).mainCityCache = null;

        } catch (final Throwable e) {

            AppUtils.logError(e, false);
        }

        return result;
    }

    /**
     * Returns the first row's city SKU; through the LEFT JOIN, a guide without a city yields null,
     * as do an unknown guide SKU and a failed query.
     */
    public static String findCitySkuByGuide(final Database db, final String guideSku) {

        final String qry = " SELECT zcity.ZSKU "
                + " FROM zguide "
                + " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
                + " WHERE zguide.zsku= ? ";

        try (Cursor cursor = db.rawQuery(qry, new String[] { guideSku })) {

            if ((cursor != null) && cursor.moveToFirst()) {
                final String citySku = cursor.getString(0);
                return citySku;
            }
        } catch (final Throwable e) {

            AppUtils.logError(e, false);
        }
        return null;
    }

    /**
     * Collects every row of queryCitySkus; a guide without a city adds a null entry, and an
     * unknown SKU or a failure gives an empty list.
     */
    public static ArrayList<String> listCitySkus(final Database db, final String guideSku) {

        final ArrayList<String> skus = new ArrayList<>();
        // A null cursor is allowed: try-with-resources skips close on null and the loop stops at
        // once.
        try (Cursor cursor = queryCitySkus(db, guideSku)) {

            while ((cursor != null) && cursor.moveToNext()) {
                final String skuOut = cursor.getString(0);
                skus.add(skuOut);
            }
        } catch (final Throwable e) {

            AppUtils.logError(e, false);
        }
        return skus;
    }

    /**
     * Returns an open cursor that the caller must close, or null when the query throws.
     */
    public static Cursor queryCitySkus(final Database db, final String guideSku) {

        final String qry = " SELECT zcity.ZSKU FROM zguide "
            + " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
            + " WHERE  zguide.zsku = ? ";

        try {
            return db.rawQuery(qry, new String[] { guideSku });
        } catch (final Throwable e) {

            AppUtils.logError(e, false);
        }

        return null;
    }

    /**
     * Returns the first selected column, or an empty string when no row matches or the query
     * fails. That column follows the selected guide's flags: ZHASCITYAREAFILTER=1 picks the
     * city-area name, else ZHASCITYFILTER=1 the city name, else the guide name; for example flags
     * 0 and 1 take the CITYTRANSLATION branch.
     */
    public static String getPoiCityName(final Database db, final int poiId) {

        // LANGUAGEDEFAULT is the language of the guide's default configuration item, or, when none
        // is found there, the default of the first guide with zguidetype 'app'. LANGUAGE is the
        // ZUSERLANGUAGE row when its code belongs to the guide's configuration, else
        // LANGUAGEDEFAULT.
        final String query = " SELECT ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN "
                + LocalizedColumn.withFallback("CITYAREATRANSLATION.zname", "city.zname")
                + " ELSE "
                + " CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN "
                + LocalizedColumn.withFallback("CITYTRANSLATION.zname", "city.zname")
                + " ELSE "
                + LocalizedColumn.withFallback("GUIDETRANSLATION.zname", "zguide.zname")
                + " END  end), "
                + LocalizedColumn.withFallback("CITYAREATRANSLATION.zname", "city.zname")
                + " FROM ZPOI "
                + " left join zguide on zguide.zisselected=1 "
                + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null "
                + " and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                + " select ZLANGUAGECONFITEM.ZLANGUAGE "
                + " from ZLANGUAGECONFITEM "
                + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF "
                + " from zguide "
                + " where  zguide.zguidetype = 'app' "
                + " limit 1 "
                + " ) "
                + " limit 1 ) "
                + " left join ZLANGUAGE LANGUAGE on case when "
                + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul"
                + " WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( "
                + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode )"
                + " LIMIT 1  ) ==1 "
                + " then LANGUAGE.ZUSERLANGUAGE =1 "
                + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                + " left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide' "
                + " and GUIDETRANSLATION.ZMODELID=zguide.zidmtrip and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE "
                + SqlFragments.joinCity("ZPOI.ZCITY")
                + SqlFragments.joinCityArea("ZPOI.ZCITYAREA")
                + " WHERE ZPOI.z_pk=" + poiId;


        try (Cursor cursor = db.rawQuery(query, null)) {
            if ((cursor != null) && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (final Throwable e) {

            AppUtils.logError(e, false);
        }

        return "";
    }

    /**
     * Returns the expression LocalizedColumn.withFallback builds from the selected guide's
     * city-type city ZSKU and the guide ZSKU, or an empty string when no row matches or the query
     * fails.
     */
    public static String getSelectedCityName(final Database db) {

        final String query = " SELECT " + LocalizedColumn.withFallback("zcity.ZSKU", "zguide.ZSKU") + " FROM zguide"
                + " LEFT JOIN zregiontype ON zregiontype.zsku='city'"
                + " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip"
                + " AND zregiontype.zidmtrip=zcity.zregiontype WHERE zguide.zisselected=1 ";

        try (Cursor cursor = db.rawQuery(query, null)) {

            if ((cursor != null) && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (final Throwable e) {

            AppUtils.logError(e, false);
        }

        return "";
    }

    /**
     * Equal only to another CityQueries with the same cityId: ids 5 and 5 match, 5 and 6 do not.
     */
    @Override
    public boolean equals(final Object obj) {

        return (obj instanceof CityQueries) && (((CityQueries) obj).cityId == this.cityId) ? true : false;
    }

}
