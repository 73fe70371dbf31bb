package com.velbevik.poi;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.LocationUtils;
import org.mapsforge.a.a.a_2;

public class Poi extends a_2 {

  public final HashMap<Date, Boolean> dateFlags = new HashMap<>();
  public int poiId;
  public String name;
  public String phone;
  public String homepage;
  public String picture;
  public String description2;
  public String bookingUrl2;
  public int cityId2;
  public boolean active;


  public static final class DateFlag {
    final boolean flag;
    final Date    date;


    public DateFlag(final boolean a_flag, final Date a_date) {
      flag = a_flag;
      date = a_date;
    }
  }


  /**
   * Returns the ID of the POI by the POI name.
   *
   * @param database
   *     POI database object
   * @param name
   *     name of POI
   *
   * @return the Id of the POI, or -1 if none is found.
   */
  public static int findPoiIdByName( final Database database, final String name ) {
    // The name is quoted by doubling single quotes, so a name like O'Neil matches as the literal
    // text. A null name throws here, which the catch below turns into -1.
    try ( final Cursor cursor = database.query( "ZPOI", new String[] { "z_pk" }, "zname = '" +
        name.replaceAll( "'", "''" ) + "'", null ) ) {
      // If several POIs share the name, only the first row's id is returned.
      if ( cursor != null && cursor.getCount() > 0 ) {
        return cursor.getInt( 0 );
      }
    }
    catch (final Throwable a_th) {
      // Any failure is logged and reported the same way as no match, as -1.
      AppUtils.logError( a_th, false );
    }
    return -1;
  }


  /**
   * Returns the ID of the POI by the POI local id.
   *
   * @param database
   *     POI database object
   * @param id
   *     Local id of POI
   *
   * @return the Id of the POI, or -1 if none is found.
   */
  public static int findPoiIdByLocalId( final Database database, final String id ) {
    // String.valueOf turns a null id into the text "null", so a null id searches for that literal
    // value rather than throwing.
    try ( final Cursor cursor = database.query( "ZPOI", new String[] { "z_pk" }, " zidlocal = '" +
        String.valueOf( id ).replace( "'", "''" ) + "'", null ) ) {
      if ( cursor != null && cursor.getCount() > 0 ) {
        return cursor.getInt( 0 );
      }
    }
    catch (final Throwable a_th) {
      AppUtils.logError( a_th, false );
    }
    return -1;
  }


  /**
   * Returns cursor with the active, not hidden POIs of the selected guide that lie in the bounding box
   * around the given coordinate, optionally limited to one subject.
   *
   * @param database
   *     POI database object
   * @param subjectId
   *     subject id, ignored when not positive
   * @param coordinate
   *     center of the search area
   * @param poiId
   *     id of a POI to leave out, ignored when not positive
   *
   * @return cursor with the POIs around the coordinate, or null if there is no coordinate or no area.
   */
  public static Cursor queryNearbyPoisBySubject(
      final Database database, final int subjectId, final a_2 coordinate, final int poiId ) {
    // Without a coordinate there is no search area, so no query is run.
    if ( coordinate == null ) {
      return null;
    }

    try {
      // The search area is a box around the coordinate, sized by the nearbyRadius setting. Points
      // in the box corners may lie farther away than the radius.
      final BoundingBox boundingData = LocationUtils.getBoundingBox( coordinate, AppSettings.getInstance( database.context ).nearbyRadius );
      if ( boundingData == null ) {
        return null;
      }

      final String[] poiColumns = LocalizedColumn.withDistance( coordinate, LocalizedColumn.NEARBY_COLUMNS );
      // LANGUAGE resolves to the user-marked language when the guide's language configuration
      // contains it. Otherwise it resolves to the configuration's default language, or to the
      // default of the 'app' guide's configuration when no item names a language.
      final String poiJoins = " LEFT JOIN ZCITY CITY ON CITY.zguide=zguide.zidmtrip  LEFT JOIN ZPOI on ZPOI.ZCITY=CITY.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
              + SqlFragments.joinPoiTranslation( "ZPOI.ZIDMTRIP" )
              + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
              + SqlFragments.joinCategoryTranslation( "ZPOI.ZCATEGORY" ) + SqlFragments.joinCityArea( "ZPOI.ZCITYAREA" )
              + SqlFragments.joinSubjectDetails( "zsubject.zidmtrip" ) + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk ";
      // The ids and bounds are numbers concatenated directly into the clause, which is why no
      // selection arguments are passed. A non-positive poiId or subjectId drops that condition
      // entirely.
      final String where = " zguide.zisselected=1"
              + ( poiId > 0 ? " AND ZPOI.z_pk!=" + poiId : "" )
              + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
              + ( subjectId > 0 ? " AND zpoi.zsubject = " + subjectId : "" )
              + " AND (  (ZPOI.ZLATITUDE BETWEEN " + boundingData.minLatitude + " AND " + boundingData.maxLatitude
              + " AND ZPOI.zlongitude BETWEEN " + boundingData.minLongitude + " AND " + boundingData.maxLongitude + ") ) ";
      // Distance ordering is applied only when useDistanceOrder allows it; otherwise an empty
      // order string is passed. The returned cursor stays open and must be closed by the caller.
      return database.queryJoined( "ZGUIDE", poiJoins, poiColumns, where, new String[] { }, LocationUtils.useDistanceOrder( coordinate ) ? "ZA_ZDISTANCE DESC " : "" );
    }
    catch (final Throwable a_th) {
      // Errors are logged and end in null, the same result as a missing coordinate or area.
      AppUtils.logError( a_th, false );
    }
    return null;
  }


