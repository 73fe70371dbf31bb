package com.velbevik.poi;

import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.guides.R;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.StringUtils;
import java.util.Date;
import java.util.HashMap;

/**
 * Flat record of a point of interest; findPoi fills most public fields from a single database row.
 */
public class Poi extends org.mapsforge.a.a.a_2
{
    public int id;
    public int accommodationId;
    public int bookingId;
    public boolean active;
	public boolean favorite2;
    public int creatorId;
    public String categoryName;
    public int categoryId;
    public boolean isFavorite;
    public String picture;
    public int pictureId;
    public String homepage;
    public String email;
    public String name;
    public String street;
    public String houseNumber;
    public String phone;
    public String description2;
    public String note;
    /**
     * These defaults stay in place until findPoi overwrites them from the row.
     */
    public float rating = 1.0F;
	public boolean showRating = true;
    public double duration;
	public String address2;
    public boolean usedInTrip;
	public int shareId;
    public int numberOfRooms;
    // subject
    public String type;
    public String municipality;
    public int subjectId;
    public boolean isHidden;
    public boolean hasNearby;
    public boolean hasTourPass;
    public boolean hasValidPeriod;
	public boolean hasReview;
    public String symbol;
	public boolean hasYelp;
    public boolean hasMultiplePictures;
    public String yelpUrl;
    public String audioGuideUrl;
    public int numberOfVotes;
    public String audioPath;
    public String bookingUrl;
    public String analyticsGuideName;
    public String analyticsSubjectName;
    public String analyticsCategoryName;
    public boolean hasBookingInfo;
    public String localId;
    public String featureText;
    public int mtripId;
    public int cityId2;
    public int priceRange;
    public int userId;
    public int mainColor;
	// --- for dates
	public final HashMap<Date, Boolean> dateFlags = new HashMap<Date, Boolean>();
	
