/*
 * Reads period-type settings from the database, mostly as configured for the guide whose
 * zisselected flag is 1, joining ZPERIODTYPECONFITEM rows to zguide through their shared
 * zperiodtypeconf. Every method takes an open Database and builds its SQL by concatenating the id
 * argument into the string; methods with an id treat non-positive values as no input. Failures are
 * logged through AppUtils.logError and turned into a fallback value (the input type, null, false
 * or -1) instead of being thrown. Only getPeriodTypeCursor hands its cursor to the caller; the
 * others close theirs in try-with-resources.
 */
package com.velbevik.poi;

import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.tools.AppUtils;

/**
 * SQL queries on period types.
 */
public final class PeriodTypeQueries {

    /**
     * Returns the period type adjacent to the given one in the selected guide's ordering:
     * the previous one (-1) if {@code previous} is true, else the next one (+1).
     * Returns the given type if there is none.
     */
    public static int getAdjacentPeriodType(Database db, int selectedType, boolean previous) {
        // Non-positive types skip the query and come back unchanged.
        if (selectedType > 0) {
            // The subquery finds the selected type's zposition, and the -1 or +1 is appended after
            // its closing parenthesis, so a type at position 3 looks for the conf item at position
            // 2 when previous is true and 4 otherwise.
            try (Cursor cursor = db.rawQuery("" +
                    " SELECT ZPERIODTYPECONFITEM.ZPERIODTYPE" +
                    " FROM ZPERIODTYPECONFITEM" +
                    " LEFT JOIN zguide ON zguide.zperiodtypeconf=ZPERIODTYPECONFITEM.zperiodtypeconf" +
                    " WHERE  zguide.zisselected=1" +
                    " AND ZPERIODTYPECONFITEM.zposition=(" +
                    "  SELECT ZPERIODTYPECONFITEM.zposition " +
                    " FROM ZPERIODTYPECONFITEM " +
                    " WHERE  zguide.zperiodtypeconf=ZPERIODTYPECONFITEM.zperiodtypeconf " +
                    " AND ZPERIODTYPECONFITEM.ZPERIODTYPE=" + selectedType + ")" + (previous ? "-1" : "+1"), null)) {
                // Only the first matching row is read; with no neighbour, as at the first or last
                // position, the cursor is empty and control falls through to return selectedType.
                if (cursor != null && cursor.moveToNext()) {
                    return cursor.getInt(0);
                }
            } catch (Throwable error) {
                // Errors are logged and swallowed, so a failed query also yields selectedType.
                AppUtils.logError(error, false);
            }
        }
        return selectedType;
    }