  /**
   * Returns up to four coupon POIs related to the given POI whose operation hours have not ended,
   * ordered by popularity.
   */
  public static ArrayList<Poi> queryCouponPois( final Database database, final int poiId ) {
    final ArrayList<Poi> coupons = new ArrayList<>();
    // The current time is read once and converted to UTC milliseconds for the zendDate comparison.
    // Coupons whose operation hours have no end date are kept.
    final Date now = Calendar.getInstance().getTime();

    // The joins over operation hours, relations and tags can yield several rows per POI. GROUP BY
    // ZPOI.z_pk keeps one row per POI before LIMIT 4 takes the most popular. POIs carrying the
    // tags selected by the inner subquery are excluded.
    try ( final Cursor cursor = database.rawQuery(
        " SELECT distinct (ZPOI.Z_PK) AS _id, " + SqlFragments.pictureColumn() + " AS ZA_ZPICTURE,"
            + LocalizedColumn.nameColumn() + "," + LocalizedColumn.subjectColumn()
            + " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
            + SqlFragments.joinCategoryTranslation( "ZPOI.ZCATEGORY" ) + SqlFragments.joinCityArea( "ZPOI.ZCITYAREA" )
            + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk  LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
            + SqlFragments.joinPoiTranslation( "ZPOI.ZIDMTRIP" )
            + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
            + SqlFragments.joinSubjectTranslation( "zsubject.zidmtrip" )
            + " LEFT JOIN zmodeltag ON ( CASE WHEN  zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' WHERE  zsubject.ztype='coupon' AND zguide.zisselected=1 AND zpoi.zsubject=zsubject.zidmtrip AND ZPOIRELATION.ztopoi = "
            + poiId + " AND (ZOPERATIONHOURS.zendDate >=" + TimeUtils.toUtc( now ).getTime()
            + " OR ZOPERATIONHOURS.zendDate is null) AND ZPOI.zidmtrip not in(select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  POIMTRIP.zcity=city.zidmtrip  AND ( zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202) ) GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4",
        (String[]) null ) ) {
      // The null check lets an absent cursor produce an empty list instead of failing.
      while (cursor != null && cursor.moveToNext()) {
        final Poi coupon = new Poi( cursor.getInt( 0 ) );
        coupon.name = Database.getString( cursor, "ZA_ZNAME" );
        coupon.picture = Database.getString( cursor, "ZA_ZPICTURE" );
        // The subject translation column is stored in bookingUrl2 for these coupon entries.
        coupon.bookingUrl2 = Database.getString( cursor, "ZSUBJECT_TRANSLATION" );
        coupons.add( coupon );
      }
    }
    catch (final Throwable a_th) {
      AppUtils.logError( a_th, false );
    }
    // The list is never null; on error it holds whatever rows were read before the failure.
    return coupons;
  }


  /**
   * Returns up to four active tour POIs with a description that are related to the given POI,
   * ordered by popularity, or null if the POI id is not positive.
   */
  public static Cursor queryTourDescriptionPois( final Database database, final int poiId ) {
    // A non-positive id returns null without querying, the same as a failed query.
    if ( poiId <= 0 ) {
      return null;
    }

    try {
      // Only POIs with non-empty HTML description text in the resolved LANGUAGE qualify. GROUP BY
      // ZPOI.z_pk removes duplicates from the tag and picture joins before LIMIT 4 applies. The
      // cursor is returned open for the caller to close.
      return database.rawQuery(
          " SELECT " + LocalizedColumn.columnList( LocalizedColumn.TOUR_COLUMNS )
              + " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
              + SqlFragments.joinPoiTranslation( "ZPOI.ZIDMTRIP" )
              + " left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=LANGUAGE.ZCODE  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  WHERE zsubject.zisactive=1 AND zsubject.ztype='tour' AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ifnull( ZDESCRIPTION_POI.ZTEXTHTML , '') != '' AND ZPOIRELATION.ztopoi ="
              + poiId
              + " AND ZPOI.zidmtrip not in ( select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202)) GROUP BY ZPOI.z_pk  order by ZPOI.zpopularityrank DESC  LIMIT 4",
          (String[]) null );
    }
    catch (final Throwable a_th) {
      AppUtils.logError( a_th, false );
      // Callers cannot tell a failed query from an invalid id, because both return null.
      return null;
    }
  }
}