	/**
	 * Pairs a flag with a date; the Date object is kept as passed in, not copied.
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
	
	/**
	 * Loads the detailed POI with the given row id; returns null when it is not found or the query fails.
	 */
	public static Poi findPoi(int poiId, int tripPeriod, Database database)
	{
	    Poi.class.getName();
	    new Diagnostics((byte) 0);
		Cursor cursor = null;
		try {
			// Builds a comma-separated, name-sorted list of this POI's nearby POIs in the same
			// city, skipping unnamed ones; the result is null when none match.
			final String searchTransport = " ( " +
				" SELECT GROUP_CONCAT( ZA_ZNAME,',') FROM ( " +
				" SELECT " + LocalizedColumn.localize("NBPOI.ZNAME", "NBPOI.zname") + " AS ZA_ZNAME FROM znearbypoi " +
				SqlFragments.poiIdFilter("znearbypoi.ZNEARBYZPOI") +
				" LEFT JOIN ZPOI NBPOI ON NBPOI.ZIDMTRIP=znearbypoi.ZNEARBYZPOI" +
				" WHERE NBPOI.zcity=city.zidmtrip " +
				" AND znearbypoi.ZPOI=ZPOI.zidmtrip " +
				" AND ifnull(ZA_ZNAME,'')!='' " +
				" ORDER BY ZA_ZNAME ) ) AS ZA_TRANSPORT_INFO ";
		
			// The radius becomes a degree offset applied to both latitude and longitude, so the
			// nearby test uses a box, not a circle. For example a searchRadius of 500 gives 500 *
			// 0.00001 = 0.005 on each side of this POI's coordinates.
			double metersNbr = AppSettings.getSettings(database.context).searchRadius* 0.00001;
	
			// Every related flag and text comes from one statement, mostly as correlated
			// subqueries. Visits are matched to this POI by mtrip id when ZVISIT.ZPOI > 0,
			// otherwise by share id when zpoiidshare > 0, otherwise by local id. All visit
			// subqueries repeat this same CASE chain and must stay in step. A positive tripPeriod
			// selects visits of that period; zero or negative falls back to the trip's current
			// period. Only the visit comment and booking URL use tripPeriod; the creator id and
			// usedInTrip always use the current period. LANGUAGEDEFAULT is the selected guide's
			// default language, or the default of the first 'app' guide when the selected guide's
			// configuration has none. LANGUAGE is the user language only when that language
			// belongs to the selected guide's configuration; otherwise it is the default. For each
			// of the three ids, picture joins try LANGUAGE first and then the default language.
			// ZPOI.zpicture is joined only when the default share picture is missing.
			String request = " SELECT " +
				" POITRANSLATION.ZNAME AS ZA_ZNAME_TRADUCTION , "+
				
				" (select ZTEXTHTML FROM ZDESCRIPTION  WHERE ZDESCRIPTION.ZPOI=ZPOI.zidmtrip "+
				" AND ZDESCRIPTION.zsubject = 'transport_metro') "+
				" AS TRANSPORT_METRO "+
				
				", " + searchTransport +
				
				", "+SqlFragments.pictureIdExpr()+" AS ZA_ZPICTURE_IDMTRIP, " +
				"ZPOI.Z_PK AS _id " +
				",ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP " +
				",ZPOI.ZLATITUDE AS ZA_ZLATITUDE " +
				",ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE " +
				",ZPOI.ZRATING AS ZA_ZRATING " +
				",ZPOI.ZNAME AS ZA_ZNAME " +
				","+SqlFragments.pictureExpr()+" AS ZA_ZPICTURE" +
				",ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP " +
				",ZPOI.ZSTREET AS ZA_ZSTREET " +
				",ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER " +
				", " + CategoryStat.getSelectColumns() +
				",  ''  AS ZCATEGORYTRANSLATION_zname" +
				", GROUP_CONCAT( case when ifnull(ZPOI.ZHOUSENO,'')!='' and trim(ZPOI.ZHOUSENO) != 'null' then ZPOI.ZHOUSENO else '' end " +
				" ||' '|| case when ifnull(ZPOI.ZSTREET,'')!='' and trim(ZPOI.ZSTREET) != 'null' then ZPOI.ZSTREET else '' end,'' ) " +
				" AS ZA_ZADDRESS_PATERN" +
				",ZPOI.ZFAVORITE AS ZA_ZFAVORITE " +
				",ZPOI.ZPHONE AS ZA_ZPHONE " +
				",ZPOI.ZADDRESS AS ZA_ZADDRESS " +
				",ZPOI.ZHOMEPAGE AS ZA_ZHOMEPAGE " +

				",ZPOI.ZMUNICIPALITY AS ZA_ZMUNICIPALITY " +
				",ZPOI.ZEMAIL AS ZA_ZEMAIL " +
		
				",ZSUBJECT.ZIDMTRIP AS  ZSUBJECT_ZIDMTRIP" +
				",ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES " +
				",ZPOI.ZNUMBEROFROOMS AS ZA_ZNUMBEROFROOMS " +
				",ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID " +
				",ZPOI.ZPRICERANGE AS ZA_ZPRICERANGE " +

				",ZSUBJECT.ZSYMBOL AS ZSYMBOL " +
				", zsubject.zcolor AS ZA_MAINCOLOR " +
				",ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING " +
				",ZSUBJECT.ZTYPE AS ZTYPE" +
				",ZPOI.ZIDSHARE AS ZA_ZIDSHARE " +
				",ZPOI.ZDURATION AS ZA_ZDURATION " +
				", coalesce( zhoteldescription.ZBODY" +
				" ,(select zhoteldescription.ZBODY " +
				" FROM zhoteldescription " +
				" WHERE zhoteldescription.zlanguage=LANGUAGEDEFAULT.ZCODE " +
				" AND ZPOI.ZIDMTRIP=zhoteldescription.ZPOI" +
				" ) " +
				" ) AS DESCRIPTION_HOTEL" +
				" , (select ZVISIT.zcomments" +
				" FROM ZVISIT WHERE " +
				" ZVISIT.zdaynumber=ztrip.ZCURRENTDAYNUMBER AND " +
					(tripPeriod > 0 ? (" ZVISIT.ZPERIODTYPE= " + String.valueOf(tripPeriod)) : " ZVISIT.ZPERIODTYPE=ztrip.ZCURRENTPERIOD ") +
				" AND ZTRIP.zisactive=1" +
					" AND " +
				" case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ELSE " +
				" case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare " +
				" ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal " +
				" END " +
				" END " +
				" LIMIT 1" +
				" ) AS visit_comment" +

				" , (select ZVISIT.ZBOOKING_URL FROM ZVISIT WHERE " +
				" ZVISIT.zdaynumber=ztrip.ZCURRENTDAYNUMBER " +
				" and ZVISIT.ZISOPTIONEL=1 " +
				" and ifnull(ZVISIT.ZBOOKING_URL,'')!='' " +
					(tripPeriod > 0 ? (" AND ZVISIT.ZPERIODTYPE= " + String.valueOf(tripPeriod)) : " AND ZVISIT.ZPERIODTYPE=ztrip.ZCURRENTPERIOD ") +
				" AND ZTRIP.zisactive=1" +
					" AND "+
				" case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ELSE " +
				" case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare " +
				" ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal " +
				" END " +
				" END " +
				" LIMIT 1" +
				" )" +
				" AS visit_booking_url" +
				" , coalesce(ZDESCRIPTION_POI.ZTEXTHTML ," +
				"(select ZDESCRIPTION.ZTEXTHTML " +
				" FROM ZDESCRIPTION " +
				" WHERE " + 
				" ZPOI.zidmtrip>0 and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI " +
				" AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 " +
				" )" +
				" ) AS ZDESCRIPTION_POI_ZTEXTHTML" +
				" , coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, "+
				"(select ZDESCRIPTION.ZTEXTHTML " +
				" FROM ZDESCRIPTION " +
				" WHERE " + 
				" ZPOI.zidshare>0 and ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE " +
				" AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 " +
				" )" +
				" ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML" +
				" , coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, "+
				"(select ZDESCRIPTION.ZTEXTHTML " +
				" FROM ZDESCRIPTION " +
				" WHERE " + 
				" ifnull(ZPOI.zidlocal,'')!='' and ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL " +
				" AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 " +
				" )" +
				" ) AS ZDESCRIPTION_POILOCAL_ZTEXTHTML" +
				" , (select ZREVIEW.Z_PK FROM ZREVIEW WHERE  ZREVIEW.ZPOI=ZPOI.ZIDMTRIP AND ZREVIEW.zname!='me' LIMIT 1 ) AS ZA_HAS_REVIEW" +
				" , (SELECT count(Z_PK ) FROM zpicture WHERE  (ZPOI.zidmtrip>0 AND ZPOI=ZPOI.zidmtrip) " +
				" OR (ZPOI.zidshare>0 AND zpoiidshare=ZPOI.zidshare) " +
				" OR (ifnull(ZPOI.zidlocal,'')!='' AND zpoiidlocal=ZPOI.zidlocal) " +
				" ) as ZA_HAS_MORE_THAN_ONE_PIC " +
				// select random poi picture
				", (select ZPICTURE.ZIMAGEFILENAME FROM ZPOI POI_I"+
				" LEFT JOIN zpicture" +
				" ON zpicture.ZPOI=POI_I.ZIDMTRIP WHERE " +
				" POI_I.zcity=city.zidmtrip " +
				" AND ifnull( zpicture.ZIMAGEFILENAME , '') != ''"+
				" AND POI_I.ZIDMTRIP !=ZPOI.ZIDMTRIP"+
				" LIMIT 5,1) AS ZA_ZPICTURE_RANDOM" +

				" , (select" +
				" zperiodtype.zidmtrip" +
				" FROM ZPERIODTYPESUBJECT" +
				" LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype" +
				" WHERE  zsubject.zidmtrip=ZPERIODTYPESUBJECT.zsubject LIMIT 1) AS ZA_HAS_VALID_PERIOD," +
				" (select ZVISIT.ZCREATORID" +
				" FROM ZVISIT" +
				" LEFT JOIN ztrip ON ztrip.z_pk=ZVISIT.ztrip " +
				" WHERE " +
				" ZVISIT.zdaynumber=ztrip.ZCURRENTDAYNUMBER " +
				" AND ZVISIT.zperiodType=ztrip.ZCURRENTPERIOD " +
				" AND ZTRIP.zisactive=1" +
				" AND ZTRIP.ZISTEMPLATE!=1" +
				" AND " +
				" case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ELSE " +
				" case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare " +
				" ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal " +
				" END " +
				" END " +
				" order by ztrip.zismain DESC " +
				" LIMIT 1" +
				" ) AS  ZVISIT_ZCREATORID," +
				" (select ZVISIT.Z_PK" +
				" FROM ZVISIT" +
				" LEFT JOIN ztrip ON ztrip.z_pk=ZVISIT.ztrip " +
				" WHERE " +
				" ZVISIT.zdaynumber=ztrip.ZCURRENTDAYNUMBER " +
				" AND ZVISIT.zperiodType=ztrip.ZCURRENTPERIOD " +
				" AND ZTRIP.zisactive=1" +
				" AND ZTRIP.ZISTEMPLATE!=1" +
				" AND " +
				" case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ELSE " +
				" case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare " +
				" ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal " +
				" END " +
				" END " +
				" order by ztrip.zismain DESC " +
				" LIMIT 1 ) AS ZA_ZUSEDINTRIP" +
				" ,(select ZPOIVISIT.z_pk" +
				" FROM ZPOIVISIT" +
				" LEFT JOIN ztrip ON ztrip.z_pk=ZPOIVISIT.ztrip " +
				" WHERE " +
				" ztrip.ZISACTIVE=1" +
				" AND ZPOIVISIT.ZPOI=ZPOI.z_pk " +
				" AND ZPOIVISIT.zvisited=1" +
				" order by ztrip.zismain DESC " +
				" LIMIT 1 ) AS ZPOIVISIT_ZVISITED " +
				",(select ZSOURCE.zurl" +
				" FROM zsource" +
				" LEFT JOIN ZSOURCECONFITEM ON zsource.ZSOURCETYPE=ZSOURCECONFITEM.ZSOURCETYPE" +
				" LEFT JOIN ZSOURCETYPE ON ZSOURCECONFITEM.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP" +
				" WHERE " +
				" ZSOURCECONFITEM.zsourceconf=zguide.zsourceconf AND ZSOURCECONFITEM.zvisible=1 AND ZSOURCETYPE.zname='yelp'" +
				" AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip)" +
				" LIMIT 1 )" +
				" AS ZA_HAS_YELP" +
				" , (select POI_I.z_pk" +
				" FROM Zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
				" LEFT JOIN Zpoi POI_I ON POI_I.zsubject=Zsubject.zidmtrip" +
				" WHERE " +
				" zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
				" AND Zsubject.zisactive=1" +
				" AND Zsubject.ztype != 'advertising'" +
				" AND Zsubject.ztype != 'free_text'" +
				" AND POI_I.z_pk!=ZPOI.z_pk" +
				" AND POI_I.Zsubject=Zsubject.zidmtrip" +
				" AND POI_I.ZISACTIVE=1" +
				" AND POI_I.zcity=city.zidmtrip " +
				" AND (POI_I.ZHIDDEN=0 OR POI_I.zhidden is null)" +
				" AND (POI_I.ZLATITUDE BETWEEN ZPOI.zlatitude-" + metersNbr +" AND ZPOI.zlatitude+" + metersNbr +
				" AND POI_I.zlongitude BETWEEN ZPOI.zlongitude-" + metersNbr +" AND ZPOI.zlongitude+" + metersNbr +") " +
				" LIMIT 1 ) AS ZA_HAS_NEAR_BY" +
				" , (select POI_I.z_pk" +
				" FROM zsubject " +
				" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
				" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
				" left join zpoi POI_I on POI_I.zcity=city.zidmtrip " +
				" LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=POI_I.zidmtrip" +
					 SqlFragments.tagFilter("POI_I.zidmtrip")+
					 SqlFragments.tagFilterShare("POI_I.zidmtrip")+
				" WHERE " +
				" zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
				" AND zsubject.ztype='tour'" +
				" AND zsubject.zisactive=1" +
				" AND POI_I.zsubject=zsubject.zidmtrip" +
				" AND POI_I.zcity=city.zidmtrip " +
				" AND ZPOIRELATION.ztopoi =ZPOI.ZIDMTRIP" +
				" AND (modeltagpoimtrip.ztag=" + 202 + " OR modeltagpoishare.ztag=202)" +
				" LIMIT 1) AS ZA_HAS_TOUR_PASS" +

				" ,( SELECT ZBOOKINGINFO.zidmtrip FROM ZBOOKINGINFO" +
				" WHERE  ZBOOKINGINFO.ZPOI=ZPOI.zidmtrip" +
				" AND" +
				" (ifnull( ZBOOKINGINFO.ZPHONE , '') != '' " +
				" OR ifnull(ZBOOKINGINFO.ZWEBSITE , '') != '' " +
				" OR ifnull(ZBOOKINGINFO.ZEMAIL , '') != '' ) LIMIT 1 )" +
				" AS ZA_HAS_BOOKING_INFO "+

				","+LocalizedColumn.localize("CITYAREATRANSLATION.ZNAME", "CITYAREA.zname")+
				" AS ZCITYAREA_ZNAME "+

				",ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL "+
				",ZPOI.ZUSERID AS ZA_ZUSERID "+	

				",city.zname AS ZCITY_ZNAME "+
				",city.zidmtrip AS ZCITY_zidmtrip"+
				" ,zguide.zname AS analytics_zguide_zname " +
				",zsubject.zname as analytics_zsubject_zname "+
				", zcategory.zname as analytics_zcategory_zname "+

				",  -1  as ZACCOMMODATION_ZIDMTRIP "+
				",ZPOI.zreviewable AS  ZA_REVIEWABLE"+

					" FROM ZPOI " +
					" left join zguide on zguide.zisselected=1 " +
					" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "+
					" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "+
					" or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and " +
					" LANGUAGEDEFAULT.ZIDMTRIP = ( " +
					" select ZLANGUAGECONFITEM.ZLANGUAGE " +
					" from ZLANGUAGECONFITEM " +
					" where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
					" and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF " +
					" from zguide " +
					" where " +
					" zguide.zguidetype = 'app' " +
					" limit 1  ) "+
					" limit 1 ) "+
					" left join ZLANGUAGE LANGUAGE on " +
					"case when  " +
					"( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE " +
					" ul.ZUSERLANGUAGE = 1 " +
					" AND ul. zcode == ( " +
					" SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
					" LEFT JOIN ZLANGUAGE ON " +
					"ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
					" WHERE " +
					"ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and " +
					"ul.zcode=zlanguage.zcode " +
					") LIMIT 1 " +
					" ) ==1 "+
					" then LANGUAGE.ZUSERLANGUAGE =1 "+
					" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
					SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") +
					SqlFragments.cityJoin("ZPOI.zcity") +
					
			        SqlFragments.poiIdFilter("ZPOI.ZIDMTRIP") +
					
					SqlFragments.categoryJoin("ZPOI.ZCATEGORY")+
					" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
					
	                SqlFragments.subjectConfJoin("zsubject.zidmtrip") +
					
					" AND ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF " +
					" LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY "+
					" left join zpicture PICTUREMTRIP on PICTUREMTRIP.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI." +
					" zidmtrip=PICTUREMTRIP.zpoi "+
					" left join zpicture PICTURELOCAL on PICTURELOCAL.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI." +
					"ZIDLOCAL=PICTURELOCAL.ZPOIIDLOCAL " +
					" left join zpicture PICTURESHARE on PICTURESHARE.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI." +
					"ZIDSHARE=PICTURESHARE.ZPOIIDSHARE " +
					
					" LEFT JOIN zpicture DEFAULT_PICTUREMTRIP ON ( PICTUREMTRIP.z_pk is null or PICTUREMTRIP.z_pk <1) " +
					" and (DEFAULT_PICTUREMTRIP.ZLANGUAGE is null or DEFAULT_PICTUREMTRIP.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE) and ZPOI." +
					"zidmtrip = DEFAULT_PICTUREMTRIP.zpoi "+
					" LEFT JOIN zpicture DEFAULT_PICTURELOCAL ON ( PICTURELOCAL.z_pk is null or PICTURELOCAL.z_pk <1) " +
					" and DEFAULT_PICTURELOCAL.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE " +
					" and ZPOI.ZIDLOCAL = DEFAULT_PICTURELOCAL.ZPOIIDLOCAL "+
					" LEFT JOIN zpicture DEFAULT_PICTURESHARE ON ( PICTURESHARE.z_pk is null or PICTURESHARE .z_pk <1) " +
					" and DEFAULT_PICTURESHARE.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE " +
					" and ZPOI.ZIDSHARE = DEFAULT_PICTURESHARE.ZPOIIDSHARE "+
					" LEFT JOIN zpicture DEFAULTNOLANGUAGEPICTUREMTRIP ON ( DEFAULT_PICTURESHARE.z_pk is null or " +
					"DEFAULT_PICTURESHARE.z_pk <1)  and ZPOI.zpicture = DEFAULTNOLANGUAGEPICTUREMTRIP.zidmtrip "+
					" left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI " +
					" and zdescription_POI.zlanguage=LANGUAGE.ZCODE "+

					" left join ZDESCRIPTION ZDESCRIPTION_POISHARE on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=zpoi.zidshare " +
					" and zdescription_POISHARE.zlanguage=LANGUAGE.ZCODE "+
					" left join ZDESCRIPTION ZDESCRIPTION_POILOCAL on " +
					"ZDESCRIPTION_POILOCAL.ZPOIIDLOCAL=zpoi.zidlocal " +
					" and ZDESCRIPTION_POILOCAL.zlanguage=LANGUAGE.ZCODE "+
					
					" LEFT JOIN zhoteldescription ON zhoteldescription.ZPOI=ZPOI.ZIDMTRIP" +
					" AND zhoteldescription.zlanguage=LANGUAGE.ZCODE " +
					" LEFT JOIN ztrip ON ztrip.zismain=1 " +
					" WHERE " +
					" ZPOI.z_pk=" + poiId;
				Integer.valueOf(poiId);
			// poiId and tripPeriod are ints spliced into the SQL text; no bind arguments are
			// passed.
			cursor = database.rawQuery(request, null);

		Integer.valueOf(poiId);
			// A null cursor or an empty result ends here with null.
			if(cursor==null || !cursor.moveToFirst())
				return null;
			int _id = Database.getIntValue(cursor, "_id");
			Poi detailledPoi = new Poi(_id);
			detailledPoi.priceRange = Database.getIntValue(cursor, "ZA_ZPRICERANGE");
			detailledPoi.mtripId = Database.getIntValue(cursor, "ZA_ZIDMTRIP");
			// getDouble via getColumnIndex relies on both coordinate columns being present, which
			// the select list ensures.
			double latitud = cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
			double longitud = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));
			detailledPoi.setLatitude(latitud);
			detailledPoi.setLongitude(longitud);
		Integer.valueOf(poiId);
			detailledPoi.street = Database.getStringValue(cursor, "ZA_ZSTREET");
			detailledPoi.userId = Database.getIntValue(cursor, "ZA_ZUSERID");
			detailledPoi.localId = Database.getStringValue(cursor, "ZA_ZIDLOCAL");
			detailledPoi.houseNumber = Database.getStringValue(cursor, "ZA_ZHOUSE_NUMBER");
			// Line breaks are stripped from the phone number.
			detailledPoi.phone = DbColumns.getStringColumn(cursor, "ZA_ZPHONE").replace("\n", "");
			detailledPoi.rating = DbColumns.getFloatColumn(cursor, "ZA_ZRATING");
			detailledPoi.name = Database.getStringValue(cursor, "ZA_ZNAME");
			