    /**
     * Returns a cursor of the period types whose subject matches the subject of the given poi,
     * with translated upper-case names, ordered by their position in the selected guide.
     */
    public static Cursor getPeriodTypeCursor(Database db, int poiId) {
        // No query runs for a non-positive poi id, so callers must handle null.
        if (poiId <= 0) {
            return null;
        }
        try {
            // The cursor stays open for the caller to close. The language joins pick the
            // translation language: a user language (ZUSERLANGUAGE=1) whose code is in the guide's
            // language configuration wins; otherwise the guide configuration's default language,
            // or, if that item has no language, the default of the first 'app' guide's
            // configuration. coalesce falls back to zperiodtype.zname when no translation matches,
            // and the name is upper-cased.
            return db.rawQuery(" SELECT zperiodtype.zidmtrip AS _id"
                    + " , UPPER(coalesce( PERIODTYPETRANSLATION.zname ,"
                    + "zperiodtype.zname)) AS ZPERIODTYPE_ZNAME"

                    + " FROM ZGUIDE "
                    + " LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=zguide.ZPERIODTYPECONF"
                    + " LEFT JOIN zperiodtype ON zperiodtype.zidmtrip= ZPERIODTYPECONFITEM.zperiodtype "
                    + " LEFT JOIN ZPERIODTYPESUBJECT ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype "

                    // @language
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null "
                    + " and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                    + " select ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " from ZLANGUAGECONFITEM "
                    + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ("
                    + " select ZGUIDE.ZLANGUAGECONF "
                    + " from zguide "
                    + " where  zguide.zguidetype = 'app' "
                    + " limit 1 "
                    + " ) "
                    + " limit 1"
                    + " ) "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE"
                    + " FROM zlanguage ul"
                    + " WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == ( "
                    + " SELECT zlanguage.zcode"
                    + " FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF"
                    + " and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "

                    + " left join ZTRANSLATION PERIODTYPETRANSLATION on PERIODTYPETRANSLATION.ZMODELTYPE='period_type' and zperiodtype.zidmtrip=PERIODTYPETRANSLATION.ZMODELID and PERIODTYPETRANSLATION.zlanguage=LANGUAGE.ZCODE"
                    + " WHERE  zguide.zisselected=1 "
                    + " AND ZPERIODTYPESUBJECT.zsubject IN (select zpoi.zsubject FROM ZPOI WHERE ZPOI.z_pk=" + poiId + ") "
                    + " order by ZPERIODTYPECONFITEM.zposition asc ", null);
        } catch (Throwable error) {
            // Errors are reported as null, the same as a non-positive id.
            AppUtils.logError(error, false);
            return null;
        }
    }

    /**
     * @param periodTypeId the period type to check
     * @return true if the period type is flagged as accommodation, else false
     */
    public static boolean isAccommodation(Database db, int periodTypeId) {
        // Ids of zero or below return false without a query.
        if (periodTypeId > 0) {
            try (Cursor cursor = db.rawQuery("SELECT ZISACCOMMODATION "
                    + " FROM ZPERIODTYPE "
                    + " WHERE  ZPERIODTYPE.zidmtrip=" + periodTypeId, null)) {
                // True only when a row exists and ZISACCOMMODATION is exactly 1; a missing row or
                // any other value gives false.
                return (cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1);
            } catch (Throwable ex) {
                AppUtils.logError(ex, false);
            }
        }
        return false;
    }

    /**
     * @return True if the selected guide's configuration of this period type has
     * close-add-after-selection set, false otherwise.
     */
    public static boolean isCloseAddAfterSelection(Database db, int activityTypeId) {
        // activityTypeId is matched against zperiodtype.zidmtrip; non-positive values return false
        // without a query.
        if (activityTypeId > 0) {
            try (Cursor cursor = db.rawQuery("SELECT ZPERIODTYPECONFITEM.ZCLOSEADDAFTERSELECTION " +
                    "FROM zperiodtype " +
                    " LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.zperiodtype=zperiodtype.zidmtrip " +
                    " LEFT JOIN zguide ON zguide.ZPERIODTYPECONF= ZPERIODTYPECONFITEM.ZPERIODTYPECONF " +
                    " WHERE  zguide.zisselected=1 " +
                    " AND zperiodtype.zidmtrip=" + activityTypeId, null)) {
                // A type absent from the selected guide's configuration yields no row and so
                // false.
                return (cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1);
            } catch (Throwable error) {
                AppUtils.logError(error, false);
            }
        }
        return false;
    }

    /**
     * @return accommodation period type id <br>
     * -1 if no such period type is selected
     */
    public static int getAccommodationPeriodType(Database db) {
        // The query has no ORDER BY, so if several accommodation types are configured, whichever
        // row the database returns first is used.
        try (Cursor cursor = db.rawQuery("SELECT zperiodtype.zidmtrip FROM zperiodtype " +
                "LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.zperiodtype=zperiodtype.zidmtrip " +
                "LEFT JOIN zguide ON zguide.ZPERIODTYPECONF= ZPERIODTYPECONFITEM.ZPERIODTYPECONF " +
                "WHERE  zguide.zisselected=1 " +
                "AND zperiodtype.ZISACCOMMODATION=1 ", null)) {
            // An empty result maps to -1, the same as an error below.
            return (cursor != null && cursor.moveToFirst()) ? cursor.getInt(0) : -1;
        } catch (Throwable error) {
            AppUtils.logError(error, false);
            return -1;
        }
    }
}
