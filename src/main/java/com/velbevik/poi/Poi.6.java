package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.guides.R;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.StringUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import org.mapsforge.a.a.a_2;

/**
 * Each static query logs its own failure and reports it as a null cursor, an empty list or false
 * rather than throwing. Cursors that are returned stay open for the caller to close.
 */
public class Poi extends a_2 {
    public final HashMap<Date, Boolean> dateFlags = new HashMap<>();
    public int mtripId;
    public int poiId;
    public String name;
    public int subjectId;
    public String phone;
    public String picture;
    public boolean active;
    public int cityId;
    public String description;
    public int pictureId;


    public static final class DateFlag{
        final boolean flag;
        final Date date;

        public DateFlag(final boolean flag, final Date date){
            this.flag = flag;
            this.date = date;
        }
    }

	public static Cursor findCoupons(final Database database, final int poiId) {
		Cursor cursor = null;

		// A non-positive id returns null without querying. Callers must handle null both here and
		// on a query error, and must close a returned cursor themselves.
		if (poiId <= 0) {
            return null;
        }

        try {
            final Date date = Calendar.getInstance().getTime();

            // The language joins pick the user-flagged language when its code is among the guide's
            // configured languages. Otherwise they fall back to the guide's default language, and
            // then to the default of the first 'app' guide when the guide has no default entry.
            final String sql = " SELECT "
                    + LocalizedColumn.joinColumns(LocalizedColumn.POI_COLUMNS)
                    + " FROM zsubject "
                    + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                    + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                    + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                    + " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip"
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM "
                    + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide "
                    + " where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                    + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk"
                    + " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip " //horaire
                    + SqlFragments.languageJoin("zpoi.zidmtrip")
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + SqlFragments.subjectJoin("zpoi.zsubject")
                    + " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"
                    + " WHERE  zsubject.ztype='coupon' AND zpoi.zsubject=zsubject.zidmtrip AND "
                    + "ZPOIRELATION.ztopoi =" + poiId
                    + " AND (ZOPERATIONHOURS.zendDate >=" + TimeUtils.normalizeDate(date).getTime() + " OR ZOPERATIONHOURS.zendDate is null)"
                    + " AND ZPOI.zidmtrip not in "
                    + "( select POIMTRIP.zidmtrip FROM zmodeltag "
                    + "left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip "
                    + "and zmodeltag.zmodeltype='poi' "
                    + " WHERE  POIMTRIP.zcity=city.zidmtrip "
                    + " AND ( zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END "
                    + "FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
                    + " OR zmodeltag.ztag=202) )"
                    + " GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4";
            cursor = database.rawQuery(sql,
                    (String[])null);

        } catch (final Throwable t) {
            AppUtils.logError(t, false);
        }
		return cursor;
	}
	