			// description2 holds the translated name. It falls back to the plain name only when
			// the translation is null, so an empty translation is kept.
			detailledPoi.description2 = Database.getStringValue(cursor, "ZA_ZNAME_TRADUCTION");
			if(detailledPoi.description2 ==null)
				detailledPoi.description2 = detailledPoi.name;
			detailledPoi.picture = Database.getStringValue(cursor, "ZA_ZPICTURE");
			// note holds the image file name of a picture belonging to a different POI in the same
			// city. It is the sixth such row (LIMIT 5,1) with no ordering, or null when there are
			// fewer than six.
			detailledPoi.note = Database.getStringValue(cursor, "ZA_ZPICTURE_RANDOM");
			detailledPoi.pictureId = Database.getIntValue(cursor, "ZA_ZPICTURE_IDMTRIP");
			// Reviews named 'me' do not count.
			detailledPoi.hasReview = Database.getIntValue(cursor, "ZA_HAS_REVIEW")>0;
			// yelpUrl is the URL of a visible yelp source for this POI; hasYelp is true only when
			// that URL is non-empty.
			detailledPoi.yelpUrl = Database.getStringValue(cursor, "ZA_HAS_YELP");
			detailledPoi.hasYelp = !StringUtils.isEmpty(detailledPoi.yelpUrl);
			detailledPoi.favorite2 = Database.getIntValue(cursor, 
					"ZA_ZFAVORITE") == 1;
			detailledPoi.categoryId = Database.getIntValue(cursor,
					"ZA_ZCATEGORY_ZIDMTRIP");
			detailledPoi.subjectId = Database.getIntValue(cursor, 
					"ZSUBJECT_ZIDMTRIP");
			detailledPoi.mainColor = AppUtils.parseColorOrDefault(Database.getStringValue(cursor, 
					"ZA_MAINCOLOR"),0);
			detailledPoi.symbol = Database.getStringValue(cursor, 
					"ZSYMBOL");
			detailledPoi.showRating = Database.getIntValue(cursor, "ZSHOW_RATING") ==1;
			detailledPoi.type = Database.getStringValue(cursor, 
					"ZTYPE");
			detailledPoi.municipality = cursor.getString(cursor.getColumnIndex
		            ("ZA_ZMUNICIPALITY"));
            String categoryNameTranslate = Database.getStringValue(cursor, 
    				"ZCATEGORYTRANSLATION_zname");
            
