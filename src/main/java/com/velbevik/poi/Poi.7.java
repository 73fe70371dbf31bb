package com.velbevik.poi;

import android.database.Cursor;
import android.location.Location;
import com.velbevik.database.Database;
import com.velbevik.database.QueryColumns;
import com.velbevik.database.SqlParts;
import com.velbevik.guides.R;
import com.velbevik.osm.geo.BoundingBox;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ErrorReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.TextUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import org.mapsforge.a.a.a_2;

/**
 * Holds a point of interest read from the ZPOI tables, plus per-date flags keyed by date.
 */
public class Poi extends a_2{
    public final HashMap<Date, Boolean> dateFlags = new HashMap<>();
    public int poiId;
    public String region;
    public String phone;
    public String address2;
    public String description2;
    public String homepage;
    public String name;
    public boolean active;
    public String picture;
    public int cityId2;

    /**
     * Immutable pair of a flag and the date it applies to; the fields are final and
     * package-visible.
     */
    public static final class DateFlag {
        final boolean flag;
        final Date date;
        public DateFlag(boolean flag, Date date) {
            this.flag = flag;
            this.date = date;
        }
    }

    // POIs inside the bounding box around the accommodation of the current trip day
    public static Cursor queryPoisAround(Database db, String filter, int cityId, String stat) {
        // Any failure, including building the SQL, is reported as non-fatal and turns into a null
        // cursor, so callers must handle null.
        try {
            final Poi poi = Poi.findCurrentAccommodation(db);
            // Without an accommodation for the current trip day there is no centre for the box, so
            // no query runs.
            if (poi==null) return null;
            BoundingBox boxBounds = GeoUtils.getBoundingBox(poi, AppSettings.get(db.context).preferences);
            if (boxBounds==null)return null;
            // The distance column is measured from the accommodation, not from the device.
            final String[] poiColumns = QueryColumns.addDistanceColumn(poi, QueryColumns.poiAroundColumns);
            final String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlParts.joinCategory("ZPOI.ZCATEGORY") + SqlParts.joinCityArea("ZPOI.ZCITYAREA")
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk " + SqlParts.joinByPoiId("ZPOI.ZIDMTRIP")
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
            // BETWEEN includes both ends, so points lying exactly on the box edge are returned.
            final String areaSql = " (ZPOI.ZLATITUDE BETWEEN " + boxBounds.minLatitude + " AND " + boxBounds.maxLatitude
                    + " AND ZPOI.zlongitude BETWEEN " + boxBounds.minLongitude + " AND " + boxBounds.maxLongitude + ")";
            // A NULL ZHIDDEN counts as not hidden because of the ifnull.
            String sql = " zguide.zisselected=1 AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ";
            sql += TextUtil.isEmpty(filter) ? "": " AND " + SqlParts.filterCondition(filter);
            // Keeps the accommodation itself out of its own surroundings; when poiId is zero or
            // negative, nothing is excluded.
            sql += poi.poiId > 0 ? " AND ZPOI.z_pk!=" + poi.poiId : "";
            sql += " and zcategory.ZISSELECTED=1 ";
            sql += CategoryStat.condition(true);
            sql += (cityId > 0 ? ( " AND zsubject.zidmtrip = " + cityId ) : "");
            sql += " AND ( " + areaSql + " ) ";
            // The order clause is appended to the WHERE text, so it must stay the last piece; a
            // condition added after it would land behind ORDER BY.
            String orderBy = QueryColumns.orderBy(stat, poi, true, db.context.getString(R.string.Others));
            sql += orderBy;
            // All values are already inlined in the SQL, so no selection arguments are passed.
            return db.query("zsubject", joins, poiColumns, sql, new String[0], null);
        } catch (Throwable e) {
            ErrorReporter.report(e, false);
        }
        return null;
    }

    // Accommodation of the main trip for its current day number
    public static Poi findCurrentAccommodation(Database db) {
        // Only the non-template main trip counts, and only a visit on its current day number whose
        // period type is an accommodation. The POI is matched by zidmtrip when ZVISIT.ZPOI is
        // positive, otherwise by zidshare when zpoiidshare is positive, otherwise by zidlocal.
        // LIMIT 1 keeps a single row when several visits qualify.
        String sql = " SELECT  ZPOI.Z_PK AS _id,ZPOI.ZLATITUDE AS ZA_ZLATITUDE,ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE FROM ztrip  left join zguide on zguide.zisselected=1  LEFT JOIN zvisit ON ztrip.z_pk=zvisit.ztrip  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype  LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end  WHERE ztrip.ZISTEMPLATE!=1 AND ztrip.zismain=1"
                + " AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER AND zperiodtype.ZISACCOMMODATION=1 ORDER BY zvisit.zdaynumber LIMIT 1 ";
        // Try-with-resources closes the cursor on the early return as well as on failure.
        try (Cursor cursor = db.rawQuery(sql, (String[]) null)) {
            if (cursor != null && cursor.moveToNext()) {
                Poi poi = new Poi(Database.getInt(cursor, "_id"));
                poi.setLatitude(DbColumns.getDouble(cursor, "ZA_ZLATITUDE"));
                poi.setLongitude(DbColumns.getDouble(cursor, "ZA_ZLONGITUDE"));
                return poi;
            }
        } catch (Throwable throwable) {
            ErrorReporter.report(throwable, false);
        }
        return null;
    }


