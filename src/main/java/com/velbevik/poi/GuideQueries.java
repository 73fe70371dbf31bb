/*
 * Reads and writes guide-level rows of a local SQLite schema with Z-prefixed table names: the
 * guide flagged zisselected=1, its cities, languages, trips, download status and advertising
 * pictures. Most readers run one query, read the first row or all rows, log any Throwable through
 * AppUtils and return an empty value ("", null, -1, false or an empty list) instead of throwing.
 * The zisselected flag is the shared state. setSelectedGuide moves it and then derives the main
 * city and main trip from it, and most read methods filter on it. Deleting a guide runs its
 * deletes in a fixed order so that each lookup through zguide or zpoi still finds its rows. The
 * three advertising readers share one rotation index kept in AppPreferences.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.SqlFragments;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.dao.download.assets.AssetCompletenessChecker;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * All methods are static and the class holds no fields; each works through the Database passed in,
 * and only the advertising readers also keep a value outside it, the KEY_PUB_ITEM index in
 * AppPreferences.
 */
public class GuideQueries extends DbColumns {

    /**
     * Collects each distinct zguide.zsku in the order the query returns them. A failure part way
     * through leaves the rows read so far in the list, and the cursor is closed in finally either
     * way.
     */
    public static ArrayList<String> getAllSkus(Database db) {
        ArrayList<String> skus = new ArrayList<>();
        Cursor cursor = null;
        try {
            String sql = "select distinct zguide.zsku from zguide ";
            cursor = db.rawQuery(sql, null);
            while (cursor != null && cursor.moveToNext()) {
                skus.add(cursor.getString(0));
            }
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return skus;
    }

    /**
     * Delegates to queryLocalizedGuideName and turns any Throwable escaping it into "", so callers
     * never see an exception.
     */
    public static String getSelectedGuideName(Database db) {
        try {
            return queryLocalizedGuideName(db);
        } catch (Throwable t) {
            AppUtils.logError(t, false);
            return "";
        } finally {
            AppUtils.closeCursor(null);
        }
    }

    /**
     * Returns the selected guide's name in the chosen language, passed through
     * StringUtils.normalize, or "" when no guide is selected or the query fails.
     */
    private static String queryLocalizedGuideName(Database db) {
        GuideQueries.class.getName();
        new Diagnostics();
        Cursor cursor = null;
        try {
            // LANGUAGEDEFAULT is the default item of the guide's language config; when no such
            // item names a language, the default of the first 'app' guide's config is used
            // instead. LANGUAGE becomes the row flagged ZUSERLANGUAGE=1 when that user language's
            // code appears in the guide's config, and LANGUAGEDEFAULT otherwise. The guide
            // translation is joined on that language's code and handed, with zguide.zname, to
            // LocalizedColumn.withFallback.
            String sql = " SELECT " + LocalizedColumn.withFallback("GUIDETRANSLATION.zname", "zguide.zname") +
                    " FROM zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZTRANSLATION GUIDETRANSLATION ON GUIDETRANSLATION.ZMODELTYPE='guide' AND GUIDETRANSLATION.ZMODELID=ZGUIDE.ZIDMTRIP  AND GUIDETRANSLATION.zlanguage = LANGUAGE.ZCODE " +
                    " WHERE zguide.zisselected=1 ";
            cursor = db.rawQuery(sql, null);
            return (cursor != null && cursor.moveToFirst())
                    ? StringUtils.normalize(cursor.getString(0))
                    : "";
        } catch (Throwable t) {
            AppUtils.logError(t, false);
            return "";
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Returns {guide name, city sku, guide sku} from the first row only. Because of the LEFT JOIN,
     * a guide without a city still yields a row with a null city sku, and a guide with several
     * cities yields several rows of which only the first is read. Returns null when nothing is
     * selected or the query fails.
     */
    public static String[] getSelectedGuideInfo(Database db) {
        Cursor cursor = null;
        try {
            String sql = " SELECT zguide.ZNAME ,zcity.ZSKU, zguide.ZSKU FROM zguide " +
                    "LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip where zguide.zisselected=1 ";
            cursor = db.rawQuery(sql, null);
            return (cursor != null && cursor.moveToFirst())
                    ? new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)}
                    : null;
        } catch (Throwable t) {
            AppUtils.logError(t, false);
            return null;
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Returns "" rather than null when no guide is selected, so callers can compare the result
     * without a null check.
     */
    public static String getSelectedSku(Database db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT ZSKU FROM zguide WHERE zguide.zisselected=1 ", null);
            return (cursor != null && cursor.moveToFirst()) ? cursor.getString(0) : "";
        } catch (Throwable t) {
            AppUtils.logError(t, false);
            return "";
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Keeps only download rows whose sku is the literal "mtrip_guides"; rows with a NULL zsku also
     * stay, because NULL != ? is never true in SQL.
     */
    public static void deleteStaleData(Database db) {
        try {
            String sql = " delete FROM ZDATADOWNLOAD WHERE zsku != ? ";
            db.executeStatement(sql, new String[]{"mtrip_guides"});
            // Visits go before their trips because the subquery finds them through ztrip rows with
            // zuserid=-1; deleting the trips first would leave those visits behind.
            db.delete("zvisit", "ztrip in (select z_pk from ztrip where zuserid=-1)");
            db.delete("ztrip", "zuserid=-1");
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        }
    }

    /**
     * Codes follow zlanguage.zposition and are not deduplicated. A selected guide whose config has
     * no items still returns one row through the LEFT JOINs, so the list can hold a null. No
     * selected guide gives an empty list.
     */
    public static ArrayList<String> getSelectedLanguageCodes(Database db) {
        ArrayList<String> codes = new ArrayList<>();
        Cursor cursor = null;
        try {
            String sql = " select zlanguage.zcode from zguide left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF   left join ZLANGUAGE   on ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " where zguide.zisselected=1 order by zlanguage.zposition  ";
            cursor = db.rawQuery(sql, null);
            while (cursor != null && cursor.moveToNext()) {
                codes.add(cursor.getString(0));
            }
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return codes;
    }

    /**
     * Unlike getSelectedLanguageCodes, reads every 'app' guide, drops duplicates and excludes NULL
     * or empty codes; try-with-resources closes the cursor.
     */
    public static ArrayList<String> getAppLanguageCodes(Database db) {
        ArrayList<String> codes = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(" select distinct zlanguage.zcode from zguide left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF   left join ZLANGUAGE   on ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                " where  zguide.zguidetype='app'  and ifnull(zlanguage.zcode,'')!='' order by zlanguage.zposition  ", null)) {
            while (cursor != null && cursor.moveToNext()) {
                codes.add(cursor.getString(0));
            }
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        }
        return codes;
    }

    /**
     * Same effect as setSelectedGuide.
     */
    public static void selectGuide(String sku, Database db) {
        setSelectedGuide(sku, db);
    }

    /**
     * Order matters. The selection flag is moved first because updateMainCity may read
     * zisselected=1. Then every trip loses zismain before the chosen trip regains it.
     */
    public static void setSelectedGuide(String sku, Database db) {
        // Runs before the transaction opens, so the trip cache is dropped even if the updates
        // below fail.
        Trip.clearCache();
        // setTransactionSuccessful is reached only after every step below succeeds; endTransaction
        // in finally runs whether or not a step throws.
        db.beginTransaction();
        try {
        markSelectedGuide(sku, db);
        updateMainCity(sku, db);
        String sql = " update ztrip set zismain=0 WHERE zismain=1 ";
        db.execSql(sql);
        ContentValues values = new ContentValues();
        // Picks the newest non-template trip, by highest z_pk, of the guide with this sku.
        // zistemplate!=1 is NULL for a NULL column, so the ifnull test is what lets rows with NULL
        // or empty zistemplate count. With trips 4 (template), 7 and 9 for the guide, trip 9
        // becomes main. If no trip qualifies, the subquery yields NULL and no trip is main.
        sql = "update ztrip set zismain=1 "
                + " WHERE  z_pk=  (select z_pk from ztrip "
                + " WHERE (zistemplate!=1 or ifnull(zistemplate,'')='') "
                + " and  zguide=  (select zidmtrip from zguide where  zsku =? limit 1 ) "
                + " order by z_pk desc limit 1) ";
        db.execSqlWithArgs(sql, new String[]{sku});
        // A bounding box is created only when BoundingBox.load finds none, and inside the same
        // transaction.
        if (BoundingBox.load(db) == null) {
            BoundingBox.create(db);
        }
        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * All selections are cleared first, so a blank sku or "ghost_city" in any case leaves no guide
     * selected; an unknown sku does the same, since the second update then matches nothing.
     */
    public static void markSelectedGuide(String sku, Database db) {
        String sql = " update zguide set zisselected=0 WHERE zisselected=1 ";
        db.execSql(sql);
        if (!StringUtils.isBlank(sku) && !"ghost_city".equalsIgnoreCase(sku)) {
            String sqlUpdate = " update zguide set zisselected=1 WHERE zsku= ? ";
            db.execSqlWithArgs(sqlUpdate, new String[]{sku});
        }
    }

    /**
     * Marks the lowest-positioned candidate city of the guide as main, but only if none of its
     * candidates already has zismain=1; it never clears zismain on other cities. With a blank sku
     * the guide is the selected one.
     */
    public static void updateMainCity(String sku, Database db) {
        String whereClause = StringUtils.isBlank(sku)
                ? " zguide.zisselected=1 "
                : " zguide.zsku = ? ";
        // The SQL holds two %s slots, each replaced by the same where clause, so a given sku is
        // bound twice, once for each "zsku = ?".
        String[] args = StringUtils.isBlank(sku) ? null : new String[]{sku, sku};
        // Candidates depend on the guide's flags. With ZHASCITYAREAFILTER=1 they are the
        // 'city_area' cities whose parent is the guide's 'city' region; with ZHASCITYFILTER=1 they
        // are the guide's 'city' cities; with neither flag the region type join matches no row, so
        // nothing is updated. Example: candidates at positions 3, 1 and 2, none of them main, give
        // zismain=1 to the one at position 1.
        String sql = " UPDATE zcity  SET zismain = 1  WHERE  ifnull((select zismain from zcity where zismain=1 and zidmtrip in (SELECT zcity.zidmtrip  FROM zguide  LEFT JOIN  zregiontype ON (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN zregiontype.zsku = 'city_area' ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN zregiontype.zsku = 'city' END END)  LEFT JOIN  zcity ON zcity.zregiontype = zregiontype.zidmtrip  AND   (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN     (select zcity.zidmtrip from zcity left join zregiontype on zregiontype.zsku = 'city'  where zcity.zguide=zguide.zidmtrip  and zcity.zregiontype=zregiontype.zidmtrip ) = zcity.zparentregion     ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN  zguide.zidmtrip = zcity.zguide  else  zguide.zidmtrip = zcity.zguide  END END)   WHERE %s ) ),'0') !=1 "
                + " and zidmtrip = (  SELECT zcity.zidmtrip  FROM zguide  LEFT JOIN  zregiontype ON (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN zregiontype.zsku = 'city_area' ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN zregiontype.zsku = 'city' END END)  LEFT JOIN  zcity ON zcity.zregiontype = zregiontype.zidmtrip    AND   (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN     (select zcity.zidmtrip from zcity left join zregiontype on zregiontype.zsku = 'city'  where zcity.zguide=zguide.zidmtrip  and zcity.zregiontype=zregiontype.zidmtrip ) = zcity.zparentregion     ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN  zguide.zidmtrip = zcity.zguide  else  zguide.zidmtrip = zcity.zguide  END END)   WHERE %s AND  zcity.zposition = (  SELECT min(zcity.zposition)  FROM zcity  WHERE zcity.zregiontype = zregiontype.zidmtrip    AND   (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN     (select zcity.zidmtrip from zcity left join zregiontype on zregiontype.zsku = 'city'  where zcity.zguide=zguide.zidmtrip  and zcity.zregiontype=zregiontype.zidmtrip ) = zcity.zparentregion     ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN  zguide.zidmtrip = zcity.zguide  else  zguide.zidmtrip = zcity.zguide  END END)   )  ) ";
        db.execSqlWithArgs(String.format(sql, whereClause, whereClause), args);
    }

    /**
     * True only when the first selected guide's ZHASCITYAREAFILTER is exactly 1; no selection or
     * an error gives false.
     */
    public static boolean hasCityAreaFilter(Database db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT  zguide.ZHASCITYAREAFILTER  from zguide " +
                    " where zguide.zisselected=1 ", null);
            return (cursor != null && cursor.moveToFirst()) ? cursor.getInt(0) == 1 : false;
        } catch (Throwable t) {
            AppUtils.logError(t, false);
            return false;
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * True when at least one article of the guide belongs to the category whose id is bound as the
     * second argument and both ids read back as positive. The WHERE test on
     * ZARTICLECATEGORY.ZIDMTRIP drops the rows the LEFT JOINs would keep for guides without such
     * an article. A blank sku returns false before any query.
     */
    public static boolean hasArticleCategory(String sku, Database db) {
        Cursor cursor = null;
        try {
            if (StringUtils.isBlank(sku)) return false;
            String sql = " select  ZGUIDE.ZIDMTRIP  , ZARTICLECATEGORY.ZIDMTRIP "
                    + " from zguide "
                    + " left join zarticle on zarticle.zguide=zguide.zidmtrip "
                    + " left join ZARTICLECATEGORY on zarticle.ZARTICLECATEGORY=ZARTICLECATEGORY.zidmtrip"
                    + " where ZGUIDE.ZSKU=?  and ZARTICLECATEGORY.ZIDMTRIP=? ";
            cursor = db.rawQuery(sql, new String[]{sku.toLowerCase(), "41"});
            return (cursor != null && cursor.moveToFirst()) &&
                    (cursor.getInt(0) > 0 && cursor.getInt(1) > 0);
        } catch (Throwable t) {
            AppUtils.logError(t, false);
            return false;
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Passing null makes getUpdateTimestamp read the selected guide.
     */
    public static long getSelectedUpdateTimestamp(Database db) {
        return getUpdateTimestamp(db, null);
    }

    /**
     * Multiplies the stored ZUPDATETIMESTAMP by 1000, so a stored 1500 returns 1500000. No
     * matching row, or an error, returns -1.
     */
    public static long getUpdateTimestamp(Database db, String sku) {
        Cursor cursor = null;
        try {
            String sql = "select ZUPDATETIMESTAMP "
                    + " from zguide "
                    + " where " + (StringUtils.isBlank(sku) ? " zguide.zisselected=1 " : "zsku=?");
            cursor = db.rawQuery(sql, StringUtils.isBlank(sku) ? null : new String[]{sku});
            return (cursor != null && cursor.moveToFirst()) ? cursor.getLong(0) * 1000L : -1L;
        } catch (Throwable t) {
            AppUtils.logError(t, false);
            return -1L;
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Takes the larger of ZUSERUPDATE and ZUPDATETIMESTAMP, counting each NULL as 1, and
     * multiplies by 1000: a stored 20 and a NULL give 20000, and two NULLs give 1000. With no row,
     * or on error, it returns System.currentTimeMillis() instead of a sentinel.
     */
    public static long getLatestTimestamp(Database db, String sku) {
        try (Cursor cursor = db.rawQuery("select "
                + " max(COALESCE(ZUSERUPDATE,1),COALESCE(ZUPDATETIMESTAMP,1)) "
                + " from zguide "
                + " where " + (StringUtils.isBlank(sku) ? " zguide.zisselected=1 " : "zsku=?"), StringUtils.isBlank(sku) ? null : new String[]{sku})) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0) * 1000L;
            }
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        }
        return System.currentTimeMillis();
    }

    /**
     * Wraps the single sku as one SQL literal, so a'b becomes 'a''b', which is the form
     * deleteGuideRecords expects.
     */
    public static boolean deleteGuide(Database db, String sku) {
        //specifically for one
        String skusList = "'" + escapeSql(sku) + "'";
        return deleteGuideRecords(db, skusList);
    }

    /**
     * skusList is pasted into IN ( ... ) as given, so it must already be a comma-separated list of
     * quoted literals such as 'a','b'. No transaction is opened here, so statements run before a
     * failure keep their effect unless the caller wraps the call in one. True means every
     * statement ran.
     */
    public static boolean deleteGuideRecords(Database db, String skusList) {
        try {
            db.executeStatement(" delete FROM ZDATADOWNLOAD WHERE zsku in ( " + skusList + ")", null);
            // Pictures go before POIs because they are found through zpoi. Each city-scoped delete
            // here uses the single city that the LIMIT 1 subquery returns first.
            db.executeStatement(" delete FROM zpicture WHERE zpoi in (  select zidmtrip  from zpoi  where zcity = ( SELECT zcity.zidmtrip FROM zguide  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip  WHERE zguide.zsku  in ( "
                    + skusList + ") limit 1 ))", null);
            db.executeStatement(" delete FROM zpoi  WHERE zcity = (  SELECT  zcity.zidmtrip  FROM zguide  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip  WHERE  zguide.zsku in ( "
                    + skusList + ") limit 1  ) ", null);
            db.executeStatement(" delete FROM ZSTATIONNAME  WHERE zcity = (  SELECT zcity.zidmtrip  FROM zguide  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip  WHERE zguide.zsku in ( "
                    + skusList + ") limit 1  ) ", null);
            db.executeStatement(" delete FROM ZSTREETNAME  WHERE zcity = ( SELECT zcity.zidmtrip  FROM zguide  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip  WHERE zguide.zsku in ( "
                    + skusList + ") limit 1  ) ", null);

            // Articles are matched by the first guide id the subquery returns for the listed skus.
            db.executeStatement(" delete FROM ZARTICLE  WHERE zguide = ( SELECT zguide.zidmtrip  FROM zguide  WHERE zguide.zsku in ( "
                    + skusList + ") limit 1  ) ", null);
            // Runs after the POI delete, so rows that pointed at those POIs are now orphans it can
            // find.
            deleteOrphanPoiData(db);
            // The guide rows go only after every delete that looks up cities or guide ids through
            // zguide.
            //Guide records
            DatabaseMaintenance.deleteForSkus(skusList, db, true);
            db.executeStatement(" delete FROM zguide  WHERE zsku in ( " + skusList + ")", null);
            // Removes download rows left without any guide, sparing rows whose zsku is NULL or
            // empty.
            db.executeStatement(" delete FROM ZDATADOWNLOAD  WHERE  ZDATADOWNLOAD.zsku not null  AND ZDATADOWNLOAD.zsku not like ''  AND ZDATADOWNLOAD.zsku not in (SELECT zguide.zsku FROM zguide  )",
                    null);
            //reset updated trips
            db.executeStatement("update ztrip set zcreatedat=-1,zupdatedat=-1  WHERE  zidshare in ( SELECT zidmtrip FROM zdestinations WHERE zguidesku in ( "
                    + skusList + "))", null);

            // Runs after the zguide rows are gone, so cities of the removed guides now fail the
            // NOT IN test; cities with zguide 0 or NULL are kept.
            db.executeStatement(" delete from zcity  where zguide>0  and zguide not in (select zidmtrip from zguide) ",
                    null);
            // Removes cities whose parent region no longer exists, including parents deleted by
            // the previous statement.
            db.executeStatement(" delete from zcity  where  zparentregion >0 and zparentregion not in (select zidmtrip from zcity) ",
                    null);
            return true;
        } catch (Throwable t) {
            AppUtils.logError(t, false);
            return false;
        }
    }

    /**
     * Each delete looks only at rows whose reference id is positive and finds orphans through a
     * LEFT JOIN that yields no target row (z_pk is null). A failure stops the remaining deletes
     * and is logged; the method returns true either way.
     */
    private static boolean deleteOrphanPoiData(Database db) {
        try {
            String sql = " DELETE FROM ZDESCRIPTION  WHERE zpoi>0 AND z_pk in (SELECT ZDESCRIPTION.z_pk  FROM ZDESCRIPTION  LEFT JOIN zpoi ON zpoi.zidmtrip=zdescription.zpoi  WHERE zdescription.zpoi>0 AND zpoi.z_pk is null) ";
            db.executeStatement(sql, null);
            // Tables shared by several model types are filtered on zmodeltype, so only rows
            // pointing at POIs are tested against zpoi.
            sql = " DELETE FROM ZMODELTAG  WHERE zmodelid>0 AND zmodeltype ='poi' AND zidmtrip in (SELECT ZMODELTAG.ZIDMTRIP FROM ZMODELTAG  LEFT JOIN zpoi ON zpoi.zidmtrip=ZMODELTAG.zmodelid  WHERE ZMODELTAG.zmodelid>0 AND zmodeltype ='poi' AND zpoi.z_pk is null)";
            db.executeStatement(sql, null);
            sql = " DELETE FROM ZOPERATIONHOURS  WHERE zpoi>0 AND zidmtrip in (SELECT ZOPERATIONHOURS.zidmtrip FROM ZOPERATIONHOURS  LEFT JOIN zpoi ON zpoi.zidmtrip=ZOPERATIONHOURS.zpoi  WHERE ZOPERATIONHOURS.zpoi>0 AND zpoi.z_pk is null)";
            db.executeStatement(sql, null);
            sql = " DELETE FROM ZPICTURE  WHERE zpoi>0 AND zidmtrip in (SELECT ZPICTURE.zidmtrip FROM ZPICTURE  LEFT JOIN zpoi ON zpoi.zidmtrip=ZPICTURE.zpoi  WHERE ZPICTURE.zpoi>0 AND zpoi.z_pk is null) ";
            db.executeStatement(sql, null);
            sql = " DELETE FROM ZPOIPRICECATEGORY  WHERE zpoi>0 AND zidmtrip in (SELECT ZPOIPRICECATEGORY.zidmtrip FROM ZPOIPRICECATEGORY  LEFT JOIN zpoi ON zpoi.zidmtrip=ZPOIPRICECATEGORY.zpoi  WHERE ZPOIPRICECATEGORY.zpoi>0 AND zpoi.z_pk is null) ";
            db.executeStatement(sql, null);
            // Relations are pruned from both ends: a relation goes when either its source POI or
            // its target POI is missing.
            sql = " DELETE FROM ZPOIRELATION  WHERE ZFROMPOI>0 AND zidmtrip in (SELECT ZPOIRELATION.zidmtrip FROM ZPOIRELATION  LEFT JOIN zpoi ON zpoi.zidmtrip=ZPOIRELATION.ZFROMPOI  WHERE ZPOIRELATION.ZFROMPOI>0 AND zpoi.z_pk is null)";
            db.executeStatement(sql, null);
            sql = " DELETE FROM ZPOIRELATION  WHERE ztopoi>0 AND zidmtrip in ( SELECT ZPOIRELATION.zidmtrip FROM ZPOIRELATION  LEFT JOIN zpoi ON zpoi.zidmtrip=ZPOIRELATION.ztopoi  WHERE ZPOIRELATION.ztopoi>0 AND zpoi.z_pk is null) ";
            db.executeStatement(sql, null);
            sql = " DELETE FROM ZREVIEW  WHERE zpoi>0 AND zidmtrip in ( SELECT ZREVIEW.zidmtrip FROM ZREVIEW  LEFT JOIN zpoi ON zpoi.zidmtrip=ZREVIEW.zpoi WHERE ZREVIEW.zpoi>0 AND zpoi.z_pk is null)";
            db.executeStatement(sql, null);
            sql = " DELETE FROM ZSOURCE  WHERE zmodelid>0 AND zmodeltype ='poi' AND zidmtrip in (SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE  LEFT JOIN zpoi ON zpoi.zidmtrip=ZSOURCE.zmodelid  WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='poi' AND zpoi.z_pk is null) ";
            db.executeStatement(sql, null);
            // Picture sources run after ZPICTURE is pruned above, and the description and review
            // sources after their own tables, so sources of rows removed in this method go in the
            // same pass.
            sql = "DELETE FROM ZSOURCE WHERE  zmodelid>0 AND zmodeltype ='picture' AND zidmtrip in ( SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE LEFT JOIN zpicture ON zpicture.zidmtrip=ZSOURCE.zmodelid  WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='picture' AND zpicture.z_pk is null)";
            db.executeStatement(sql, null);
            sql = " DELETE FROM ZSOURCE  WHERE zmodelid>0 AND zmodeltype ='description' AND zidmtrip in ( SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE  LEFT JOIN zdescription ON zdescription.zidmtrip=ZSOURCE.zmodelid  WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='description' AND zdescription.z_pk is null)";
            db.executeStatement(sql, null);
            sql = " DELETE FROM ZSOURCE  WHERE zmodelid>0 AND zmodeltype ='review' AND zidmtrip in ( SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE LEFT JOIN zreview ON zreview.zidmtrip=ZSOURCE.zmodelid  WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='review' AND zreview.z_pk is null) ";
            db.executeStatement(sql, null);
            sql = " DELETE FROM ZTRANSLATION  WHERE zmodelid>0 AND zmodeltype ='poi' AND zidmtrip in ( SELECT ZTRANSLATION.ZIDMTRIP FROM ZTRANSLATION  LEFT JOIN zpoi ON zpoi.zidmtrip=ZTRANSLATION.zmodelid  WHERE ZTRANSLATION.zmodelid>0 AND zmodeltype ='poi' AND zpoi.z_pk is null) ";
            db.executeStatement(sql, null);

        } catch (Throwable t) {
            AppUtils.logError(t, false);
        }
        return true;
    }

    /**
     * Builds one row whose columns must each read 1: the two AssetCompletenessChecker columns for
     * the chosen and default languages, optionally the two legal checks, and the source-conf
     * check. The loop ANDs them in column order and stops at the first miss. No guide row returns
     * false. Only Exception is caught, so an Error thrown here propagates.
     */
    public static boolean isGuideComplete(Database db, String sku, boolean strict, boolean includeAll, boolean includeLegal) {
        Cursor cursor = null;
        try {
            String strictCase = includeLegal
                    ? AssetCompletenessChecker.completenessColumn("LANGUAGE.ZCODE", strict, 1, includeAll)
                    + "," + AssetCompletenessChecker.completenessColumn("LANGUAGEDEFAULT.ZCODE", strict, 2, includeAll)
                    : AssetCompletenessChecker.completenessColumn("LANGUAGE.ZCODE", strict, 1, includeAll)
                    + "," + AssetCompletenessChecker.completenessColumn("LANGUAGEDEFAULT.ZCODE", strict, 2, includeAll);
            // Each legal check needs exactly one matching ZLEGAL row across the user language, the
            // default language and 'en'. A guide holding the document in both 'en' and another
            // matching language counts 2 and fails.
            String normalCase = includeLegal
                    ? " ,( select count(z_pk) from ZLEGAL  where ZLEGAL.ZMODELTYPE='privacy_policy' "
                    + "and ZLEGAL.zmodelid=zguide.zidmtrip  "
                    + " AND (    ZLEGAL.zlanguage = LANGUAGE.ZCODE or  ZLEGAL.zlanguage = LANGUAGEDEFAULT.ZCODE or  ZLEGAL.zlanguage ='en') ) == 1  as HAS_LEGAL_PRIV_PO" +
                    " ,( select count(z_pk) from ZLEGAL  where ZLEGAL.ZMODELTYPE='terms_conditions' "
                    + "and ZLEGAL.zmodelid=zguide.zidmtrip  "
                    + " AND (    ZLEGAL.zlanguage = LANGUAGE.ZCODE or  ZLEGAL.zlanguage = LANGUAGEDEFAULT.ZCODE or  ZLEGAL.zlanguage ='en') ) == 1  as HAS_LEGAL_TERMS_COND"
                    : "";
            // Always added: exactly one ZDATADOWNLOAD row of file 'source_conf' must exist for the
            // guide's source conf.
            normalCase += ",(select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='source_conf' "
                    + "and ZDATADOWNLOAD.zidmtrip=zguide.zsourceconf ) ==1 as HAS_SOURCE_CONF";
            String sql = "select " + strictCase + normalCase
                    + "  from zguide "
                    + " left join zcity on zcity.zguide=zguide.zidmtrip "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case when (select ZUSERLANGUAGE from zlanguage where ZUSERLANGUAGE=1 limit 1)==1 then LANGUAGE.ZUSERLANGUAGE =1 "
                    + "else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP"
                    + " end "
                    + " where zguide.zsku='" + escapeSql(sku) + "' ";
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnNames covers every selected column, so adding a column to the SELECT
                // adds a condition that must equal 1.
                String[] columnNames = cursor.getColumnNames();
                boolean condition = true;
                for (String columnName : columnNames) {
                    condition &= cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
                    if (!condition) break;
                }
                return condition;
            } else return false;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * True when at least one active, non-hidden POI of an 'advertising' subject has a picture with
     * a non-empty file name, and that POI either has no city (NULL or below 1) or lies in a city
     * of the selected guide. When the guide has ZHASCITYFILTER=1, only the main city counts.
     */
    public static boolean hasAdvertisingPicture(Database db) {
        Cursor cursor = null;
        try {
            String sql =
                    " SELECT zpicture.zimagefilename FROM zsubject left join zguide on zguide.zisselected=1  LEFT JOIN ZPOI ON ZPOI.zsubject=zsubject.zidmtrip LEFT JOIN zregiontype CITYREGIONTYPE on CITYREGIONTYPE.zsku='city'  LEFT JOIN ZCITY CITY on zpoi.zcity=CITY.zidmtrip and CITY.ZREGIONTYPE = CITYREGIONTYPE.ZIDMTRIP "
                            + " LEFT JOIN zpicture ON zpicture.ZPOI=ZPOI.zidmtrip WHERE  ZPOI.zisactive=1  AND ifnull(zpoi.ZHIDDEN,0) !=1    and (  (  case when zguide.ZHASCITYFILTER=1  then   CITY.zismain=1 "
                            + " else  1==1  end  and zguide.zidmtrip=city.zguide  )  or zpoi.zcity is null  or zpoi.zcity<1 ) "
                            + " AND zpicture.zidmtrip>0 AND zsubject.ztype = 'advertising' AND ifnull( zpicture.ZIMAGEFILENAME , '') != ''";
            cursor = db.rawQuery(sql, null);
            return cursor != null && cursor.moveToFirst();
        } catch (Throwable t) {
            AppUtils.logError(t, false);
            return false;
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * First of three rotating lookups. Returns {id, file name, source notes, source url, source
     * name, url} of the next advertising picture in the current language, ordered by POI
     * popularity rank and then picture id. If it finds no picture or fails, it falls to
     * getAdvertisingItemFallback, and that one falls to getAdvertisingItemFallbackAll.
     */
    public static String[] getAdvertisingItem(Database db) {
        Cursor cursor = null;
        try {
            // KEY_PUB_ITEM holds the index shown last; -1 means none yet, so the first call shows
            // row 0.
            int itemPosition = AppPreferences.getInstance(db.context).readInt("KEY_PUB_ITEM", -1);
            cursor = db.query("zpicture",
                    " left join zguide on zguide.zisselected=1 " + DatabaseMaintenance.poiJoinClause() +
                            " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                            SqlFragments.subjectConfJoin("zsubject.zidmtrip") +
                            " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ",
                    LocalizedColumn.PICTURE_COLUMNS,
                    "zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf AND zsubject.ztype= 'advertising' AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                            " AND zpicture.ZLANGUAGE=LANGUAGE.ZCODE",
                    null,
                    "ZPOI.zpopularityrank asc, zpicture.zidmtrip asc");
            String imageId = null;
            String imageFilename = null;
            String sourceNotes = null;
            String sourceUrl = null;
            String sourceName = null;
            String url = null;
            int i = 0;
            // The index advances by one and wraps to 0 at the row count. With 4 rows and a stored
            // 2, row 3 is returned; with a stored 3, i becomes 4 and wraps to 0. An empty cursor
            // also ends at 0 and reads nothing.
            if (itemPosition != -1) {
                i = itemPosition + 1;
            }
            if (itemPosition != -1 && i >= cursor.getCount()) {
                i = 0;
            }
            int j = 0;
            // The loop stops on row i, so the fields hold row i, since i stays below the count.
            while (cursor != null && cursor.moveToNext()) {
                imageId = cursor.getString(0);
                imageFilename = cursor.getString(1);
                sourceNotes = cursor.getString(2);
                sourceUrl = cursor.getString(3);
                sourceName = cursor.getString(4);
                url = cursor.getString(5);
                if (j == i) {
                    break;
                }
                j++;
            }
            // Only when both the id and the file name are blank is the lookup treated as empty.
            // The index is written back only when an item is returned here.
            if (StringUtils.isBlank(imageId) && StringUtils.isBlank(imageFilename)) {
                //last resort
                return getAdvertisingItemFallback(db);
            }
            AppPreferences.getInstance(db.context).writeInt("KEY_PUB_ITEM", i);
            return new String[]{imageId, imageFilename, sourceNotes, sourceUrl, sourceName, url};
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return getAdvertisingItemFallback(db);
    }

    /**
     * Same rotation as getAdvertisingItem, but the language joins come before the POI joins and
     * rows are ordered by picture id alone, so the same stored index can point at a different
     * picture. Falls to getAdvertisingItemFallbackAll when empty or on failure.
     */
    private static String[] getAdvertisingItemFallback(Database db) {
        String imageId = null;
        String imageFilename = null;
        String sourceNotes = null;
        String sourceUrl = null;
        String sourceName = null;
        String url = null;
        Cursor cursor = null;
        try {
            int itemPosition = AppPreferences.getInstance(db.context).readInt("KEY_PUB_ITEM", -1);
            cursor = db.query("zpicture",
                    " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                            DatabaseMaintenance.poiJoinClause() +
                            " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                            SqlFragments.subjectConfJoin("zsubject.zidmtrip"),
                    LocalizedColumn.PICTURE_COLUMNS,
                    "zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf AND zsubject.ztype= 'advertising' AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                            " AND zpicture.ZLANGUAGE=LANGUAGE.ZCODE ",
                    null,
                    "zpicture.zidmtrip asc");
            int i = 0;
            if (itemPosition != -1) {
                i = itemPosition + 1;
            }
            if (itemPosition != -1 && i >= cursor.getCount()) {
                i = 0;
            }
            int j = 0;
            while (cursor != null && cursor.moveToNext()) {
                imageId = cursor.getString(0);
                imageFilename = cursor.getString(1);
                sourceNotes = cursor.getString(2);
                sourceUrl = cursor.getString(3);
                sourceName = cursor.getString(4);
                url = cursor.getString(5);
                if (j == i) {
                    break;
                }
                j++;
            }
            if (StringUtils.isBlank(imageId) && StringUtils.isBlank(imageFilename)) {
                //last resort
                return getAdvertisingItemFallbackAll(db);
            }
            AppPreferences.getInstance(db.context).writeInt("KEY_PUB_ITEM", i);
            return new String[]{imageId, imageFilename, sourceNotes, sourceUrl, sourceName, url};
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return getAdvertisingItemFallbackAll(db);
    }

    /**
     * Last step of the chain. It drops the picture language condition but keeps the subject-conf,
     * active, non-hidden and advertising filters. It returns the array even when every field is
     * null, as with no matching pictures; only a failure returns null.
     */
    private static String[] getAdvertisingItemFallbackAll(Database db) {
        Cursor cursor = null;
        try {
            int itemPosition = AppPreferences.getInstance(db.context).readInt("KEY_PUB_ITEM", -1);
            cursor = db.query("zpicture",
                    " left join zguide on zguide.zisselected=1 " + DatabaseMaintenance.poiJoinClause() +
                            " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                            SqlFragments.subjectConfJoin("zsubject.zidmtrip"),
                    LocalizedColumn.PICTURE_COLUMNS,
                    "ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF" +
                            " AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                            " AND zsubject.ztype= 'advertising'",
                    null,
                    "zpicture.zidmtrip asc");
            int i = 0;
            if (itemPosition != -1) {
                i = itemPosition + 1;
            }
            if (itemPosition != -1 && i >= cursor.getCount()) {
                i = 0;
            }

            String imageId = null;
            String imageFilename = null;
            String sourceNotes = null;
            String sourceUrl = null;
            String sourceName = null;
            String url = null;
            int j = 0;
            while (cursor != null && cursor.moveToNext()) {
                imageId = cursor.getString(0);
                imageFilename = cursor.getString(1);
                sourceNotes = cursor.getString(2);
                sourceUrl = cursor.getString(3);
                sourceName = cursor.getString(4);
                url = cursor.getString(5);
                if (j == i) {
                    break;
                }
                j++;
            }
            // The index is stored even when no row matched, which sets it to 0 for an empty
            // result.
            AppPreferences.getInstance(db.context).writeInt("KEY_PUB_ITEM", i);
            return new String[]{imageId, imageFilename, sourceNotes, sourceUrl, sourceName, url};
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Returns {name lowercased with the default locale and with spaces turned into underscores,
     * sku, guide id as int, ZTRAVELTYPE of the voyage with zismain=1}; "Old Town" becomes
     * "old_town". A NULL name throws inside the try, so it returns null, as when no guide is
     * selected.
     */
    public static Object[] getSelectedGuideSummary(Database db) {
        Cursor cursor = null;
        try {
            String sql = " SELECT  zguide.zname  , zguide.ZSKU "
                    + " ,zguide.zidmtrip , (select ZTRAVELTYPE from zvoyage where zvoyage.zismain=1) "
                    + " FROM zguide  WHERE zguide.zisselected=1 ";
            cursor = db.rawQuery(sql, null);
            return (cursor != null && cursor.moveToFirst())
                    ? new Object[]{cursor.getString(0).toLowerCase(Locale.getDefault()).replace(" ", "_"),
                    cursor.getString(1), cursor.getInt(2), cursor.getString(3)}
                    : null;
        } catch (Throwable t) {
            AppUtils.logError(t, false);
            return null;
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Same language choice as queryLocalizedGuideName, but keyed by the sku quoted through
     * escapeSql and returned without normalizing; "" when no guide has that sku.
     */
    public static String getGuideNameBySku(Database db, String sku) {
        db.getClass().getName();
        new Diagnostics();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT " + LocalizedColumn.withFallback("GUIDETRANSLATION.zname", "zguide.zname") +
                            " FROM zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZTRANSLATION GUIDETRANSLATION ON GUIDETRANSLATION.ZMODELTYPE='guide' AND GUIDETRANSLATION.ZMODELID=ZGUIDE.ZIDMTRIP AND GUIDETRANSLATION.zlanguage = LANGUAGE.ZCODE " +
                            " WHERE zguide.zsku='" + escapeSql(sku) + "'",
                    null);
            return (cursor != null && cursor.moveToFirst()) ? cursor.getString(0) : "";
        } catch (Throwable t) {
            AppUtils.logError(t, false);
            return "";
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    public static void setUserUpdate(long timestamp, String sku, Database db) {
        // The timestamp goes into the SQL as a number literal; a sku that matches no guide changes
        // nothing.
        db.execSql(" update zguide set ZUSERUPDATE=" + timestamp + " WHERE zsku='" + escapeSql(sku) + "'");
    }

    /**
     * Touches only the guide row whose sku is "mtrip_guides".
     */
    public static void setTravelUpdate(Database db, long timestamp) {
        String sql = " update zguide set ZTRAVELUPDATE=" + timestamp + " WHERE zsku='mtrip_guides'";
        db.execSql(sql);
    }

    /**
     * A blank sku and "ghost_city" in any case are ignored; rows whose ZDOWNLOADSTATUS is 10 are
     * never changed by this method.
     */
    public static void setDownloadStatus(int status, String sku, Database db) {
        if (!StringUtils.isBlank(sku) && !"ghost_city".equalsIgnoreCase(sku)) {
            ContentValues values = new ContentValues();
            values.put("ZDOWNLOADSTATUS", status);
            String whereClause = " ZDOWNLOADSTATUS!= 10 and ZGUIDE.zsku='" + escapeSql(sku) + "'";
            db.update("ZGUIDE", whereClause, values);
            values.clear();
        }
    }

    /**
     * Moves every guide with status 2 back to 1 and leaves all other statuses as they are.
     */
    public static void resetDownloadStatus(Database db) {
        ContentValues values = new ContentValues();
        values.put("ZDOWNLOADSTATUS", 1);
        String whereClause = " ZDOWNLOADSTATUS==2";
        db.update("ZGUIDE", whereClause, values);
        values.clear();
    }

    /**
     * Maps each guide sku to its status, turning 0 and negative values into 1. A duplicate sku
     * keeps the value of the later row, and an error leaves the entries read so far.
     */
    public static HashMap<String, Integer> getDownloadStatusMap(Database db) {
        db.getClass().getName();
        new Diagnostics();
        HashMap<String, Integer> statusMap = new HashMap<>();
        try (Cursor cursor = db.rawQuery(
                " select zguide.ZDOWNLOADSTATUS , zguide.zsku  from zguide ", null)
        ) {
            int value;
            while (cursor != null && cursor.moveToNext()) {
                value = cursor.getInt(0);
                String sku = cursor.getString(1);
                if (value <= 0) value = 1;
                statusMap.put(sku, value);
            }
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        }
        return statusMap;
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