            if(!StringUtils.isEmpty(categoryNameTranslate))
            	detailledPoi.categoryName = categoryNameTranslate;
            else
            	detailledPoi.categoryName = Database.getStringValue(cursor, 
    					"ZCATEGORY_ZNAME");
			detailledPoi.email = Database.getStringValue(cursor, 
					"ZA_ZEMAIL");
			detailledPoi.duration =DbColumns.getLongColumn(cursor, "ZA_ZDURATION");
			detailledPoi.address2 = DbColumns.getStringColumn(cursor, "ZA_ZADDRESS_PATERN");
			// True when the subject is linked to a period type with a positive id.
			detailledPoi.hasValidPeriod = Database.getIntValue(cursor, "ZA_HAS_VALID_PERIOD")>0;
			
			
			
			detailledPoi.homepage = Database.getStringValue(cursor, 
					"ZA_ZHOMEPAGE");
			detailledPoi.numberOfVotes =  Database.getIntValue(cursor, 
					"ZA_ZNUMBEROFVOTES");
			detailledPoi.numberOfRooms =  Database.getIntValue(cursor, 
					"ZA_ZNUMBEROFROOMS");
			detailledPoi.bookingId = Database.getIntValue(cursor, 
					"ZA_ZBOOKINGID");
            detailledPoi.shareId = Database.getIntValue(cursor, 
                    "ZA_ZIDSHARE");
			// True when a visit for this POI exists on the current day and period of an active,
			// non-template trip.
			detailledPoi.usedInTrip = Database.getIntValue(cursor, "ZA_ZUSEDINTRIP")>0;
			// isHidden is true when this POI is marked visited in an active trip, with the main
			// trip preferred.
			detailledPoi.isHidden = Database.getIntValue(cursor, "ZPOIVISIT_ZVISITED") > 0;
			