    public static Cursor queryTourPois(Database db, String filter, int cityId, ArrayList<Integer> theme_ids, String orderByStat) {
        Cursor cursor = null;
        try {
            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlParts.joinCityArea("ZPOI.ZCITYAREA") + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
                    + SqlParts.joinByPoiId("ZPOI.ZIDMTRIP")
                    + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  left join zmodeltag ON ( CASE WHEN  zmodeltag.ZMODELIDSHARE>0  THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare  ELSE zmodeltag.zmodelid=zpoi.zidmtrip  END  )  AND zmodeltag.zmodeltype='poi' ";
            String noFilter = "";
            String sql;
            if (theme_ids != null && !theme_ids.isEmpty()) {
                // If no active zancillary row with either id exists, the subquery yields NULL and
                // the tag test never holds, so the query returns no rows. Unlike the ZPOI test,
                // TOPOIRELATION.ZHIDDEN!=1 also rejects a related POI whose ZHIDDEN is NULL.
                sql = " zguide.zisselected=1 AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject="
                        + cityId + " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1 ) ";
            } else {
                // Holds the same conditions as the branch above, in a different order.
                sql = " zguide.zisselected=1 AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject="
                        + cityId
                        + " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1 )  AND zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) ";
            }
            sql += SqlParts.extraCondition(false);

            sql += !TextUtil.isEmpty(filter) ? " AND " + SqlParts.filterCondition(filter) : noFilter;
            // The order clause must be the last text appended before the query runs.
            sql += QueryColumns.orderBy(orderByStat, null, true,
                    db.context.getString(R.string.Others));

            cursor = db.query("zsubject",
                    joins,
                    QueryColumns.tourPoiColumns,
                    sql,
                    new String[0],
                    null);

        } catch (Throwable e) {
            ErrorReporter.report(e, false);
        }
        // Stays null when building or running the query failed.
        return cursor;
    }

    public static Cursor queryPoisByLocation(Database db, String filter, int cityId, int theme_id, String stat, Location location) {
        Cursor cursor = null;
        try {
            String[] columns;
            // With a location, both the distance column and the ordering are computed from that
            // point; without one, neither has a distance.
            if (location!=null) {
                a_2 point = new a_2(location);
                String[] distanceColumns = QueryColumns.addDistanceColumn(point, QueryColumns.poiColumns);
                columns = QueryColumns.concat(distanceColumns, new String[0]);
                stat = QueryColumns.orderBy(stat, point, true,
                        db.context.getString(R.string.Others));
            } else {
                columns = QueryColumns.poiColumns;
                stat = QueryColumns.orderByWithoutLocation(stat,
                        db.context.getString(R.string.Others));
            }
            // The tag, picture and price-category joins can repeat a POI, so rows are grouped by
            // _id. The grouping is skipped only when the clause already holds a lowercase "group
            // by"; the check is case-sensitive, so "GROUP BY" would be added a second time.
            if (!stat.contains("group by")) stat = " GROUP BY _id " + stat;
            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZMODELTRAVELTAG modeltagTravelpoimtrip on modeltagTravelpoimtrip.zmodelid=zpoi.zidmtrip and modeltagTravelpoimtrip.zmodeltype='poi'  left join ZMODELTRAVELTAG modeltagTravelpoishare on modeltagTravelpoishare.ZMODELIDSHARE=zpoi.zidshare and modeltagTravelpoishare.zmodeltype='poi'  LEFT JOIN ztrip ON ztrip.zismain=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + SqlParts.joinCategory("ZPOI.ZCATEGORY")
                    + SqlParts.joinCityArea("ZPOI.ZCITYAREA")
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk " +
                    SqlParts.joinByPoiId("ZPOI.ZIDMTRIP")+
                    " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    ;

            // A positive theme_id is used as the tag directly; otherwise the tag comes from the
            // zancillary subquery. A POI matches when either its zidmtrip tag row or its zidshare
            // tag row carries the tag.
            String sql = " zguide.zisselected=1 AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " AND ( modeltagTravelpoimtrip.ztag="
                            +(theme_id>0? (Integer.toString(theme_id)):(
                                    " ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
                            ))
                    + " OR modeltagTravelpoishare.ztag="
                            +(theme_id>0? (""+theme_id):(
                                    " ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
                            ))
                    + " )"
                    + (cityId==900011? " AND (ZPOI.ZGEOFENCE_POSITION>0 AND zsubject.ZISSELECTEDBYUSER=1) ":"")
                    + CategoryStat.condition(true)
                    + SqlParts.extraCondition(cityId==900001)
                    + (TextUtil.isEmpty(filter) ? "": " AND " + SqlParts.filterCondition(filter));

            // Grouping and ordering go last, after every condition.
            sql += stat;

            cursor = db.query("zsubject",
                    joins,
                    columns,
                    sql,
                    new String[0],
                    null);
        } catch (Throwable e) {
            ErrorReporter.report(e, false);
        }
        return cursor;
    }
}