	public static ArrayList<Poi> findTourPois(final Database database, final int poiId, final int cityId) {
		final ArrayList<Poi> poiList = new ArrayList<Poi>();
        // try-with-resources closes the cursor. The method always returns a list, which is empty
        // on no match or on any error.
        try (final Cursor cursor = database
                .rawQuery(
                        " SELECT distinct (ZPOI.Z_PK) AS _id, "
                                + SqlFragments.pictureColumn() + " AS ZA_ZPICTURE,"
                                + LocalizedColumn.poiColumns()
                                + ",zpoi.zidmtrip ,zpoi.zsubject "
                                + " FROM zsubject  "
                                + "left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                                + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                                + " left join zpoi on zpoi.zcity= " + cityId
                                + " LEFT JOIN ZPOIRELATION ON "
                                + "ZPOIRELATION.zfrompoi=ZPOI.zidmtrip"
                                + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                                + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM "
                                + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide "
                                + " where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                                + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                                + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                                + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                                + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                                + SqlFragments.languageJoin("ZPOI.ZIDMTRIP")
                                + " left join ZDESCRIPTION ZDESCRIPTION_POI on "
                                + "ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI "
                                + " and zdescription_POI.zlanguage=LANGUAGE.ZCODE "
                                + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                                + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                                + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                                + " WHERE  zguide.zisselected=1  AND zsubject.zisactive=1  "
                                + "AND zsubject.ztype='tour'"
                                + " AND zpoi.zsubject=zsubject.zidmtrip "
                                + "AND ifnull( ZDESCRIPTION_POI.ZTEXTHTML , '') != ''"
                                + " AND ZPOIRELATION.ztopoi =" + poiId
                                + " AND ZPOI.zidmtrip not in"
                                + "( select POIMTRIP.zidmtrip FROM zmodeltag "
                                + " left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip "
                                + "and zmodeltag.zmodeltype='poi' "
                                + " WHERE  POIMTRIP.zcity=" + cityId
                                + " and POIMTRIP.zisactive=1 "
                                + " AND (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END"
                                + " FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
                                + " OR zmodeltag.ztag=202) ) "
                                + " GROUP BY ZPOI.z_pk"
                                + " order by ZPOI.zpopularityrank desc LIMIT 4",
                        (String[])null)) {
            while (cursor != null && cursor.moveToNext()) {
                final Poi poi = new Poi(cursor.getInt(0));
                poi.name = Database.getString(cursor, "ZA_ZNAME");
                poi.picture = Database.getString(cursor, "ZA_ZPICTURE");
                // Positions 3 and 4 point at zidmtrip and zsubject only while poiColumns() adds
                // exactly one column after _id (0) and ZA_ZPICTURE (1). If columns are added
                // there, these indexes shift and silently read the wrong values.
                poi.mtripId = cursor.getInt(3);
                poi.subjectId = cursor.getInt(4);
                poiList.add(poi);
            }
        } catch(final Throwable t){
            AppUtils.logError(t, false);
        }
		return poiList;
	}

    public static boolean isFavoriteSet(final Database database, final int poiId) {
        return setFavorite(database, false, poiId);
    }

	public static boolean setFavorite(final Database database, final boolean status, final int poiId){
        boolean ok = false;
        // A non-positive id returns false without touching the database.
        if(poiId <= 0){
            return ok;
        }
	    try{
	        final ContentValues contentValues = new ContentValues();
	        contentValues.put("zfavorite", status ? 1 : 0);
	        // The row is matched on z_pk, the local primary key, not zidmtrip. The result is true
	        // only when at least one row was updated, and false on no match or on an exception.
	        ok = database.update("ZPOI", "z_pk="+poiId, contentValues) > 0;
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        }
        return ok;
    }


	// Looks for POIs around the visits before and after the current period of today's trip.
	public static Cursor queryNearby(final Database database, final String selectedCategories, final String searchText, final boolean keepPrivate, final a_2 location){
        // Both locations are looked up independently. A null from either one makes the whole
        // result null.
        final a_2 min = findVisitLocation(database, true);
        final a_2 max = findVisitLocation(database, false);
        return queryAround(database,selectedCategories, min, max, searchText, keepPrivate, location);
    }