			// Set when another active, non-hidden POI lies inside the radius box. It must be in
			// the same city and belong to an active subject in the guide's subject configuration,
			// other than advertising or free_text.
			detailledPoi.hasNearby = Database.getIntValue(cursor, "ZA_HAS_NEAR_BY") > 0;
			// Set when a tour-subject POI in the same city is related to this POI and carries tag
			// 202.
			detailledPoi.hasTourPass = Database.getIntValue(cursor, "ZA_HAS_TOUR_PASS") > 0;
			// Requires a booking info row with a non-empty phone, website or email.
			detailledPoi.hasBookingInfo = Database.getIntValue(cursor, "ZA_HAS_BOOKING_INFO") > 0;
			// audioPath holds the localized city area name and audioGuideUrl the city name;
			// neither holds a path or a URL.
			detailledPoi.audioPath = Database.getStringValue(cursor, "ZCITYAREA_ZNAME");
			detailledPoi.audioGuideUrl = Database.getStringValue(cursor, "ZCITY_ZNAME");
			detailledPoi.cityId2 = Database.getIntValue(cursor, "ZCITY_zidmtrip");
			detailledPoi.featureText="";
			
			// The count covers pictures linked by any of the three ids, so > 1 means at least two
			// pictures; a single picture leaves this false.
			detailledPoi.hasMultiplePictures = Database.getIntValue(cursor, "ZA_HAS_MORE_THAN_ONE_PIC") > 1;
			
