package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.StringUtils;
import java.util.Date;
import java.util.HashMap;
import org.mapsforge.a.a.a_2;

public class Poi extends a_2
{
    public final HashMap<Date, Boolean> dateFlags = new HashMap<>();
    /**
     * Pairs a date with a flag value.
     */
    public static final class DateFlag
    {
        final boolean flag;
        final Date date;
        public DateFlag(boolean flag, Date date)
        {
            this.flag = flag;
            this.date = date;
        }
    }

    public boolean active;


    public boolean hasReview;


    public String phone;

    public String address2;



    /**
     * Returns at most ten tour POIs for the selected guide, one row per _id, ordered by the sort
     * key configured for active tours. Returns null if building or running the query throws.
     */
    public static Cursor queryTourPois(Database database) {
        try {
            // min() is an aggregate, so it relies on the "group by _id" added below to give each
            // POI a single row carrying its lowest price category.
            String priceColumn = "min(zpoipricecategory.zprice) AS ZA_ZPRICECAT";
            String idBookingColumn = "ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID";
            String idMtripTourColumn = "ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP";
            String[] columns = LocalizedColumn.appendColumns(LocalizedColumn.poiColumns, priceColumn, idBookingColumn, idMtripTourColumn);

            String sourceTableName = "zsubject";

            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide ";
            joins += " left join zpoi on zpoi.zcity=city.zidmtrip ";
            // language of the selected guide, falling back to its default language
            joins += " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";
            joins += SqlFragments.joinByPoi("ZPOI.ZIDMTRIP");

            joins += " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.joinByCategory("ZPOI.ZCATEGORY");

            joins += SqlFragments.joinByCityArea("ZPOI.ZCITYAREA") +

                    " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk";

            joins += " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip ";

            joins += " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ";
            joins += " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ";
            joins += " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";


            // Each POI matches visits on exactly one kind of id: the mtrip id when it is positive,
            // otherwise the share id, otherwise the local id. This keeps a POI from joining the
            // same visit through more than one id.
            joins += " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0 "
                        + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                        + " else case when ZPOI.zidshare>0 "
                        + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                        + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end"
                        + " end ";
            joins += " LEFT JOIN ZMODELTRAVELTAG ON "
                    + " ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip END ) AND ZMODELTRAVELTAG.zmodeltype='poi' ";


            String selection =

                    " zguide.zisselected=1 AND ZPOI.zsubject=zsubject.zidmtrip " +
                            " AND zsubject.zisactive=1 AND zsubject.ztype = 'tour' " +
                            SqlFragments.visibilityCondition(false) + " AND ZPOI.ZISACTIVE=1 " +
                            " AND ifnull(zpoi.ZHIDDEN,0) !=1 ";

            Object[] sortInfo = querySortKey(database);
            String sortKey = sortInfo[0].toString();
            String defaultValue = database.context.getString(R.string.Others);
            Integer.valueOf(sortInfo[1].toString()).intValue();
            String order = LocalizedColumn.sortClause(sortKey, defaultValue);

            order = order.trim();
            // The clause is trimmed first so leading spaces don't hide a "group by" that is
            // already there. Without a group by, the min() column would collapse every match into
            // one row.
            if (!order.startsWith("group by")) {
                order = "group by _id " + order;
            }

            selection += order;
            // LIMIT has to come after the grouping and ordering text, so it is appended last.
            selection += " LIMIT 10";

            String[] selectionArgs = {};
            return database.query(sourceTableName, joins, columns, selection, selectionArgs, null);

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    /**
     * Returns {sortKey, ascend}. The tour subject's default key is used when its config item id is
     * at least 1 and not empty; otherwise the guide's default key is used. Only the first row is
     * read, even though several active tours could yield several distinct rows.
     */
    private static Object[] querySortKey(Database database)
    {
        try (Cursor cursorSort = database.rawQuery(" SELECT distinct zsortkey.zsortkey " +
                                " , CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = '' " +
                                " THEN SORTKEYCONFITEMDEFAULT.ZASCEND else SUBJECTSORTKEYCONFITEM.ZASCEND end " +
                                " FROM zguide " +
                                " LEFT JOIN ZSORTKEYCONFITEM SORTKEYCONFITEMDEFAULT ON SORTKEYCONFITEMDEFAULT.ZSORTKEYCONF=zguide.ZSORTKEYCONF AND SORTKEYCONFITEMDEFAULT.ZDEFAULTKEY=1 " +
                                " LEFT JOIN zsubject ON ZSUBJECT.ztype='tour' AND zsubject.zisactive=1" +
                                " LEFT JOIN ZSORTKEYCONFITEM SUBJECTSORTKEYCONFITEM ON SUBJECTSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF AND SUBJECTSORTKEYCONFITEM.ZDEFAULTKEY=1 " +
                                " LEFT JOIN zsortkey ON CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = '' " +
                                " THEN zsortkey.zidmtrip=SORTKEYCONFITEMDEFAULT.ZSORTKEY " +
                                " ELSE zsortkey.zidmtrip=SUBJECTSORTKEYCONFITEM.ZSORTKEY END " +
                                " where  zguide.zisselected=1 ", (String[]) null);) {
            // A null cursor, no rows, or any exception falls through to the fixed default below.
            if (cursorSort != null && cursorSort.moveToFirst()) {
                Object[] sortKey = {StringUtils.sanitize(cursorSort.getString(0)), cursorSort.getInt(1)};
                return sortKey;
            }
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        }
        // This is a String[] while the success path returns mixed objects. Callers read both
        // entries through toString(), so either shape works.
        return new String[]{"popularityRank", Integer.valueOf(1).toString()};
    }

    /**
     * Lists active, non-hidden POIs of one subject in the selected guide, limited to selected
     * categories and optionally narrowed by category. Returns null on failure.
     */
    public static Cursor queryPoisInSubject(final Database database, int subjectId, a_2 coordinates, String category) {

        String className = database.getClass().getName();
        Diagnostics diagHelper = new Diagnostics();
        try {
            // The PoiFilter clause is glued right after the subject id, so it ends up directly
            // after the "zsubject.zidmtrip=" comparison in the selection.
            String id = subjectId + PoiFilter.whereClause(true);
            String[] sqlIdArgs = {};

            String sourceTableName = "zsubject";
            String[] columns = LocalizedColumn.columnsWithDistance(coordinates, LocalizedColumn.poiColumns);
            String distanceColumnWithOtherCity = LocalizedColumn.locationSortClause("distance", coordinates, true, database.context.getString(R.string.Others));

            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide ";
            joins += " left join zpoi on zpoi.zcity=city.zidmtrip ";
            // language of the selected guide, falling back to its default language
            joins += " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";
            joins += " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ";

            joins += SqlFragments.joinByCategory("ZPOI.ZCATEGORY");

            joins +=    SqlFragments.joinByCityArea("ZPOI.ZCITYAREA") +
                    " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk ";

            joins += SqlFragments.joinByPoi("ZPOI.ZIDMTRIP");

            joins += " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ";
            joins += " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ";
            joins += " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";

            // Same one-id-kind visit matching as in queryTourPois.
            joins += " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0 "
                        + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                        + " else case when ZPOI.zidshare>0 "
                        + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                        + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end"
                        + " end ";


            String selection = " zguide.zisselected=1"
                    + " AND ZPOI.zsubject=zsubject.zidmtrip "
                    + " AND ZPOI.ZISACTIVE=1 "
                    + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " AND zsubject.zidmtrip= " + id
                    + SqlFragments.visibilityCondition(false);
                    // An empty or null category adds no filter.
                    if (!StringUtils.isEmpty(category)) {
                        selection += " AND " + SqlFragments.filterCondition(category);
                    }

            // The distance sort clause must stay the last thing appended, because it is trailing
            // sort text and any condition added after it would break the statement.
            selection += " and zcategory.ZISSELECTED=1 "
                    + distanceColumnWithOtherCity;

            return database.query(sourceTableName, joins, columns, selection, sqlIdArgs, null);

        } catch (Throwable t) {
            AppUtils.logError(t, false);
        }
        return null;
    }

    /**
     * Sets zfavorite=1 on every POI whose zidmtrip equals the id. Returns true only if at least
     * one row changed. Ids of 0 or below are refused without touching the database, and failures
     * are logged and reported as false.
     */
    public static boolean markFavoriteByMtripId(final Database database, int idMtripPoi)
    {
        if (idMtripPoi <= 0) {
            return false;
        }
        boolean isUpdated = false;
        try {
            ContentValues values = new ContentValues();
            values.put("zfavorite", 1);

            long result = database.update("ZPOI", "zidmtrip=" + idMtripPoi, values);
            if (result > 0) {
                isUpdated = true;
            }
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        }
        return isUpdated;
    }

    /**
     * Same as markFavoriteByMtripId, but the value is matched against zidshare.
     */
    public static boolean markFavoriteByShareId(final Database database, int idMtripPoi)
    {
        if (idMtripPoi <= 0) {
            return false;
        }
        boolean isUpdated = false;
        try {
            ContentValues values = new ContentValues();
            values.put("zfavorite", 1);

            long result = database.update("ZPOI", "zidshare=" + idMtripPoi, values);
            if (result > 0) {
                isUpdated = true;
            }
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        }
        return isUpdated;
    }

    /**
     * Lists active, non-hidden POIs in selected categories, excluding free_text subjects. Distance
     * is computed from the given coordinates. Returns null on failure.
     */
    public static Cursor queryFilteredPois(int category, String searchTerm, a_2 coordinates, String filterName, boolean filterDestinations, Database database) {
        try {
            String[] mColumns = LocalizedColumn.appendColumns(
                    LocalizedColumn.columnsWithDistance(coordinates, LocalizedColumn.poiColumns), new String[0]);

            String sourceTableName = "zsubject";
            String[] selectionArgs = {};

            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide ";
            joins += " left join zpoi on zpoi.zcity=city.zidmtrip ";
            joins += " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ";
            // language of the selected guide, falling back to its default language
            joins += " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";

            joins += SqlFragments.joinByCategory("ZPOI.ZCATEGORY");

            joins +=    SqlFragments.joinByCityArea("ZPOI.ZCITYAREA") +
                    " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk ";

            joins += SqlFragments.joinByPoi("ZPOI.ZIDMTRIP");

            joins += " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ";
            joins += " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ";
            joins += " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";

            // and case when avoid multiple rows poi with more than 1 unique visit
            joins += " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0 "
                    + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                    + " else case when ZPOI.zidshare>0 "
                    + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                    + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end"
                    + " end ";

            // This only adds the travel-tag join; no condition in the selection below refers to
            // it.
            if(filterDestinations) {

                joins += " LEFT JOIN ZMODELTRAVELTAG ON"
                        + " ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip END ) AND ZMODELTRAVELTAG.zmodeltype='poi' ";
            }

            String selection = " zguide.zisselected=1"
                    + " and zcategory.ZISSELECTED=1 "
                    + " AND ZPOI.zsubject=zsubject.zidmtrip "
                    + SqlFragments.idCondition(category, "zsubject.zidmtrip")
                    + SqlFragments.visibilityCondition(category == 900001)
                    + " AND zsubject.ztype != 'free_text' ";

            // An empty or null filter name adds no condition.
            if (!StringUtils.isEmpty(filterName)) {
                selection += " AND " + SqlFragments.filterCondition(filterName);
            }

            selection += " AND ZPOI.ZISACTIVE=1 "
                    + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + PoiFilter.whereClause(true);

            // The location sort clause goes last, after every condition, for the same reason as in
            // queryPoisInSubject.
            selection += LocalizedColumn.locationSortClause(searchTerm, coordinates, true,
                    database.context.getString(R.string.Others));

            return database.query(sourceTableName, joins, mColumns, selection, selectionArgs, null);

        } catch (Throwable t) {
            AppUtils.logError(t, false);
        }
        return null;
    }

}