	private static Cursor queryAround(final Database database,
                                      final String selectedCategories,
                                      a_2 min,
                                      a_2 max,
                                      final String searchText, final boolean isGeolingua, final a_2 currentLocation){
        Cursor c = null;
        // Without both an earlier and a later visit today, no query runs and null is returned.
        if(min != null && max != null) {
            try {

                // Both boxes use the same 500 radius around their visit location.
                final BoundingBox boxMin = LocationUtils.boundingBox(min, 500d);
                final BoundingBox boxMax = LocationUtils.boundingBox(max, 500d);

                final String selectQuery = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
                                           + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
                                           + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                                           + " left join zpoi on zpoi.zcity=city.zidmtrip "
                                           + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                                           + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                           + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM "
                                           + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide "
                                           + " where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                                           + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                                           + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                                           + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                           + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                                           + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                                           + SqlFragments.languageJoin("ZPOI.ZIDMTRIP")
                                           + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                                           + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                                           + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                                           + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
                                           + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                                           + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                                           + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                                           + " LEFT JOIN ztrip ON ztrip.zismain=1"
                        + " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  "
                                           + "and case when ZPOI.zidmtrip>0 "
                                           + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                                           + " else case when ZPOI.zidshare>0 "
                                           + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                                           + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
                

                final String selectionMin = " (ZPOI.ZLATITUDE BETWEEN " + boxMin.minLat + " AND " + boxMin.maxLat + " AND ZPOI.zlongitude BETWEEN " + boxMin.minLon + " AND " + boxMin.maxLon + ")";
                final String selectionMax = "  ( ZPOI.ZLATITUDE BETWEEN " + boxMax.minLat + " AND " + boxMax.maxLat + " AND ZPOI.zlongitude BETWEEN " + boxMax.minLon + " AND " + boxMax.maxLon + ")";
                c = database.query("zsubject", selectQuery, LocalizedColumn.NEARBY_COLUMNS,
                new StringBuilder(" zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip ")
                .append(" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ")
                
                .append(" AND  ZA_ZUSEDINTRIP!=1 ")
                
                .append(CategoryStat.buildFilter(true))
                .append(StringUtils.isEmpty(selectedCategories) ?
                        "" : " AND " + SqlFragments.subjectCondition(selectedCategories))
                
                .append(" and zcategory.ZISSELECTED=1 ")
                
                .append(" AND ( ").append(selectionMin)
                .append(" OR ").append(selectionMax)
                .append(" ) ")
                
                .append(LocalizedColumn.buildLocalizedFilter(searchText, currentLocation, isGeolingua, database.context.getString(R.string.Others)))
                .toString(), new String[0], null);

            } catch (final Throwable t) {
                AppUtils.logError(t, false);
            }
        }
        return c;
    }

	// Location of the closest visit of today in an earlier (startVisit) or later period than the current one.
	public static a_2 findVisitLocation(final Database database, final boolean startVisit){
        // Only visits on the main, non-template trip for the current day number are considered.
        // The guide comes from the POI's city when city.zguide is positive, and otherwise from the
        // 'app' guide. This lets period positions be compared across trips built on city guides
        // and on the app guide.
        try (final Cursor cursor = database.rawQuery("SELECT   ZPOI.zlatitude,        ZPOI.zlongitude   FROM ztrip        LEFT JOIN        ZVISIT ON ztrip.z_pk = ZVISIT.ztrip       LEFT JOIN        ZPERIODTYPE ON ZPERIODTYPE.zidmtrip = ZVISIT.ZPERIODTYPE       LEFT JOIN        ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE = ZPERIODTYPE.zidmtrip        LEFT JOIN        ZPOI ON CASE WHEN ZVISIT.ZPOI > 0 THEN ZPOI.zidmtrip = ZVISIT.ZPOI ELSE CASE WHEN ZVISIT.zpoiidshare > 0 THEN ZPOI.zidshare = ZVISIT.zpoiidshare ELSE ZPOI.zidlocal = ZVISIT.zpoiidlocal END END        LEFT JOIN        zcity city ON city.zidmtrip = zpoi.zcity         LEFT JOIN        zguide ON city.zguide > 0 AND                   city.zguide = zguide.zidmtrip OR                   ( (city.zguide IS NULL OR                      city.zguide < 1) AND                     zguide.zguidetype = 'app')   WHERE ztrip.zismain = 1 AND ztrip.zcurrentdaynumber=ZVISIT.zdaynumber and        ZTRIP.ZISTEMPLATE!= 1 AND         zguide.ZPERIODTYPECONF = ZPERIODTYPECONFITEM.ZPERIODTYPECONF   AND ZPERIODTYPECONFITEM.zposition "
                + (startVisit ? "<" : ">")
                + "(                                            SELECT ZPERIODTYPECONFITEM.zposition                                              FROM ZPERIODTYPECONFITEM                                             WHERE ZPERIODTYPECONFITEM.ZPERIODTYPE  = ztrip.ZCURRENTPERIOD                                             LIMIT 1                                        )  ORDER BY ZPERIODTYPECONFITEM.zposition,ZVISIT.zorderinperiod " + (startVisit ? "desc" : "asc")
                + "  limit 1    ", (String[])null)){
            // Returns null when no visit qualifies or the query fails. Only Exception is caught
            // here, unlike the Throwable catches elsewhere in this class.
            if (cursor!= null && cursor.moveToFirst()) {
                return new a_2(cursor.getDouble(0), cursor.getDouble(1));
            }
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        return null;
    }

}