			String trasportMetro = Database.getStringValue(cursor, 
					"TRANSPORT_METRO");
			// featureText is the localized line label followed by the metro description. Without
			// that description it is the nearby-name list. When both are missing it stays empty.
			if(!StringUtils.isEmpty(trasportMetro) ){
				detailledPoi.featureText=detailledPoi.featureText+database.context.getString(R.string.Line_s__tow_points_);
				detailledPoi.featureText=detailledPoi.featureText+trasportMetro;
			}
			else {
				
				
				String trasportInfo = Database.getStringValue(cursor, 
						"ZA_TRANSPORT_INFO");
				if(!StringUtils.isEmpty(trasportInfo) )
					detailledPoi.featureText=trasportInfo;
			}
			detailledPoi.loadDescription(cursor);
			detailledPoi.bookingUrl = Database.getStringValue(cursor, "visit_booking_url");
			detailledPoi.creatorId = Database.getIntValue(cursor,
					"ZVISIT_ZCREATORID");
			detailledPoi.analyticsGuideName = Database.getStringValue(cursor,"analytics_zguide_zname");
			detailledPoi.analyticsSubjectName = Database.getStringValue(cursor,"analytics_zsubject_zname");
			detailledPoi.analyticsCategoryName = Database.getStringValue(cursor,"analytics_zcategory_zname");
			// The query selects a constant -1 for this column.
			detailledPoi.accommodationId = Database.getIntValue(cursor,
					"ZACCOMMODATION_ZIDMTRIP");
			// isFavorite mirrors the reviewable column; the favorite column goes to favorite2
			// above.
			detailledPoi.isFavorite = Database.getIntValue(cursor, "ZA_REVIEWABLE") == 1;
			return detailledPoi;
		} catch (Throwable a_Throwable) {
			AppUtils.logError(a_Throwable,false);			
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return null;
	}
	
}
