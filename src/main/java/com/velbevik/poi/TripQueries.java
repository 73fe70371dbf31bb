/*
 * Reads and writes the ZDESTINATIONS rows of the main voyage (the ZVOYAGE row with zismain=1) in
 * the app's SQLite store. Read methods build long SQL strings and either hand back an open Cursor
 * or copy the first row into a value; write methods turn a voyage JSON into destination, day,
 * accommodation, flight, translation and tag rows. saveDestination and saveFlight reuse the
 * caller's ContentValues, and the day helpers map dates onto the tripDays array. Failures are
 * logged through AppUtils.logError and become null, -1, an empty list or the default day instead
 * of exceptions. Values read back are passed through StringUtils.toLocalTime(..., true), and
 * values written use toLocalTime(..., false).
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.guides.R;

import com.velbevik.api.GuideCatalog;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.SyncProgressCallback;
import com.velbevik.model.DayPeriod;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.deeplink.Attachment;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.document2.DocumentPickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Holds no fields, so every method is static and stateless and gets its store through the Database
 * argument. Queries that return a Cursor give it to the caller, who must close it. Methods that
 * return plain values close their own cursor in a finally block.
 */
public final class TripQueries {
	/**
	 * Loads the main voyage's destinations without a transport type, with guide, voyage and translation details.
	 */
	public static Cursor loadDestinations(Database db) {
		// Any exception while building or running the statement is logged and the method returns
		// null, so callers must check for null before reading.
		try {
			// The LANGUAGE join picks the row flagged ZUSERLANGUAGE=1 when that code is also in
			// the app guide's language configuration. Otherwise it falls back to LANGUAGEDEFAULT,
			// the configuration's default item. Each name column then prefers a translation in
			// that language and coalesces to ZGUIDENAME. ZDS_ZNAME uses the POI translation when
			// zpoi_id>0, the user-POI translation when zuser_poi>0, and the destination
			// translation otherwise. The WHERE clause filters on the alias ZDS_TRANSPORT_TYPE,
			// which SQLite allows, and it keeps null rows. A main voyage with no visible
			// destination therefore still yields one row with null destination columns.
			String sql = "  select " + LocalizedColumn.joinColumns(new String[] {
					"ZDESTINATIONS.z_pk as _id",
					"coalesce(DESTINATIONTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME) as ZDS_GUIDENAME",
					"ZDESTINATIONS.zstartdate    as zdestinations_zstartdate",
					"ZDESTINATIONS.zenddate    as ZDESTINATIONS_zenddate",
					"ZDESTINATIONS.zidmtrip as ZDS_ZIDM",
					"ZDESTINATIONS.zguidesku as ZGUIDE_SKU",
					"zvoyage.zidmtrip as ZVOYAGE_ZIDMTRIP",
					"ZDESTINATIONS.ZARRIVAL_CITY as ZDES_ARRIVAL_CITY",
					"ZDESTINATIONS.ZDEPARTURE_CITY as ZDES_DEPARTURE_CITY",
					"ZDESTINATIONS.ZTRANSPORT_TYPE as ZDS_TRANSPORT_TYPE",
					"ZDESTINATIONS.ZACTIVITYID as ZDS_ZACTIVITYID",
					" case when zdestinations.zpoi_id>0  then coalesce(DESTINATIONPOITRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  else  case when zdestinations.zuser_poi>0 then coalesce(DESTINATIONPOIUSERTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  else  coalesce(DESTINATIONTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  end  end as ZDS_ZNAME",
					"ZDESTINATIONS.ZNAME as ZDS_ZNAME2",
					"ZDESTINATIONS.ZDEPARTURE_HAS_TIME as ZDES_DEPARTURE_HAS_TIME",
					"ZAIRLINECOMPANY.ZURL as ZAIRLINECOMPANY_ZURL",
					"ZDESTINATIONS.zstartdate_tzr as ZDEST_zstartdate_tzr",
					"ZVOYAGE.ZDESCRIPTION as ZVOYAGE_ZDESCRIPTION",
					"ZDESTINATIONS.ZPOI_ID as ZPOI_ID",
					"ZDESTINATIONS.ZUSER_POI as ZUSER_POI",
					"ZDESTINATIONS.ZVISITS as ZDEST_ZVISITS",
					"ZDESTINATIONS.ZIDLOCAL as ZDEST_ZIDLOCAL",
					"ZDESTINATIONS.zhasacco as ZHAS_BOOK_ACCO",
					"ZDESTINATIONS.zhaschecking as ZHAS_CHEKING",
					"ZDESTINATIONS.zhasbookairport as ZHAS_BOOKING_AIRPORT",
					"ZDESTINATIONS.ZPICTUREURI as ZDS_ZPICTUREURI",
					"ZDESTINATIONS.ZTO_LAYOVER_REMAINING_TIME as ZTO_LAYOVER_REMAINING_TIME",
					"ZDESTINATIONS.Z_IS_AIRPORT_TRANSFER_HIDDEN as Z_IS_AIRPORT_TRANSFER_HIDDEN",
					"ZDESTINATIONS.Z_IS_CHECKING_HIDDEN as Z_IS_CHECKING_HIDDEN",
					"ZDESTINATIONS.zidmtrip as ZIDSHARE",
					"ZVOYAGE.zjson as ZZVOYAGEJSON",
					"ZVOYAGE.ZSTARTDATE as ZVOYAGE_ZSTARTDATE",
					"ZVOYAGE.ZENDDATE as ZVOYAGE_ZENDDATE",
					"ZVOYAGE.ZNAME as ZVOYAGE_ZNAME",
					"ZVOYAGE.ZROLE as ZVOYAGE_ZROLE",
					" CASE WHEN ZDESTINATIONS.ZCRUISEID > 0  AND ifnull(ZDESTINATIONS.Ztransport_type, '') != 'cruise_type'  THEN  ZDESTINATIONS.ZDAY  else ZDESTINATIONS.ZDAY  end  as ZDS_ZDAY",
					"ZDESTINATIONS.ZDAYDESTINATION as ZDS_ZDAYDESTINATION",
					VoyageQueries.getAncillaryJoinsA(),
					"ZDESTINATIONS.ZMAINTRIP as ZDS_ZMAINTRIP",
					" (ZDESTINATIONS.zlatitude || ';'  || ZDESTINATIONS.zlongitude) as ZDESTINATION_GEOPOINT",
					"(select CASE when  ifnull(POITRANSLATION.zname,'')!=''  THEN POITRANSLATION.zname  else zpoi.zname  end  ||'---###---'||ifnull(zpicture.ZIMAGEFILENAME,'')  ||'---###---'|| ifnull(zpicture.zidmtrip,'-1')  || '---###---' || ifnull(zpicture.zuri, '') from ZPOI  LEFT JOIN zpicture ON ZPOI.zidshare=zpicture.zpoiidshare  LEFT JOIN ZTRANSLATION POITRANSLATION ON POITRANSLATION.ZMODELTYPE='poi'  AND POITRANSLATION.zlanguage=LANGUAGE.ZCODE  AND POITRANSLATION.zmodelidshare=ZPOI.zidshare  where  ZPOI.zidshare>0 AND ZPOI.zidshare=ZVISIT.zpoiidshare  limit 1) as ZFIRSTVISITINFO",
					"ZDESTINATIONS.ZIDMTRIPACCOMMODATION as ZDESTINATIONS_ZIDMTRIPACCOMMODATION",
					"  ZVOYAGE.zgroupid  as ZVOYAGE_ZGROUPID ",
					" CASE WHEN ZDESTINATIONS.ZCRUISEID > 0 AND ifnull(ZDESTINATIONS.Ztransport_type, '') =='cruise_type' THEN (  SELECT  max(DEST.zlatitude) || ',' || max(DEST.zlongitude) || '|' || min(DEST.zlatitude) || ',' || min(DEST.zlongitude)  from zdestinations DEST  WHERE  DEST.zvoyageid = zvoyage.zidmtrip  AND DEST.zshowindestination=1  AND (  DEST.ZCRUISEID =ZDESTINATIONS.ZCRUISEID  AND ifnull(DEST.Ztransport_type, '') !='cruise_type' )  AND (  DEST.zlatitude between -90 and 90 ) AND ( DEST.zlongitude between -180 and 180 )  )  ELSE    CASE WHEN ifnull(zvoyage.ztraveltype, '') =='organized_trip'  or ifnull(zvoyage.ztraveltype, '') =='organized_trip_2' THEN (  SELECT   max(DEST.zlatitude) || ',' || max(DEST.zlongitude) || '|' || min(DEST.zlatitude) || ',' || min(DEST.zlongitude)  from zdestinations DEST  WHERE  DEST.zvoyageid = zvoyage.zidmtrip  AND DEST.zshowindestination=1  AND (  DEST.zlatitude between -90 and 90 ) AND ( DEST.zlongitude between -180 and 180)  ) else null END  END  as ZDS_ZTRIPGEOPOINT",
					"zdestinations.ZCRUISEID as ZDS_CRUISEID",
					"zdestinations.ZENDTIME as ZDS_ENDTIME",
					"zdestinations.ZSTARTTIME as ZDS_STARTTIME",
					"zdestinations.ZSKPKG as ZDS_ZSKPKG",
					" ZVOYAGE.ZUSERSHIPSTOPEXPIRATION as ZVOYAGE_ZEXPIRATION",
					" ZVOYAGE.ZUSERSHIPSTOPLAT as ZVOYAGE_ZSHIPLAT",
					" ZVOYAGE.ZUSERSHIPSTOPLON as ZVOYAGE_ZSHIPLON",
					" case when ZDESTINATIONS .ZCRUISEID>0 and ifnull(ZDESTINATIONS .Ztransport_type,'')!='cruise_type' then (select  DEST.zstartdate  from ZDESTINATIONS DEST where DEST.zvoyageid=zdestinations.zvoyageid and DEST .ZCRUISEID=ZDESTINATIONS .ZCRUISEID and DEST .Ztransport_type=='cruise_type'  limit 1 )  else -1 end as ZDS_CRUISE_START_DATE",
					" ( (( zvoyage.zenddate -zvoyage.zstartdate )/(60*60*24*1000) )+1) as max_day",
					" ( select group_concat(DEST_CONT_zguidesku  || '---###---' || DEST_CONT_zguidename  || '---###---' || DEST_CONT_zguideid  || '---###---' || ifnull(DEST_CONT_ZDEPARTURE_IATA,-1)  || '---###---' || ifnull(DEST_CONT_ZDOWNLOADSTATUS,10) ,'_#_')  from (  select DEST_CONT.zidmtrip as DEST_CONT_zguideid  , DEST_CONT.zguidesku as DEST_CONT_zguidesku  , DEST_CONT.zguidename as DEST_CONT_zguidename  , DEST_CONT.ZDEPARTURE_IATA as DEST_CONT_ZDEPARTURE_IATA , DEST_CONT.ZDOWNLOADSTATUS as DEST_CONT_ZDOWNLOADSTATUS  from ZDESTINATIONS DEST_CONT  where DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND (ZDESTINATIONS.zstartdate is null  and DEST_CONT.zstartdate is null  or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate   and (   ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip'  OR    ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip_2'  )   or ((ZVOYAGE.ZTRAVELTYPE = 'null' or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='')  and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) )  order by DEST_CONT.zstartdate asc , DEST_CONT.zenddate asc  )  ) as ZDS_GUIDE_LIST",
					" ( select group_concat(DEST_CONT_zguidesku  || '---###---' || DEST_CONT_zguidename  || '---###---' || ifnull(DEST_CONT_zguideid,-1)  || '---###---' || ifnull(DEST_CONT_ZDEPARTURE_IATA,-1)  || '---###---' || ifnull(DEST_CONT_ZDOWNLOADSTATUS,10) ,'_#_')  from (  select DEST_CONT.zidmtrip as DEST_CONT_zguideid , DEST_CONT.zguidesku as DEST_CONT_zguidesku  , case when DEST_CONT.ZGUIDEID>0 then DEST_CONT.zguidename else DEST_CONT.zname end as DEST_CONT_zguidename  , DEST_CONT.ZDEPARTURE_IATA as DEST_CONT_ZDEPARTURE_IATA  , DEST_CONT.ZDOWNLOADSTATUS as DEST_CONT_ZDOWNLOADSTATUS  from ZDESTINATIONS DEST_CONT  where DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND (  ZDESTINATIONS.zstartdate is null  and DEST_CONT.zstartdate is null  or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate  or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate   and (   ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip'  OR    ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip_2'  )   or ((ZVOYAGE.ZTRAVELTYPE = 'null'  or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='')  and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) )  order by DEST_CONT.zstartdate asc , DEST_CONT.zenddate asc  )  ) as ZDS_GUIDE_MAP_LIST",
					" (select group_concat(DEST_CONT_zguidesku ,'_#_')  from  (select distinct  DEST_CONT.zguidesku as DEST_CONT_zguidesku  from ZDESTINATIONS DEST_CONT  where  DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND ( ZDESTINATIONS.zstartdate is null and DEST_CONT.zstartdate is null or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate  or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate   and (   ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip'  OR    ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip_2'  )   or ((ZVOYAGE.ZTRAVELTYPE = 'null' or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='') and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) ) ))  as ZDS_GUIDE_SKU_LIST",
					"zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE",
					"ZDESTINATIONS.ZIDENTIFIER as ZDESTINATIONS_ZIDENTIFIER",
					"ZDESTINATIONS.ZDOWNLOADSTATUS as ZDS_ZDOWNLOADSTATUS",
					"(  select max(zenddate) from ZDESTINATIONS DEST  where  ZDESTINATIONS.zidmtrip=dest.zidmtrip  and ((DEST.ZPOI_ID <1 or DEST.ZPOI_ID is null)  and (DEST.ZUSER_POI is null or DEST.ZUSER_POI <1)) )  AS REAL_END_DATE",
					" zvoyage.ZSHOULDUPDATE as ZVOYAGE_ZSHOULDUPDATE" })
					+ " from ZVOYAGE  LEFT JOIN ZDESTINATIONS ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip  AND ZDESTINATIONS.ZSHOWINDESTINATION=1  LEFT JOIN ztrip ON ztrip.zidshare=zdestinations.ZMAINTRIP  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  AND zvisit.zdaynumber=ZDESTINATIONS.ZDAY  and ZDESTINATIONS.ZDAYINTRIP=1  AND zvisit.zperiodtype="
					+ DayPeriod.DAY.value
					+ " LEFT JOIN zguide ON zguide.zguidetype='app'  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZTRANSLATION DESTINATIONTRANSLATION ON DESTINATIONTRANSLATION.ZMODELTYPE='Destination'  AND DESTINATIONTRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONTRANSLATION.zmodelid=ZDESTINATIONS.zidmtrip  LEFT JOIN ZTRANSLATION DESTINATIONPOITRANSLATION ON DESTINATIONPOITRANSLATION.ZMODELTYPE='poi'  AND DESTINATIONPOITRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONPOITRANSLATION.zmodelid=ZDESTINATIONS.zpoi_id  LEFT JOIN ZTRANSLATION DESTINATIONPOIUSERTRANSLATION ON DESTINATIONPOIUSERTRANSLATION.ZMODELTYPE='poi'  AND DESTINATIONPOIUSERTRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONPOIUSERTRANSLATION.zmodelidshare=ZDESTINATIONS.zuser_poi LEFT JOIN ZAIRLINECOMPANY ON ZAIRLINECOMPANY.ZDESTINATIONS=ZDESTINATIONS.z_PK  AND ZAIRLINECOMPANY.zlanguage=LANGUAGE.ZCODE  where  zvoyage.zidmtrip>0  AND zvoyage.zismain=1   AND ifnull(ZDS_TRANSPORT_TYPE, '') == ''   ORDER BY  _id  asc ";
			// The guide list columns pack each entry as sku, name, id, departure IATA (-1 when
			// null) and download status (10 when null), joined by '---###---', with entries joined
			// by '_#_'. max_day is (end - start) / 86400000 + 1 in integer arithmetic, so a voyage
			// spanning 172800000 ms gives 3. ZDS_ZTRIPGEOPOINT is "maxLat,maxLon|minLat,minLon"
			// over visible legs whose coordinates are in range. For a cruise row it covers the
			// legs of that cruise; for organized trips it covers the whole voyage; otherwise it is
			// null.
			return db.rawQuery(sql, null);
		} catch (Exception ex) {
			// Logged with false as the second argument, like every error path in this class, and
			// then the method falls through to return null.
			AppUtils.logError(ex, false);
		}
		return null;
	}

	/**
	 * Builds the main destination list for the main voyage, with more columns than
	 * loadDestinations: visit presence, ancillary offers, booking, group info, guide, virtual-card
	 * and tracked-flight flags. The inner query produces one row per visible destination and the
	 * outer query collapses and orders them. Transport rows are kept here, not filtered out. The
	 * caller owns the returned cursor, and the method returns null on any Throwable.
	 */
	public static Cursor loadGroupedDestinations(Database db) {
		// Catches Throwable rather than Exception, so errors raised while building the long
		// string, such as from the helper calls, also end in null instead of propagating.
		try {
			// The user id is concatenated into the ZVOYAGE_ZGROUPINFO_DATA subquery. A group info
			// row matches either the voyage's group id or this user, and "order by zuser desc"
			// prefers the row with the larger zuser value.
			int userId = AppPreferences.getInstance(db.context).loadUserInfo(db.context).userId;
			// The grouping works as follows. For default_new voyages, rows group by destination
			// remote id (ZDS_ZIDM). Otherwise, main-trip day rows with no transport and no
			// activity collapse by ZDS_ZDAYDESTINATION, and every other row stays alone through
			// its _id. The inner ORDER BY z_pk desc runs before grouping, and non-aggregated
			// columns of a group come from one row that SQLite picks. ZHASVISIT counts a visit
			// only when one of its three POI links resolves. For period type 7 the visit must also
			// have a positive order or a description with non-empty HTML.
			String sql = " select * from (  select "
					+ LocalizedColumn.joinColumns(new String[] {
							"ZDESTINATIONS.z_pk as _id",
							"coalesce(DESTINATIONTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME) as ZDS_GUIDENAME",
							"ZDESTINATIONS.zstartdate    as zdestinations_zstartdate",
							"ZDESTINATIONS.zenddate    as ZDESTINATIONS_zenddate",
							"ZDESTINATIONS.zidmtrip as ZDS_ZIDM",
							"ZDESTINATIONS.zguidesku as ZGUIDE_SKU",
							"zvoyage.zidmtrip as ZVOYAGE_ZIDMTRIP",
							"ZDESTINATIONS.ZARRIVAL_CITY as ZDES_ARRIVAL_CITY",
							"ZDESTINATIONS.ZDEPARTURE_CITY as ZDES_DEPARTURE_CITY",
							"ZDESTINATIONS.ZTRANSPORT_TYPE as ZDS_TRANSPORT_TYPE",
							"ZDESTINATIONS.ZACTIVITYID as ZDS_ZACTIVITYID",
							" case when zdestinations.zpoi_id>0  then coalesce(DESTINATIONPOITRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  else  case when zdestinations.zuser_poi>0 then coalesce(DESTINATIONPOIUSERTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  else  coalesce(DESTINATIONTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  end  end as ZDS_ZNAME",
							"ZDESTINATIONS.ZNAME as ZDS_ZNAME2",
							"ZDESTINATIONS.ZDEPARTURE_HAS_TIME as ZDES_DEPARTURE_HAS_TIME",
							"ZAIRLINECOMPANY.ZURL as ZAIRLINECOMPANY_ZURL",
							"ZDESTINATIONS.zstartdate_tzr as ZDEST_zstartdate_tzr",
							"ZVOYAGE.ZDESCRIPTION as ZVOYAGE_ZDESCRIPTION",
							"ZDESTINATIONS.ZPOI_ID as ZPOI_ID",
							"ZDESTINATIONS.ZUSER_POI as ZUSER_POI",
							"ZDESTINATIONS.ZVISITS as ZDEST_ZVISITS",
							"ZDESTINATIONS.ZIDLOCAL as ZDEST_ZIDLOCAL",
							"ZDESTINATIONS.zhasacco as ZHAS_BOOK_ACCO",
							"ZDESTINATIONS.zhaschecking as ZHAS_CHEKING",
							"ZDESTINATIONS.zhasbookairport as ZHAS_BOOKING_AIRPORT",
							"ZDESTINATIONS.ZPICTUREURI as ZDS_ZPICTUREURI",
							"ZDESTINATIONS.ZTO_LAYOVER_REMAINING_TIME as ZTO_LAYOVER_REMAINING_TIME",
							"ZDESTINATIONS.Z_IS_AIRPORT_TRANSFER_HIDDEN as Z_IS_AIRPORT_TRANSFER_HIDDEN",
							"ZDESTINATIONS.Z_IS_CHECKING_HIDDEN as Z_IS_CHECKING_HIDDEN",
							"ZDESTINATIONS.zidmtrip as ZIDSHARE",
							"ZVOYAGE.zjson as ZZVOYAGEJSON",
							"ZVOYAGE.ZSTARTDATE as ZVOYAGE_ZSTARTDATE",
							"ZVOYAGE.ZENDDATE as ZVOYAGE_ZENDDATE",
							"ZVOYAGE.ZNAME as ZVOYAGE_ZNAME",
							"ZVOYAGE.ZROLE as ZVOYAGE_ZROLE",
							" CASE WHEN ZDESTINATIONS.ZCRUISEID > 0  AND ifnull(ZDESTINATIONS.Ztransport_type, '') != 'cruise_type'  THEN  ZDESTINATIONS.ZDAY  else ZDESTINATIONS.ZDAY  end  as ZDS_ZDAY",
							"ZDESTINATIONS.ZDAYDESTINATION as ZDS_ZDAYDESTINATION",
							VoyageQueries.getAncillaryJoinsA(),
							VoyageQueries.getAncillaryJoinsB(),
							"ZDESTINATIONS.ZMAINTRIP as ZDS_ZMAINTRIP",
							" (ZDESTINATIONS.zlatitude || ';'  || ZDESTINATIONS.zlongitude) as ZDESTINATION_GEOPOINT",
							" ( SELECT VISIT.Z_pk  FROM ZVISIT VISIT LEFT JOIN zpoi poiidshare ON poiidshare.zidshare = VISIT.zpoiidshare  LEFT JOIN zpoi poiidmtrip ON poiidmtrip.zidmtrip = VISIT.ZPOI  LEFT JOIN zpoi poilocal ON poilocal.zidshare = VISIT.ZPOIIDLOCAL  left join zsubject poisharesubject on poisharesubject.zidmtrip=poiidshare.zsubject  left join zsubject poiidmdtripsubject on poiidmdtripsubject.zidmtrip=poiidmtrip.zsubject  left join zsubject poilocalsubject on poilocalsubject.zidmtrip=poilocal.zsubject  WHERE  ztrip.z_pk = VISIT.ztrip AND  CASE WHEN ZDESTINATIONS.ZCRUISEID > 0 AND ifnull(ZDESTINATIONS.Ztransport_type, '') != 'cruise_type'  THEN   VISIT.zdaynumber =   ZDESTINATIONS.ZDAY  else   VISIT.zdaynumber = ZDESTINATIONS.ZDAY  and ZDESTINATIONS.ZDAYINTRIP=1  end    AND ( poiidshare.z_pk > 0 or poiidmtrip.z_pk > 0 or poilocal.z_pk > 0) "
									+ " AND (  VISIT.zperiodtype != 7  OR (VISIT.zperiodtype = 7 AND ( VISIT.zorderinperiod > 0  OR ( select description.z_pk from zdescription description where "
									+ " (  VISIT.zpoiidshare>0  and description.zpoiidshare=VISIT.zpoiidshare  OR  VISIT.ZPOI>0  AND description.ZPOI=VISIT.ZPOI  )  AND ifnull(description.ztexthtml,'')!='' "
									+ " limit 1 )>0  )  ) )  LIMIT 1  ) AS ZHASVISIT",
							"(select CASE when  ifnull(POITRANSLATION.zname,'')!=''  THEN POITRANSLATION.zname  else zpoi.zname  end  ||'---###---'||ifnull(zpicture.ZIMAGEFILENAME,'')  ||'---###---'|| ifnull(zpicture.zidmtrip,'-1')  || '---###---' || ifnull(zpicture.zuri, '') from ZPOI  LEFT JOIN zpicture ON ZPOI.zidshare=zpicture.zpoiidshare  LEFT JOIN ZTRANSLATION POITRANSLATION ON POITRANSLATION.ZMODELTYPE='poi'  AND POITRANSLATION.zlanguage=LANGUAGE.ZCODE  AND POITRANSLATION.zmodelidshare=ZPOI.zidshare  where  ZPOI.zidshare>0 AND ZPOI.zidshare=ZVISIT.zpoiidshare  limit 1) as ZFIRSTVISITINFO",
							" case when ifnull(ZDESTINATIONS.Ztransport_type, '') == 'Plane'  and ZDESTINATIONS.ZDEPARTURE_HAS_TIME==1  and ZDESTINATIONS.Z_IS_AIRPORT_TRANSFER_HIDDEN!=1 and ZDESTINATIONS.zhasbookairport==1  then   "
									+ AncillaryQueries.groupAncillarySelect("airport_transfer")
									+ "  else (  case when ZDESTINATIONS.zhasacco==1  and zvoyage.ztraveltype!='organized_trip'  and zvoyage.ztraveltype !='organized_trip_2' then  "
									+ AncillaryQueries.groupAncillarySelect("accommodation")
									+ "   else (  case  when  ifnull(ZDESTINATIONS.Ztransport_type, '') == 'cruise_type'  then     "
									+ AncillaryQueries.groupAncillarySelect("cruise_tours_activities")
									+ "   end  ) end  ) end as ZANCIDA",
							AncillaryQueries.groupAncillarySelect("satisfaction_survey") + "  as ZANCIDASATIS",
							" ( select  coalesce(ZTRANSPORTOPTION.ZKING,'')  ||'---###---' || coalesce(ZTRANSPORTOPTION.ZTOTALDURATION,'-1') ||'---###---' || coalesce(ZTRANSPORTOPTION.zsymbol,'')  ||'---###---' || coalesce(ZTRANSPORTOPTION.ZPRICE,'-1')  ||'---###---' || coalesce(ZTRANSPORTOPTION.ZPRICELOW,'-1')  ||'---###---' || coalesce(ZTRANSPORTOPTION.ZPRICEHIGH,'-1')  from ZTRANSPORTOPTION  where  ZDESTINATIONS.ZISACCOMMODATION=1 and ZDESTINATIONS.ZIDMTRIPACCOMMODATION>0  and ZTRANSPORTOPTION.ZACCOMMODATIONID=ZDESTINATIONS.ZIDMTRIPACCOMMODATION  and (  select zancillary.zidmtrip  from ZGROUPANCILLARY  left join zancillary on zancillary.z_pk=ZGROUPANCILLARY.zancillarypk  where  ZGROUPANCILLARY.ZGROUPID=zvoyage.ZGROUPID  and zancillary.ztype='directions_to_accommodation' limit 1 ) >0  order by  case when ZTRANSPORTOPTION.ZKING='taxi' then 1 else 0 end desc , case when ZTRANSPORTOPTION.ZTITLE='Drive' then 1 else 0 end desc , ZTRANSPORTOPTION.zposition asc  limit 1 )   as ZANCIDIRECTOACC",
							"ZDESTINATIONS.ZIDMTRIPACCOMMODATION as ZDESTINATIONS_ZIDMTRIPACCOMMODATION",
							VoyageQueries.getBookingSql(),
							AncillaryQueries.hasCreateTravelColumn("create_new_voyage"),
							"  ZVOYAGE.zgroupid  as ZVOYAGE_ZGROUPID ",
							" CASE WHEN ZDESTINATIONS.ZCRUISEID > 0 AND ifnull(ZDESTINATIONS.Ztransport_type, '') =='cruise_type' THEN (  SELECT  max(DEST.zlatitude) || ',' || max(DEST.zlongitude) || '|' || min(DEST.zlatitude) || ',' || min(DEST.zlongitude)  from zdestinations DEST  WHERE  DEST.zvoyageid = zvoyage.zidmtrip  AND DEST.zshowindestination=1  AND (  DEST.ZCRUISEID =ZDESTINATIONS.ZCRUISEID  AND ifnull(DEST.Ztransport_type, '') !='cruise_type' )  AND (  DEST.zlatitude between -90 and 90 ) AND ( DEST.zlongitude between -180 and 180 )  )  ELSE    CASE WHEN ifnull(zvoyage.ztraveltype, '') =='organized_trip'  or ifnull(zvoyage.ztraveltype, '') =='organized_trip_2' THEN (  SELECT   max(DEST.zlatitude) || ',' || max(DEST.zlongitude) || '|' || min(DEST.zlatitude) || ',' || min(DEST.zlongitude)  from zdestinations DEST  WHERE  DEST.zvoyageid = zvoyage.zidmtrip  AND DEST.zshowindestination=1  AND (  DEST.zlatitude between -90 and 90 ) AND ( DEST.zlongitude between -180 and 180)  ) else null END  END  as ZDS_ZTRIPGEOPOINT",
							"zdestinations.ZCRUISEID as ZDS_CRUISEID",
							"zdestinations.ZENDTIME as ZDS_ENDTIME",
							"zdestinations.ZSTARTTIME as ZDS_STARTTIME",
							"zdestinations.ZSKPKG as ZDS_ZSKPKG",
							" (select DEST.z_pk from zdestinations DEST  where  DEST.zvoyageid=zvoyage.zidmtrip  and (DEST .ZCRUISEID>0 or ifnull(DEST .Ztransport_type,'')=='cruise_type' ) limit 1 )>0  as ZVOYAGE_HAS_CRUISE",
							" ZVOYAGE.ZUSERSHIPSTOPEXPIRATION as ZVOYAGE_ZEXPIRATION",
							" ZVOYAGE.ZUSERSHIPSTOPLAT as ZVOYAGE_ZSHIPLAT",
							" ZVOYAGE.ZUSERSHIPSTOPLON as ZVOYAGE_ZSHIPLON",
							" case when ZDESTINATIONS .ZCRUISEID>0 and ifnull(ZDESTINATIONS .Ztransport_type,'')!='cruise_type' then (select  DEST.zstartdate  from ZDESTINATIONS DEST where DEST.zvoyageid=zdestinations.zvoyageid and DEST .ZCRUISEID=ZDESTINATIONS .ZCRUISEID and DEST .Ztransport_type=='cruise_type'  limit 1 )  else -1 end as ZDS_CRUISE_START_DATE",
							" ( (( zvoyage.zenddate -zvoyage.zstartdate )/(60*60*24*1000) )+1) as max_day",
							" ( select group_concat(DEST_CONT_zguidesku  || '---###---' || DEST_CONT_zguidename  || '---###---' || DEST_CONT_zguideid  || '---###---' || ifnull(DEST_CONT_ZDEPARTURE_IATA,-1)  || '---###---' || ifnull(DEST_CONT_ZDOWNLOADSTATUS,10) ,'_#_')  from (  select DEST_CONT.zidmtrip as DEST_CONT_zguideid  , DEST_CONT.zguidesku as DEST_CONT_zguidesku  , DEST_CONT.zguidename as DEST_CONT_zguidename  , DEST_CONT.ZDEPARTURE_IATA as DEST_CONT_ZDEPARTURE_IATA , DEST_CONT.ZDOWNLOADSTATUS as DEST_CONT_ZDOWNLOADSTATUS  from ZDESTINATIONS DEST_CONT  where DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND (ZDESTINATIONS.zstartdate is null  and DEST_CONT.zstartdate is null  or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate   and (   ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip'  OR    ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip_2'  )   or ((ZVOYAGE.ZTRAVELTYPE = 'null' or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='')  and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) )  order by DEST_CONT.zstartdate asc , DEST_CONT.zenddate asc  )  ) as ZDS_GUIDE_LIST",
							" ( select group_concat(DEST_CONT_zguidesku  || '---###---' || DEST_CONT_zguidename  || '---###---' || ifnull(DEST_CONT_zguideid,-1)  || '---###---' || ifnull(DEST_CONT_ZDEPARTURE_IATA,-1)  || '---###---' || ifnull(DEST_CONT_ZDOWNLOADSTATUS,10) ,'_#_')  from (  select DEST_CONT.zidmtrip as DEST_CONT_zguideid , DEST_CONT.zguidesku as DEST_CONT_zguidesku  , case when DEST_CONT.ZGUIDEID>0 then DEST_CONT.zguidename else DEST_CONT.zname end as DEST_CONT_zguidename  , DEST_CONT.ZDEPARTURE_IATA as DEST_CONT_ZDEPARTURE_IATA  , DEST_CONT.ZDOWNLOADSTATUS as DEST_CONT_ZDOWNLOADSTATUS  from ZDESTINATIONS DEST_CONT  where DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND (  ZDESTINATIONS.zstartdate is null  and DEST_CONT.zstartdate is null  or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate  or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate   and (   ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip'  OR    ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip_2'  )   or ((ZVOYAGE.ZTRAVELTYPE = 'null'  or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='')  and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) )  order by DEST_CONT.zstartdate asc , DEST_CONT.zenddate asc  )  ) as ZDS_GUIDE_MAP_LIST",
							" (select group_concat(DEST_CONT_zguidesku ,'_#_')  from  (select distinct  DEST_CONT.zguidesku as DEST_CONT_zguidesku  from ZDESTINATIONS DEST_CONT  where  DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND ( ZDESTINATIONS.zstartdate is null and DEST_CONT.zstartdate is null or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate  or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate   and (   ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip'  OR    ifnull(ZVOYAGE.ZTRAVELTYPE, '') == 'organized_trip_2'  )   or ((ZVOYAGE.ZTRAVELTYPE = 'null' or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='') and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) ) ))  as ZDS_GUIDE_SKU_LIST",
							"zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE",
							"ZDESTINATIONS.ZIDENTIFIER as ZDESTINATIONS_ZIDENTIFIER",
							"ZDESTINATIONS.ZDOWNLOADSTATUS as ZDS_ZDOWNLOADSTATUS",
							"(  select max(zenddate) from ZDESTINATIONS DEST  where  ZDESTINATIONS.zidmtrip=dest.zidmtrip  and ((DEST.ZPOI_ID <1 or DEST.ZPOI_ID is null)  and (DEST.ZUSER_POI is null or DEST.ZUSER_POI <1)) )  AS REAL_END_DATE",
							" zvoyage.ZSHOULDUPDATE as ZVOYAGE_ZSHOULDUPDATE",
							" (select DEST.z_pk from zdestinations DEST  where DEST.zvoyageid=zvoyage.zidmtrip  and ifnull(DEST.zguidesku,'')!=''  and DEST.zguidesku not like 'ghost_city' limit 1 )  as ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE",
							" (select zdestinations.zidmtrip as idmtrip       from zdestinations where ZHASVC=1  and ZISACCOMMODATION!=1 and zdestinations.zvoyageid=zvoyage.zidmtrip  union select ZACCOMMODATION.zidmtrip as idmtrip   from ZACCOMMODATION where ZHASVC=1  and ZACCOMMODATION.zvoyageid=zvoyage.zidmtrip limit 1 )  as ZVOYAGE_ZHAS_AT_LEASE_ONE_VC",
							" (select DEST.z_pk from zdestinations DEST  where DEST.zvoyageid=zvoyage.zidmtrip  and ifnull(DEST.zguidesku,'')!=''  limit 1 )  as ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE_2",
							" (select DEST.z_pk from zdestinations DEST  where DEST.zvoyageid=zvoyage.zidmtrip   and DEST.ztransport_type='Plane'  and ifnull(DEST.ZISLINKED,-1)=1 and DEST.ZENDDATE / 1000  >= abs(strftime('%s', datetime('now') ) )  limit 1 )  as ZHAS_AT_LEASE_ONE_FLIGHT",
							"  (  select  coalesce(ZGROUPINFO.ZNAME,'')   || '---###---'  || coalesce(ZGROUPINFO.ZGROUPID,'')  || '---###---'  || coalesce(ZGROUPINFO.zpictureurl,'')  || '---###---'  || coalesce( ZGROUPINFO.ZGROUPCONTACTS like '%email%'  or ZGROUPINFO.ZGROUPCONTACTS like '%website%'  or ZGROUPINFO.ZGROUPCONTACTS like '%phone%' ,'')     from zgroupinfo   where  (zgroupinfo.zgroupid>0  and zgroupinfo.zgroupid=zvoyage.ZGROUPID) or zgroupinfo.zuser="
									+ userId + " order by zgroupinfo.zuser desc limit 1  ) as  ZVOYAGE_ZGROUPINFO_DATA",
							AncillaryQueries.groupAncillarySelect("download_data") + " as download_data",
							AncillaryQueries.groupAncillarySelect("share_flight_status") + " as share_flight_status",
							AncillaryQueries.ancillaryExistsSubquery("itinerary_map") + " as itinerary_map" })
					+ " from ZVOYAGE  LEFT JOIN ZDESTINATIONS ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip  AND ZDESTINATIONS.ZSHOWINDESTINATION=1  LEFT JOIN ztrip ON ztrip.zidshare=zdestinations.ZMAINTRIP  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  AND zvisit.zdaynumber=ZDESTINATIONS.ZDAY  and ZDESTINATIONS.ZDAYINTRIP=1  AND zvisit.zperiodtype="
					+ DayPeriod.DAY.value
					+ " LEFT JOIN zguide ON zguide.zguidetype='app'  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZTRANSLATION DESTINATIONTRANSLATION ON DESTINATIONTRANSLATION.ZMODELTYPE='Destination'  AND DESTINATIONTRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONTRANSLATION.zmodelid=ZDESTINATIONS.zidmtrip  LEFT JOIN ZTRANSLATION DESTINATIONPOITRANSLATION ON DESTINATIONPOITRANSLATION.ZMODELTYPE='poi'  AND DESTINATIONPOITRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONPOITRANSLATION.zmodelid=ZDESTINATIONS.zpoi_id  LEFT JOIN ZTRANSLATION DESTINATIONPOIUSERTRANSLATION ON DESTINATIONPOIUSERTRANSLATION.ZMODELTYPE='poi'  AND DESTINATIONPOIUSERTRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONPOIUSERTRANSLATION.zmodelidshare=ZDESTINATIONS.zuser_poi LEFT JOIN ZAIRLINECOMPANY ON ZAIRLINECOMPANY.ZDESTINATIONS=ZDESTINATIONS.z_PK  AND ZAIRLINECOMPANY.zlanguage=LANGUAGE.ZCODE  where  zvoyage.zidmtrip>0  AND zvoyage.zismain=1  ORDER BY  ZDESTINATIONS.z_pk desc , ZVISIT.zorderinperiod desc )  group by  CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' THEN ZDS_ZIDM else CASE WHEN ZDS_ZDAYDESTINATION >0 AND ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'')==''  AND ifnull(   ZDS_ZACTIVITYID, -1) == -1   THEN ZDS_ZDAYDESTINATION else _id end end , CASE WHEN ZDS_ZDAYDESTINATION >0 AND ZDS_ZMAINTRIP>0  AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' THEN ZDS_TRANSPORT_TYPE else _id end  ORDER BY  CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' THEN _id  end asc , CASE  WHEN ZDS_ZMAINTRIP>0  AND ( ZDS_ZDAYDESTINATION ==1 or ZDS_ZDAYDESTINATION ==0 )  AND ( ifnull( ZDS_TRANSPORT_TYPE,'')!=''  or  ifnull(ZDS_ZACTIVITYID,-1)>0  and ZDS_ZDAYDESTINATION != 1  )  AND ifnull( ZDS_TRANSPORT_TYPE,'')!='cruise_type'  THEN 0  else 1  end asc , CASE  WHEN ZDS_ZMAINTRIP>0 AND ZDS_ZDAYDESTINATION ==max_day AND ( ifnull( ZDS_TRANSPORT_TYPE,'')!=''  or  ifnull(ZDS_ZACTIVITYID,-1)>0  )  AND ifnull( ZDS_TRANSPORT_TYPE,'')!='cruise_type'  THEN 0  else 1  end desc , CASE WHEN ZDS_ZMAINTRIP>0 THEN ZDS_ZDAYDESTINATION end  asc , CASE  WHEN ZDS_ZMAINTRIP>0   and ( ZVOYAGE_ZTRAVELTYPE=='organized_trip_2' or  ZVOYAGE_ZTRAVELTYPE=='organized_trip' ) AND ZDS_ZDAYDESTINATION !=max_day  AND ZDS_ZDAYDESTINATION !=1  AND ( ifnull( ZDS_TRANSPORT_TYPE,'')!=''  or  ifnull(ZDS_ZACTIVITYID,-1)>0  )  AND ifnull( ZDS_TRANSPORT_TYPE,'')!='cruise_type'  THEN zdestinations_zstartdate  else 0  end asc ,  CASE  WHEN ZDS_ZMAINTRIP>0 AND  ifnull(ZDS_ZACTIVITYID,-1)>0 THEN  _id end asc ,  CASE  WHEN ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'') =='' THEN  _id end desc  , CASE  WHEN ZDS_ZMAINTRIP<1 THEN  _id end asc ";
			// Outer ordering works in steps. default_new voyages sort purely by _id. Otherwise,
			// non-cruise transport or activity rows on day 0 or 1 come first, and last-day
			// (max_day) transport or activity rows are pushed after the rest through the
			// descending 0/1 key. Main-trip rows then follow by day, and organized-trip middle-day
			// transport sorts by start date. Activity rows follow by _id ascending and plain
			// main-trip rows by _id descending, with rows outside the main trip last.
			return db.rawQuery(sql, null);

		} catch (Throwable ex) {
			// Any failure, including one from AppPreferences or from the string builders, is
			// logged here, and the caller receives null instead of a cursor.
			AppUtils.logError(ex, false);
		}
		return null;
	}

	/**
	 * Returns the 1-based day of currentTime within the cruise, using the row's
	 * ZDS_CRUISE_START_DATE. That column comes from loadDestinations or loadGroupedDestinations
	 * and is -1 for rows that are not cruise legs. Both times go through TimeUtils.startOfDay
	 * before subtracting. Two days apart gives 2.0 and returns 3, and the start day itself returns
	 * 1. A fractional difference is rounded up, so 1.2 days returns 3.
	 */
	public static int computeDayIndex(Cursor cursor, long currentTime) {
		// The cursor must already sit on a row of one of the destination queries. getColumnIndex
		// returns -1 when the column is absent from the projection.
		long cruiseStart = cursor.getLong(cursor
				.getColumnIndex("ZDS_CRUISE_START_DATE"));
		// Stored dates are converted with toLocalTime(..., true) before day arithmetic, the same
		// conversion applied to stored dates elsewhere in this class.
		cruiseStart = StringUtils.toLocalTime(cruiseStart, true);
		// Dividing as doubles keeps fractions from days that are not exactly 24 hours long. For
		// example, a 23-hour difference between two midnights gives 0.958, ceil turns it into 1,
		// and the method returns 2.
		double diffDays = (TimeUtils.startOfDay(currentTime)
				- TimeUtils.startOfDay(cruiseStart)) / 1000.0 / 60.0 / 60.0 / 24.0;
		// The cast follows ceil, so the +1 makes the result 1-based; a difference of 0.0 returns
		// 1.
		return (int) (Math.ceil(diffDays)) + 1;
	}

	/**
	 * Returns the ZSTARTTIME text of the upcoming non-cruise destination whose start is closest to
	 * now and within the lookahead window. It returns null when no such row exists, when the text
	 * is empty, or on error.
	 */
	public static String getNearestStartTime(Database db) {
		// Starts as null so the finally block can pass it to closeCursor even when rawQuery
		// throws.
		Cursor cursor = null;
		try {
			// NOW_TIME is epoch seconds from strftime('%s'), and zstartdate holds milliseconds,
			// hence the integer division by 1000. The window runs from now to now plus
			// getLookaheadHours() hours. The GROUP BY key matches loadGroupedDestinations, so
			// collapsed day rows count once. Ordering by the absolute distance to now with limit 1
			// keeps only the nearest start.
			String sql = " select zdestinations.z_pk as _id  , zdestinations.ZSTARTTIME as ZDS_STARTTIME, ZDESTINATIONS.zstartdate as zdestinations_zstartdate  , abs(strftime('%s',datetime('now' ))) as NOW_TIME  , zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE , ZDESTINATIONS.zidmtrip as ZDS_ZIDM , ZDESTINATIONS.ZDAY as ZDS_ZDAY , ZDESTINATIONS.ZMAINTRIP as ZDS_ZMAINTRIP , ZDESTINATIONS.ZTRANSPORT_TYPE as ZDS_TRANSPORT_TYPE , ZDESTINATIONS.ZDAYDESTINATION as ZDS_ZDAYDESTINATION , ZDESTINATIONS.ZACTIVITYID as ZDS_ZACTIVITYID from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zismain=1  AND zdestinations.zstartdate/1000>=NOW_TIME  AND zdestinations.zstartdate/1000<=abs(strftime('%s',datetime('now' ,'+"
					+ getLookaheadHours()
					+ " hours')))  AND ifnull( ZDESTINATIONS.ZTRANSPORT_TYPE,'')!='cruise_type'  group by  CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' THEN ZDS_ZIDM else CASE WHEN ZDS_ZDAYDESTINATION >0 AND ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'')==''  AND ifnull(   ZDS_ZACTIVITYID, -1) == -1   THEN ZDS_ZDAYDESTINATION else _id end end , CASE WHEN ZDS_ZDAYDESTINATION >0 AND ZDS_ZMAINTRIP>0  AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' THEN ZDS_TRANSPORT_TYPE else _id end   order by  abs(NOW_TIME- strftime('%s', datetime(zdestinations.zstartdate/1000,'unixepoch') )) asc  limit 1 ";
			cursor = db.rawQuery(sql, null);
			// moveToFirst is false on an empty result, which falls through to the null return.
			if (cursor != null
					&& cursor.moveToFirst()) {
				String startTime = cursor
						.getString(cursor
								.getColumnIndex("ZDS_STARTTIME"));
				// An empty or null start-time string counts as no start time, so the caller sees
				// null rather than "".
				if (!StringUtils.isEmpty(startTime)) {
					return startTime;
				}
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			// Runs on every path, including the early return of startTime, so the cursor is closed
			// before the value reaches the caller.
			AppUtils.closeCursor(cursor);
		}
		return null;
	}

	/**
	 * The window length equals the hours elapsed today. abs removes any sign from the argument
	 * order of hoursBetween.
	 */
	private static long getLookaheadHours() {
		long hours = Math.abs(TimeUtils.hoursBetween(System.currentTimeMillis(), TimeUtils
				.startOfDay(System.currentTimeMillis())));
		// Just after midnight the elapsed hours are 0. Using 24 instead keeps the SQL window from
		// being empty, so at 00:20 the search covers the next 24 hours.
		return (hours < 1) ? 24 : hours;
	}

	/** Start date of the nearest upcoming destination, or {@link #getTodayMillis()} when there is none. */
	public static long getFirstStartDate(Database db) {
		Cursor cursor = null;
		try {
			// Same statement as getNearestStartTime, differing only in the column read afterwards;
			// a change to one query should be mirrored in the other.
			String sql = " select  zdestinations.z_pk as _id  , zdestinations.ZSTARTTIME as ZDS_STARTTIME, ZDESTINATIONS.zstartdate as zdestinations_zstartdate  , abs(strftime('%s',datetime('now' ))) as NOW_TIME  , zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE , ZDESTINATIONS.zidmtrip as ZDS_ZIDM , ZDESTINATIONS.ZDAY as ZDS_ZDAY , ZDESTINATIONS.ZMAINTRIP as ZDS_ZMAINTRIP , ZDESTINATIONS.ZTRANSPORT_TYPE as ZDS_TRANSPORT_TYPE , ZDESTINATIONS.ZDAYDESTINATION as ZDS_ZDAYDESTINATION , ZDESTINATIONS.ZACTIVITYID as ZDS_ZACTIVITYID from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zismain=1 and zdestinations.zstartdate/1000>=NOW_TIME and zdestinations.zstartdate/1000<=abs(strftime('%s',datetime('now' ,'+"
					+ getLookaheadHours()
					+ " hours'))) AND ifnull( ZDESTINATIONS.ZTRANSPORT_TYPE,'')!='cruise_type'  group by  CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' THEN ZDS_ZIDM else CASE WHEN ZDS_ZDAYDESTINATION >0 AND ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'')==''  AND ifnull(   ZDS_ZACTIVITYID, -1) == -1   THEN ZDS_ZDAYDESTINATION else _id end end , CASE WHEN ZDS_ZDAYDESTINATION >0 AND ZDS_ZMAINTRIP>0  AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' THEN ZDS_TRANSPORT_TYPE else _id end  order by  abs(NOW_TIME- strftime('%s', datetime(zdestinations.zstartdate/1000,'unixepoch') )) asc  limit 1 ";
			cursor = db.rawQuery(sql, null);
			if (cursor != null
					&& cursor.moveToFirst()) {
				// The start date is read raw, without the toLocalTime conversion that
				// computeDayIndex and loadItinerary apply.
				long startTime = cursor
						.getLong(cursor
								.getColumnIndex("zdestinations_zstartdate"));
				// Values below 1 are treated as a missing date and replaced with today's midnight,
				// the same fallback used when no row or an error occurs.
				if (startTime < 1) {
					return getTodayMillis();
				}
				return startTime;
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		// Reached when the query finds no row or throws, so callers always get a usable timestamp.
		return getTodayMillis();
	}

	/**
	 * Returns the millisecond value of today's start according to TimeUtils.startOfDay; the
	 * Calendar only carries that value through.
	 */
	private static long getTodayMillis() {
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(TimeUtils.startOfDay(today
				.getTimeInMillis()));
		return today.getTimeInMillis();
	}

	/**
	 * Returns an Attachment whose url holds the packed list of guides flagged zisselected=1, or
	 * null on error. The caller must split the url on '_#_' and '---###---'.
	 */
	public static Attachment loadSelectedGuide(Database db) {
		Cursor cursor = null;
		try {
			AppSettings.getInstance();
			// Uses the same entry layout as ZDS_GUIDE_LIST, with the departure IATA slot fixed to
			// '-1'. group_concat is an aggregate, so one row comes back even when no guide is
			// selected, and url is then null.
			String sql = " select group_concat( zguide. zsku  ||'---###---' || zguide.zname  ||'---###---' || zguide.zidmtrip  ||'---###---' || '-1'  ||'---###---' || zguide.ZDOWNLOADSTATUS ,'_#_') from zguide  where  zguide.zisselected=1 ";
			cursor = db.rawQuery(sql, null);
			if (cursor != null
					&& cursor.moveToFirst()) {
				// The attachment is marked cached and visible, and only url carries data from the
				// query.
				Attachment guide = new Attachment();
				guide.cached = true;
				guide.hidden = false;
				guide.url = cursor.getString(0);
				return guide;
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return null;
	}

	/**
	 * Returns an open cursor over the main voyage's transport legs, meaning destination rows whose
	 * transport type is set, with the localized airline URL. It returns null on failure.
	 */
	public static Cursor loadTransportDestinations(Database db) {
		try {
			// The voyage id column is added to the projection so callers can match legs to the
			// voyage without a second query.
			String avoyageIdCol = "zvoyage.zidmtrip";
			// Uses the same language resolution as loadDestinations. The airline join also
			// requires a non-empty zurl, so legs without a link keep a null URL instead of an
			// empty one.
			String joins = " LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip left join zguide on zguide.zguidetype='app'  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end LEFT JOIN ZTRANSLATION DESTINATIONTRANSLATION ON DESTINATIONTRANSLATION.ZMODELTYPE='Destination' AND DESTINATIONTRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONTRANSLATION.zmodelid=ZDESTINATIONS.zidmtrip  left join ZAIRLINECOMPANY on ZAIRLINECOMPANY.zdestinations=ZDESTINATIONS.z_pk AND ZAIRLINECOMPANY.zlanguage=LANGUAGE.ZCODE  AND ifnull(ZAIRLINECOMPANY.zurl,'')!='' ";
			// The columns are unaliased qualified names, so cursor column names come from SQLite's
			// default naming rather than from aliases.
			String[] columns = new String[] {"ZDESTINATIONS.ZARRIVAL_CITY",
					"ZDESTINATIONS.ZDEPARTURE_CITY",
					"ZDESTINATIONS.ZAIRLINE_COMPANY", "ZDESTINATIONS.zidmtrip",
					"ZDESTINATIONS.zstartdate",
					"ZDESTINATIONS.zenddate",
					"ZDESTINATIONS.z_pk",
					"ZDESTINATIONS.zstartdate_tzr", "ZAIRLINECOMPANY.zurl", avoyageIdCol,
					"ZDESTINATIONS.zvisits"};
			// Excludes null transport types and a value that is exactly one space; other strings,
			// including the empty string, still pass.
			String selection = "zvoyage.zidmtrip>0 AND zvoyage.zismain=1 AND ZDESTINATIONS.ZTRANSPORT_TYPE is not null AND ZDESTINATIONS.ZTRANSPORT_TYPE not like ' '";
			return db.queryJoined("ZDESTINATIONS", joins, columns, selection, null,
					"ZDESTINATIONS.z_pk asc");
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return null;
	}

	/**
	 * Returns an open cursor of visits in the main voyage's main trip that have both a start time
	 * and a reminder, joined to the destination rows sharing the visit's day number. It returns
	 * null on failure.
	 */
	public static Cursor loadVisitReminders(Database db) {
		try {
			// Several selected columns share a name (zidmtrip and z_pk appear twice), so readers
			// must take values by position in this select list, not by name.
			String sql = " select ztrip.zstartdate, zvisit.zdaynumber, zvisit.zstart_time, zpoi.zname, zvisit.z_pk, zvisit.ZREMINDER, zvoyage.zidmtrip , zvoyage.ztraveltype , zdestinations.zguidesku , zdestinations.z_pk , zdestinations.zidmtrip , zdestinations.zmaintrip from zvoyage  left join zguide on zguide.zguidetype='app'  left join ztrip on zvoyage.zmaintrip=ztrip.zidshare  left join zvisit on zvisit.ztrip=ztrip.z_pk  left join zpoi on zpoi.zidshare=zvisit.zpoiidshare  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP");

			// Appended after the POI translation join, so the destination join can use
			// zvisit.zdaynumber. A visit matches every destination row with the same zday and
			// appears once per match.
			sql = sql
					+ " left join zdestinations on zdestinations.zvoyageid=zvoyage .zidmtrip  and zvisit.zdaynumber=zdestinations.zday  where  zvoyage.zismain=1  and ifnull(zvisit.zstart_time,'')!=''  and ifnull(zvisit.ZREMINDER,'')!='' ";
			return db.rawQuery(sql, null);
		} catch (Throwable ex) {
			AppUtils.logError(ex, false);
			return null;
		}
	}

	/**
	 * Builds an in-memory Trip from the destination rows with this remote id. A Trip is always
	 * returned; when no row exists it carries only the given shareId and the Trip defaults.
	 */
	public static Trip loadItinerary(Database db, int zIdmTrip) {
		new Diagnostics();
		Trip trip = new Trip();
		// Set before the query so the returned Trip still carries the id when the lookup finds
		// nothing or fails.
		trip.shareId = zIdmTrip;
		Cursor cursor = null;
		try {
			// ZGUIDE_ZNAME is the localized name of the guide whose zsku holds the text 'null',
			// resolved with the same language joins as the list queries.
			String[] columns = new String[] {
					"ZDESTINATIONS.z_pk as Z_PK",
					"ZDESTINATIONS.ZGUIDENAME as ZNAME",
					"(ZDESTINATIONS.zstartdate) as ZSTARTDATE",
					"(ZDESTINATIONS.zenddate) as ZENDDATE",
					"ZDESTINATIONS.zidmtrip as ZIDSHARE",
					"ZDESTINATIONS.ZIDLOCAL as ZIDLOCAL",
					"ZNBDAYS",
					"ZNBHOURS",
					"ZNBMINUTES",
					" (SELECT " + LocalizedColumn.coalesce("GUIDETRANSLATION.zname", "zguide.zname")
							+ " FROM zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide'  and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE  and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID  WHERE zguide.zsku='null') as ZGUIDE_ZNAME ",
					"ZDESTINATIONS.ZCREATEDAT as ZCREATEDAT",
					"ZDESTINATIONS.ZUPDATEDAT as ZUPDATEDAT",
					"ZDESTINATIONS.zguideid as ZGUIDE" };
			// saveAccommodations writes accommodation rows with the same zidmtrip as their
			// destination. The CASE sorts non-accommodation rows first, so moveToFirst reads the
			// destination itself.
			cursor = db.query("ZDESTINATIONS", columns,
					"ZIDMTRIP=" + zIdmTrip, null, " case when ZISACCOMMODATION==1 then 0 else 1 end desc ");
			if (cursor != null
					&& cursor.moveToFirst()) {
				trip.setEndDate(cursor.getLong(cursor
						.getColumnIndex("ZENDDATE")));
				trip.setStartDate(cursor.getLong(cursor
						.getColumnIndex("ZSTARTDATE")));
				trip.name = cursor.getString(cursor
						.getColumnIndex("ZNAME"));
				// When the row has no guide name, the title is built from the My_Itinerary string
				// resource filled with the localized guide name.
				if (StringUtils.isEmpty(trip.name)
						&& !"ghost_city".equalsIgnoreCase(null)) {
					trip.name = db.context.getString(R.string.My_Itinerary___STRING, cursor.getString(cursor
							.getColumnIndex(("ZGUIDE_ZNAME"))));
				}
				trip.isActive = true;
				trip.localId = cursor.getString(cursor
						.getColumnIndex("ZIDLOCAL"));
				// These fields mark the Trip as not backed by a ztrip row. It starts on day 1,
				// period 1.
				trip.primaryKey = -1;
				trip.currentDay = 1;
				trip.currentPeriod = 1;
				// ZNBDAYS, ZNBHOURS and ZNBMINUTES are written by saveDestination from nb_days,
				// nb_hours and nb_minutes.
				trip.duration = StringUtils.toDuration(cursor
						.getInt(cursor.getColumnIndex("ZNBDAYS")), cursor
						.getInt(cursor.getColumnIndex("ZNBHOURS")), cursor
						.getInt(cursor.getColumnIndex("ZNBMINUTES")));
				trip.shareId = cursor.getInt(cursor
						.getColumnIndex("ZIDSHARE"));
				// Created and updated times receive the same read-side conversion as other stored
				// dates.
				trip.createdAt = StringUtils.toLocalTime(cursor.getLong(cursor
						.getColumnIndex("ZCREATEDAT")), true);
				trip.updatedAt = StringUtils.toLocalTime(cursor.getLong(cursor
						.getColumnIndex("ZUPDATEDAT")), true);
			}
		} catch (Throwable ex) {
			AppUtils.logError(ex, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return trip;
	}

	public static Cursor loadDistinctGuideSkus(Database db) {
		try {
			// Lists each distinct (destination id, guide sku, voyage id) of the main voyage whose
			// download status is not 10. Skus that are empty, null or '-1' are excluded. The
			// caller owns the cursor.
			String sql = "select distinct  ZDESTINATIONS.zidmtrip as ZDS_ZIDM,ZDESTINATIONS.zguidesku as ZGUIDE_SKU,zvoyage.zidmtrip as ZDESTINATIONS_ZVOYAGEID from ZDESTINATIONS LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip where  ZDESTINATIONS.ZDOWNLOADSTATUS!=10 AND zvoyage.zidmtrip>0 AND zvoyage.zismain=1 AND ZDESTINATIONS.zguidesku!=-1 and ifnull(ZDESTINATIONS.zguidesku,'')!='' ORDER BY  ZDESTINATIONS.z_pk asc";
			return db.rawQuery(sql, null);
		} catch (Throwable ex) {
			AppUtils.logError(ex, false);
		}
		return null;
	}

	public static Cursor loadUnusedGuideSkus(Database db) {
		try {
			// The cutoff is now minus 86400000 ms, one day. Another voyage keeps a sku in use when
			// it has no dates, or when it ended within the last day. A voyage that ended 30 hours
			// ago no longer protects its skus.
			String guidesQruery = " AND (  ifnull(ZVOYAGE.zenddate,-1) < 1  or  ifnull(ZVOYAGE.zstartdate,-1) < 1  or ZVOYAGE.zenddate >= "
					+ (StringUtils.currentTimestamp() - 86400000L) + ")";
			// Selects status-10 skus of the main voyage that no other voyage still uses. The
			// subquery drops null and empty skus, which NOT IN needs: a single null in the list
			// would make the test null and exclude every row.
			String sql = "select distinct  ZDESTINATIONS.zidmtrip as ZDS_ZIDM,ZDESTINATIONS.zguidesku as ZGUIDE_SKU,voyage.zidmtrip as ZDESTINATIONS_ZVOYAGEID from ZDESTINATIONS LEFT JOIN ZVOYAGE  voyage ON ZDESTINATIONS.zvoyageid=voyage.zidmtrip where  ZDESTINATIONS.ZDOWNLOADSTATUS==10 AND voyage.zidmtrip>0 AND voyage.zismain=1 AND ZDESTINATIONS.zguidesku!=-1 and ifnull(ZDESTINATIONS.zguidesku,'')!='' and zdestinations.zguidesku not in (  select distinct zdestinations.zguidesku   from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zidmtrip!= voyage.zidmtrip"
					+ guidesQruery + " AND ZDESTINATIONS.zguidesku!=-1 and ifnull(ZDESTINATIONS.zguidesku,'')!='' ) ";
			return db.rawQuery(sql, null);
		} catch (Throwable ex) {
			AppUtils.logError(ex, false);
		}
		return null;
	}

	/**
	 * Collects the map package names stored in ZSKPKG for one destination of the main voyage. It
	 * returns an empty list when none exist or on error.
	 */
	public static ArrayList<String> loadPackageNames(int zPkTrip, Database db) {
		ArrayList<String> packages = new ArrayList<String>();
		Cursor cursor = null;
		try {
			String sql = "select distinct  ZDESTINATIONS.ZSKPKG  from ZDESTINATIONS LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip where  ZDESTINATIONS.zidmtrip="
					+ zPkTrip + " AND zvoyage.zidmtrip>0 AND zvoyage.zismain=1 AND ifnull(ZDESTINATIONS.ZSKPKG,'')!='' ";
			cursor = db.rawQuery(sql, null);
			while (cursor != null
					&& cursor.moveToNext()) {
				String currentPackage = cursor
						.getString(0);
				// ZSKPKG is split on commas and DISTINCT applies to whole strings, so "a,b" and
				// "b,c" give [a, b, b, c].
				String[] skuSplit = currentPackage.split(",");
				packages.addAll(Arrays.asList(skuSplit));
			}
		} catch (Throwable ex) {
			AppUtils.logError(ex, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return packages;
	}

	/**
	 * The three loadVisits methods return the stored zvisits text, which holds guide_description
	 * for destinations and the leg JSON for flights, only when it is longer than two characters.
	 */
	public static String loadVisitsById(Database db, int zIdmTrip) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT ZDESTINATIONS.zvisits FROM zvoyage  left join ZDESTINATIONS on zvoyage.zidmtrip=zdestinations.zvoyageid  WHERE zvoyage.zismain=1  and ZDESTINATIONS.zidmtrip="
					+ zIdmTrip, null);
			if (cursor != null
					&& cursor.moveToFirst()) {
				String value = cursor.getString(0);
				// A null column and a value of two characters or fewer, such as "{}" or "[]", both
				// end in null.
				if (value == null) {
					return null;
				}
				if (value.length() > 2) {
					return value;
				}
			}
		} catch (Throwable ex) {
			AppUtils.logError(ex, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return null;
	}

	/**
	 * Unlike loadVisitsById, it does not require the voyage to be the main one; any voyage id can
	 * be passed.
	 */
	public static String loadVisitsByIdAndVoyage(Database db, int zIdmTrip, int voyageIdmTrip) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT ZDESTINATIONS.zvisits FROM ZDESTINATIONS WHERE ZDESTINATIONS.zidmtrip=" + zIdmTrip
					+ " AND ZDESTINATIONS.ZVOYAGEID=" + voyageIdmTrip, null);
			if (cursor != null
					&& cursor.moveToFirst()) {
				String value = cursor.getString(0);
				if (value == null) {
					return null;
				}
				if (value.length() > 2) {
					return value;
				}
			}
		} catch (Throwable ex) {
			AppUtils.logError(ex, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return null;
	}

	public static String loadVisitsByLocalId(Database db, String localId) {
		Cursor cursor = null;
		try {
			// The local id is bound as a parameter instead of concatenated, because it is a String
			// rather than an int.
			cursor = db.rawQuery("SELECT ZDESTINATIONS.zvisits FROM zvoyage  left join ZDESTINATIONS on zvoyage.zidmtrip=zdestinations.zvoyageid  WHERE zvoyage.zismain=1 and ZDESTINATIONS.ZIDLOCAL=?",
					new String[] {String.valueOf(localId)});
			if (cursor != null
					&& cursor.moveToFirst()) {
				String value = cursor.getString(0);
				if (value == null) {
					return null;
				}
				if (value.length() > 2) {
					return value;
				}
			}
		} catch (Throwable ex) {
			AppUtils.logError(ex, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return null;
	}

	/** Deletes all destination rows; when voyage rows remain, clears the group info and returns true. */
	public static boolean clearAndRebuild(Database db) {
		try {
			// A failed delete is only logged, and the group info cleanup below still runs when
			// voyage rows exist.
			db.delete("zdestinations", null);
		} catch (Throwable ex) {
			AppUtils.logError(ex, false);
		}
		// With no voyage rows left, the group info is kept and false tells the caller there is
		// nothing to rebuild.
		if (!VoyageQueries.hasVoyageRows(db)) {
			return false;
		}
		// Pictures are removed through GroupInfo before deleteAll removes the group rows.
		GroupInfo.deleteCachedPictures(db);
		GroupInfo.deleteAll(db);
		return true;
	}

	/**
	 * Adds day destination rows for the visit days that have no destination yet.
	 */
	public static void insertDayDestinations(Database db, int voyageId, Date[] tripDays,
			boolean expandDays, int mainTripId, String travelType) {
		// Day rows are only generated when the caller asks for expansion and supplies the day
		// array.
		if (!expandDays || tripDays == null) {
			return;
		}
		Cursor daysCursor = null;
		try {
			// Only the exact travel type default_new, compared ignoring case, changes which days
			// count as covered and whether new rows are shown.
			boolean isNewReferenceVoyage = "default_new"
					.equalsIgnoreCase(travelType);
			// Finds visit day numbers in trips linked to this voyage that have no destination row
			// yet. For voyages other than default_new, only rows without a transport type count as
			// covering a day. A day holding only a flight therefore still gets a day row.
			daysCursor = db.rawQuery(" select distinct zvisit.zdaynumber  from ztrip  left join  zvisit on zvisit.ztrip=ztrip.z_pk   left join zdestinations on ztrip.zidshare=zdestinations.zmaintrip  where zdestinations.zvoyageid="
					+ voyageId
					+ " and zvisit.zdaynumber not in ( select distinct zday from zvoyage  left join zdestinations on zvoyage.zidmtrip=zdestinations.zvoyageid  where zvoyage.zidmtrip="
					+ voyageId + (isNewReferenceVoyage ? "" : " and ifnull(ztransport_type,'')=='' ")
					+ "  )", null);
			// One ContentValues is reused and cleared for each day, so no column leaks from a
			// previous insert.
			ContentValues values = new ContentValues();
			while (daysCursor != null
					&& daysCursor.moveToNext()) {
				int dayNumber = daysCursor.getInt(0);
				// Only day numbers from 1 to tripDays.length map to an array slot. With five trip
				// days, day 0 and day 6 are skipped.
				if (dayNumber < 1
						|| dayNumber - 1 >= tripDays.length) {
					continue;
				}
				values.clear();
				values.put("zvoyageid", voyageId);
				values.put("ZDAY", dayNumber);
				values.put("ZDAYINTRIP", 1);
				// The day spans from its start to TimeUtils.endOfDay, both converted with
				// toLocalTime(..., false), the inverse of the read-side conversion.
				values.put("zstartdate", StringUtils.toLocalTime(tripDays[dayNumber - 1]
						.getTime(), false));
				values.put("zenddate", StringUtils.toLocalTime(TimeUtils.endOfDay(tripDays[dayNumber - 1])
						.getTime(), false));
				values.put("ZMAINTRIP", mainTripId);
				// Generated days of a default_new voyage are stored hidden (ZSHOWINDESTINATION 0),
				// so queries filtering on ZSHOWINDESTINATION=1 skip them.
				if (isNewReferenceVoyage) {
					values.put("ZSHOWINDESTINATION", 0);
				} else {
					values.put("ZSHOWINDESTINATION", 1);
				}
				// findDayIndex is 0-based, hence the +1. For a date taken from tripDays itself
				// this usually equals dayNumber, so day 3 gets ZDAYDESTINATION 3.
				values.put("ZDAYDESTINATION", findDayIndex(tripDays[dayNumber
						- 1], tripDays) + 1);
				db.insert("ZDESTINATIONS",
						values);
			}
		} catch (Exception ex) {
			AppUtils.logError(ex, false);
		} finally {
			AppUtils.closeCursor(daysCursor);
		}
	}

	/**
	 * Returns the 0-based index of the first day containing the date. A date outside every day
	 * also returns 0, so callers that add 1 file it under day 1.
	 */
	private static int findDayIndex(Date day, Date[] tripDays) {
		for (int i = 0; tripDays != null && i < tripDays.length; i++) {
			if (TimeUtils
					.isBetween(tripDays[i], TimeUtils.endOfDay(tripDays[i]), day)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Stores the destination of the voyage JSON, with its accommodations and suggested POIs.
	 */
	public static void saveDestination(Database db, int voyageId, StoragePaths paths,
			ContentValues v, SimpleDateFormat rawDateFormat, SimpleDateFormat utcDateFormat,
			SimpleDateFormat birthdayDateFormat, Date[] tripDays, Date[] rangeDays,
			boolean autoCreateDays, int mainTripId, org.json.JSONObject voyage, String travelType,
			SyncProgressCallback callback, SimpleDateFormat userFormat, boolean showAsDestination)
			throws ParseException, org.json.JSONException {
		// Only the exact types default_new and organized_trip, compared ignoring case, set these
		// flags; organized_trip_2 sets neither.
		boolean isNewReferenceVoyage = "default_new"
				.equalsIgnoreCase(travelType);
		boolean isOrganizedTrip = "organized_trip"
				.equalsIgnoreCase(travelType);
		// The voyage JSON must contain a destinations object, because the next line dereferences
		// it without a null check.
		org.json.JSONObject destination = voyage.optJSONObject("destinations");
		org.json.JSONArray accommodations = null;
		if (destination
				.has("accommodations")) {
			accommodations = destination
					.optJSONArray("accommodations");
		}
		int remoteId = destination.optInt("id");
		// start_date is parsed with birthdayDateFormat, cut to the start of the day and
		// re-formatted with userFormat. The resulting text is later parsed by utcDateFormat and
		// birthdayDateFormat, so userFormat's output must be readable by both.
		String startDateRaw = destination.optString("start_date");
		if (!StringUtils.isEmpty(startDateRaw)) {
			startDateRaw = userFormat
					.format(TimeUtils.startOfDay(birthdayDateFormat.parse(startDateRaw)));
		}
		if (!StringUtils.isEmpty(startDateRaw)) {
			v.put("zstartdate", utcDateFormat.parse(startDateRaw)
					.getTime());
		}
		// end_date is parsed with utcDateFormat as given, with no start-of-day truncation.
		String endDateRaw = destination.optString("end_date");
		boolean isPastEnd = false;
		if (!StringUtils.isEmpty(endDateRaw)) {
			long endMillis = utcDateFormat.parse(endDateRaw).getTime();
			v.put("zenddate", endMillis);
			// A destination whose end lies before now is marked past, which forces download status
			// 1 further down.
			isPastEnd = new Date(StringUtils.toLocalTime(endMillis, true))
					.before(new Date());
		}
		String createdAt = destination.optString("created_at");
		if (!StringUtils.isEmpty(createdAt)) {
			v.put("zcreatedat", utcDateFormat.parse(createdAt).getTime());
		}
		String updatedAt = destination.optString("updated_at");
		if (!StringUtils.isEmpty(updatedAt)) {
			v.put("ZUPDATEDAT", utcDateFormat.parse(updatedAt).getTime());
		}
		// With neither date present the destination gets its own Trip, created from the remote id,
		// and the row keeps that Trip's local id.
		if (StringUtils.isEmpty(startDateRaw)
				&& StringUtils.isEmpty(endDateRaw)) {
			Trip trip = Trip.createForShare(remoteId, db);
			v.put("ZTRIPLOCAL", trip.localId);
		}
		v.put("ZSTARTTIME", destination.optString("get_start_time"));
		v.put("ZENDTIME", destination.optString("get_end_time"));
		String title = destination.optString("name");
		v.put("ZCRUISEID",
				destination.optInt("from_cruise_id", 0));
		v.put("zname", title);
		v.put("zidmtrip", remoteId);
		v.put("zuserid", destination.optString("user_id"));
		v.put("zvoyageid", voyageId);
		v.put("zidentifier", destination.optString("identifier"));
		v.put("zisactive", destination.optInt("is_active"));
		v.put("zvisits", destination.optString("guide_description"));
		// -500 is outside every valid latitude and longitude, so it marks a missing value. The
		// coordinate is stored only when both parts are present.
		boolean hasCoordinate = false;
		if (destination
				.has("coordinate")) {
			org.json.JSONObject coordinate = destination
					.optJSONObject("coordinate");
			if (coordinate != null) {
				double lat = coordinate.optDouble("latitude", -500.0);
				double lng = coordinate.optDouble("longitude", -500.0);
				if (lat != -500.0 && lng != -500.0) {
					hasCoordinate = true;
					v.put("zlatitude", lat);
					v.put("zlongitude", lng);
				}
			}
		}
		// A named map package supplies the radius, and its box center replaces the coordinate only
		// when the JSON gave none. skobbler_packages must be an object here, because bounds is
		// dereferenced without a check.
		String packageName = destination
				.optString("skobbler_package_name");
		if (!StringUtils.isEmpty(packageName)) {
			org.json.JSONObject bounds = destination
					.optJSONObject("skobbler_packages");
			org.json.JSONObject boundingBox = bounds
					.optJSONObject(packageName);
			if (boundingBox != null && boundingBox.length() > 0) {
				BoundingBox box = new BoundingBox(boundingBox);
				v.put("ZRADIUS", box.radius());
				org.mapsforge.core.GeoPoint centerPoint = box.getCenter();
				if (!hasCoordinate) {
					v.put("zlatitude", centerPoint.getLatitude());
					v.put("zlongitude", centerPoint.getLongitude());
				}
			}
		}
		// A destination is a ghost city when guide_sku is empty or guide_id is absent. It is
		// stored under the sku "ghost_city" with no guide fields.
		String guideSku = destination.optString("guide_sku");
		boolean isGhostCity = StringUtils.isEmpty(guideSku)
				|| !destination.has("guide_id");
		if (isGhostCity) {
			Context appContext = db.context;
			v.put("zhasacco", 0);
			v.put("zhaschecking", 0);
			v.put("zhasbookairport", 0);
			v.put("zguidesku", "ghost_city");
			if (destination.has("guide_pictures")) {
				org.json.JSONArray guidePictures = destination
						.optJSONArray("guide_pictures");
				org.json.JSONObject firstPicture = null;
				if (guidePictures != null && guidePictures.length() > 0) {
					firstPicture = guidePictures
							.optJSONObject(0);
				}
				if (firstPicture != null && firstPicture.has("image_path")) {
					v.put("ZPICTUREURI", firstPicture.optString("image_path"));
				}
			}
			v.put("ZMAINTRIP", mainTripId);
			String prefPrefix = "st_dest_" + destination.optInt("id");
			org.json.JSONObject coords = destination
					.optJSONObject("coordinate");
			// Missing coordinates become -500 in the preferences. org.json's optDouble without a
			// fallback gives NaN when only one key is missing.
			float latitude = -500.0F;
			float longitude = -500.0F;
			if (coords != null) {
				latitude = (float) coords.optDouble("latitude");
				longitude = (float) coords.optDouble("longitude");
			}
			AppPreferences prefs = AppPreferences.getInstance(appContext);
			// The keys are "latitude_st_dest_" and "longitude_st_dest_" followed by the
			// destination id, so a destination with id 42 writes latitude_st_dest_42.
			prefs.writeFloat("latitude_"
					+ prefPrefix, latitude);
			prefs.writeFloat("longitude_" + prefPrefix, longitude);
		} else {
			Context appContext = db.context;
			// zhasacco is 1 only when an accommodations array is present and empty; a missing
			// array or one with entries gives 0.
			v.put("zhasacco", (accommodations != null
					&& accommodations.length() <= 0) ? 1 : 0);
			v.put("zhaschecking", 0);
			v.put("zhasbookairport", 0);
			v.put("zguideid", destination.optInt("guide_id"));
			v.put("zguidename", destination.optString("guide_name"));
			v.put("zguidesku", guideSku);
			v.put("zidlocal", destination.optString("id_local"));
			v.put("zistemplate", destination.optInt("is_template"));
			v.put("znbdays", destination.optInt("nb_days"));
			v.put("znbhours", destination.optInt("nb_hours"));
			v.put("znbminutes", destination.optInt("nb_minutes"));
			v.put("ZMAINTRIP", mainTripId);
			// ZPICTUREURI points at the graphics resource inside the guide's folder, built by
			// GuideCatalog from the sku.
			String graphicsDir = paths.guideFolder(guideSku);
			v.put("ZPICTUREURI", GuideCatalog
					.buildUrl(graphicsDir, "graphics", appContext));
		}
		// For a ghost city with packages, every package box is saved and merged into one union
		// box. The union is saved for the destination, its radius replaces the earlier one, and
		// the package names go to ZSKPKG for loadPackageNames.
		if (isGhostCity && destination.has("skobbler_packages")) {
			org.json.JSONObject packages = destination
					.optJSONObject("skobbler_packages");
			if (packages != null && packages.length() > 0) {
				ArrayList<String> packageNames = new ArrayList<>();
				try {
					Iterator<String> keys = packages.keys();
					// Starting values sit outside valid coordinate ranges, so the first package
					// box sets every bound.
					double minX = 10000.0;
					double maxX = -10000.0;
					double minY = 10000.0;
					double maxY = -1000.0;
					while (keys.hasNext()) {
						String pkgName = keys.next();
						org.json.JSONObject boxData = packages
								.optJSONObject(pkgName);
						if (boxData == null) {
							continue;
						}
						packageNames.add(pkgName);
						BoundingBox itemBox = new BoundingBox(boxData);
						minX = Math.min(minX, itemBox.minLat);
						maxX = Math.max(maxX, itemBox.maxLat);
						minY = Math.min(minY, itemBox.minLon);
						maxY = Math.max(maxY, itemBox.maxLon);
						BoundingBox.savePackage(itemBox, pkgName, remoteId, db);
					}
					BoundingBox union = new BoundingBox(minX, maxX, minY, maxY);
					BoundingBox.saveForDestination(union, remoteId, db);
					v.put("ZSKPKG", StringUtils.join(packageNames));
					v.put("ZRADIUS", union.radius());
				} catch (Exception e) {
					AppUtils.logError(e, false);
				}
			}
		}
		// The status is 1 when the caller shows the row as a destination or its end has passed,
		// and 2 otherwise. Ghost cities without a non-empty package object are forced to 10, the
		// status that loadDistinctGuideSkus excludes and loadUnusedGuideSkus selects.
		v.put("ZDOWNLOADSTATUS",
				showAsDestination || isPastEnd ? 1 : 2);
		if (isGhostCity) {
			if (destination.has("skobbler_packages")) {
				org.json.JSONObject skobblerPackages = destination
						.optJSONObject("skobbler_packages");
				if (skobblerPackages == null
						|| skobblerPackages
						.length() <= 0) {
					v.put("ZDOWNLOADSTATUS", 10);
				}
			} else {
				v.put("ZDOWNLOADSTATUS", 10);
			}
		}
		// With day expansion on and both dates present, one row is inserted per calendar day. Each
		// row reuses v, so all destination fields repeat and only the date and day columns change.
		if (autoCreateDays && !StringUtils.isEmpty(startDateRaw)
				&& !StringUtils.isEmpty(endDateRaw) && tripDays != null
				&& rangeDays != null) {
			// This end bound caps each day's end date in the loop below.
			long rangeEnd = birthdayDateFormat.parse(endDateRaw).getTime();
			// The loop count is daysBetween + 1; when daysBetween gives 2 for a stay from the 10th
			// to the 12th, the loop runs 3 times.
			double totalDays = (int) TimeUtils.daysBetween(utcDateFormat
							.parse(startDateRaw)
							.getTime(),
					utcDateFormat.parse(endDateRaw).getTime())
					+ 1;
			Calendar dayCursor = Calendar.getInstance();
			dayCursor.setTimeInMillis(birthdayDateFormat.parse(startDateRaw).getTime());
			TimeUtils.startOfDay(dayCursor);
			// tripDays must be non-empty here, because its first and last elements bound which
			// days get rows.
			long rangeStart = tripDays[0].getTime();
			long rangeStop = tripDays[tripDays.length - 1]
					.getTime();
			// The loop stops early when the sync callback reports it is no longer running, leaving
			// the days inserted so far.
			for (int i = 0; i < totalDays
					&& (callback == null || callback.isRunning()); i = i + 1) {
				// Days outside the trip span are skipped, but the cursor still advances so later
				// days stay aligned.
				if (dayCursor.getTime().getTime() < rangeStart
						|| dayCursor.getTime().getTime() > rangeStop) {
					dayCursor.add(Calendar.DAY_OF_MONTH, 1);
					continue;
				}
				v.put("zstartdate",
						StringUtils.toLocalTime(dayCursor.getTime().getTime(), false));
				// Organized trips cap the day's end at rangeEnd unless the cap falls at or before
				// the day's start. For example, an end date at midnight of the last day keeps the
				// full end of that day instead of a zero-length row.
				if (isOrganizedTrip) {
					Date potentialEnd = TimeUtils.endOfDay(dayCursor.getTime());
					Date cappedEnd = new Date(Math.min(potentialEnd.getTime(), rangeEnd));
					if (cappedEnd.after(dayCursor.getTime())) {
						v.put("zenddate",
								StringUtils.toLocalTime(cappedEnd.getTime(), false));
					} else {
						v.put("zenddate",
								StringUtils.toLocalTime(potentialEnd.getTime(), false));
					}
				} else {
					// Other voyages always take the smaller of the day's end and rangeEnd, so the
					// midnight example above gives an end equal to the day's start.
					v.put("zenddate",
							StringUtils.toLocalTime(Math.min(TimeUtils.endOfDay(dayCursor.getTime())
											.getTime(),
									rangeEnd), false));
				}
				// A day outside rangeDays gets ZDAYINTRIP 0 and ZDAY clamped: 1 before the first
				// range day or when rangeDays is empty, rangeDays.length otherwise.
				int dayInTrip = findDayNumber(dayCursor.getTime(), rangeDays);
				if (dayInTrip <= 0) {
					v.put("ZDAY",
							(rangeDays.length > 0 && dayCursor
									.getTime().getTime() <= rangeDays[0].getTime())
									|| rangeDays.length <= 0 ? 1 : rangeDays.length);
					v.put("ZDAYINTRIP", 0);
				} else {
					v.put("ZDAY", dayInTrip);
					v.put("ZDAYINTRIP", 1);
				}
				v.put("ZDAYDESTINATION",
						findDayIndex(dayCursor.getTime(), tripDays) + 1);
				// Only iteration i == 0 is visible for default_new. When that first day is skipped
				// as out of span, none of the inserted rows is shown.
				if (isNewReferenceVoyage) {
					v.put("ZSHOWINDESTINATION", i == 0 ? 1 : 0);
				} else {
					v.put("ZSHOWINDESTINATION", 1);
				}
				db.insert("ZDESTINATIONS",
						v);
				dayCursor.add(Calendar.DAY_OF_MONTH, 1);
			}
		} else {
			// Without expansion a single row is inserted. ZDAY is set from the start date against
			// tripDays and is 0 when that date falls outside the trip days.
			if (!StringUtils.isEmpty(startDateRaw) && tripDays != null) {
				Calendar dayInTrip = Calendar.getInstance();
				dayInTrip.setTimeInMillis(birthdayDateFormat.parse(startDateRaw).getTime());
				TimeUtils.startOfDay(dayInTrip);
				v.put("ZDAY", findDayNumber(dayInTrip.getTime(), tripDays));
			}
			v.put("ZSHOWINDESTINATION", 1);
			db.insert("ZDESTINATIONS",
					v);
		}
		// Old destination translations are deleted first by hasTranslations, then one ZTRANSLATION
		// row is inserted per entry with its lang code; ghost cities skip this step.
		if (!isGhostCity) {
			org.json.JSONArray translations = destination
					.optJSONArray("guide_translations");
			if (translations != null) {
				hasTranslations(db, remoteId);
				for (int i = 0; i < translations.length()
						&& (callback == null || callback.isRunning()); i = i + 1) {
					org.json.JSONObject row = translations
							.optJSONObject(i);
					if (row != null) {
						String name = row.optString("name");
						String locale = row.optString("lang");
						insertTranslation(db, name, locale, remoteId);
					}
				}
			}
		}
		String cacheKey = isGhostCity ? "ghost_city" : guideSku;
		// Accommodations are stored only for default_new, empty or default travel types.
		if (isNewReferenceVoyage
				|| StringUtils.isEmpty(travelType)
				|| "default".equalsIgnoreCase(travelType)) {
			// saveAccommodations clears v before each accommodation, so the destination's values
			// must already be inserted at this point.
			saveAccommodations(db, voyageId, v, rawDateFormat, mainTripId,
					cacheKey, accommodations, remoteId, callback);
		}
		// Runs last because it clears and reuses v, wiping the destination values written above.
		saveSuggestedPois(db, v, destination, remoteId);
	}

	/** 1-based day index inside the voyage, or 0 when the date matches no day. */
	private static int findDayNumber(Date date, Date[] tripDays) {
		for (int i = 0; tripDays != null && i < tripDays.length; i++) {
			if (TimeUtils.isBetween(tripDays[i],
					TimeUtils.endOfDay(tripDays[i]), date)) {
				// The first matching day wins, so when two entries overlap an earlier index is
				// returned.
				return i + 1;
			}
		}
		return 0;
	}

	/** Deletes the destination's translations; returns the result of the delete. */
	public static boolean hasTranslations(Database db, int remoteDestinationId) {
		try {
			// Ids of zero or below skip the delete and return false.
			if (remoteDestinationId > 0) {
				return db.delete("ZTRANSLATION",
						"ZMODELID=" + remoteDestinationId + " AND zmodeltype='Destination'");
			}
		} catch (Throwable ex) {
			AppUtils.logError(ex, false);
		}
		return false;
	}

	/**
	 * Writes one destination translation, returning true when the insert yields a positive row id.
	 */
	private static boolean insertTranslation(Database db, String title, String language,
			int remoteDestinationId) {
		ContentValues values = new ContentValues();
		try {
			values.put("zname", title);
			values.put("zmodeltype", "Destination");
			values.put("ZMODELID",
					remoteDestinationId);
			// ZMODELIDSHARE -1 leaves the row keyed by ZMODELID, which the DESTINATIONTRANSLATION
			// joins match against ZDESTINATIONS.zidmtrip.
			values.put("ZMODELIDSHARE", -1);
			values.put("zlanguage", language);
			long id = db.insertReturningId("ZTRANSLATION",
					values);
			return id > 0;
		} catch (Throwable ex) {
			AppUtils.logError(ex, false);
		} finally {
			// The values are cleared in finally so the map holds nothing after both success and
			// failure.
			values.clear();
		}
		return false;
	}

	private static void saveAccommodations(Database db, int voyageId, ContentValues v,
			SimpleDateFormat userFormat, int mainTripId, String guideSku,
			org.json.JSONArray accommodations, int remoteId, SyncProgressCallback callback)
			throws ParseException, org.json.JSONException {
		// Reviews for the same accommodation array are synced first; saveDestination passes
		// rawDateFormat as userFormat.
		ReviewSyncer.sync(remoteId, voyageId, mainTripId, accommodations, userFormat, callback, db);
		org.json.JSONObject processedUserPoiIds = new org.json.JSONObject();
		org.json.JSONObject processedPrimaryPoiIds = new org.json.JSONObject();
		for (int i = 0; accommodations != null && i < accommodations.length()
				&& (callback == null || callback.isRunning()); i = i + 1) {
			org.json.JSONObject accommodation = accommodations
					.optJSONObject(i);
			if (accommodation == null) {
				continue;
			}
			// Clearing v drops the destination's columns, so each accommodation row carries only
			// the fields set below.
			v.clear();
			v.put("zuserid", accommodation.optString("creator_id"));
			// Accommodation rows share the destination's remote id, and ZISACCOMMODATION=1 tells
			// them apart, as loadItinerary's ordering relies on.
			v.put("zidmtrip", remoteId);
			String startDate = accommodation.optString("start_date");
			if (!StringUtils.isEmpty(startDate)) {
				v.put("zstartdate", userFormat
						.parse(startDate)
						.getTime());
			}
			String endDate = accommodation.optString("end_date");
			if (!StringUtils.isEmpty(endDate)) {
				v.put("zenddate", userFormat.parse(endDate)
						.getTime());
			}
			int primaryPoiId = accommodation.optInt("poi_id");
			int userPoiId = accommodation.optInt("user_poi_id");
			processedUserPoiIds.put(String.valueOf(userPoiId), accommodation.optInt("id"));
			processedPrimaryPoiIds.put("" + accommodation.optInt("id"), userPoiId);
			// Only positive POI ids are written, matching the zpoi_id>0 and zuser_poi>0 tests that
			// choose the name translation in loadDestinations.
			if (primaryPoiId > 0) {
				v.put("ZPOI_ID", primaryPoiId);
			}
			if (userPoiId > 0) {
				v.put("ZUSER_POI", userPoiId);
			}
			v.put("ZHASVC",
					accommodation.optBoolean("has_virtual_card") ? 1 : 0);
			v.put("zname", accommodation.optString("name"));
			v.put("zvoyageid", voyageId);
			v.put("zguidesku", guideSku);
			v.put("ZMAINTRIP", mainTripId);
			v.put("ZSHOWINDESTINATION", 1);
			v.put("ZISACCOMMODATION", 1);
			v.put("ZIDMTRIPACCOMMODATION", accommodation
					.optInt("id"));
			db.insert("ZDESTINATIONS", v);

			// The translations object maps a locale key to a name. Each entry becomes a 'poi'
			// translation keyed by ZMODELID for a primary POI or by ZMODELIDSHARE for a user POI.
			if (accommodation.has("translations")) {
				org.json.JSONObject translations = accommodation
						.optJSONObject("translations");
				if (translations != null) {
					Iterator<String> localeKeys = translations.keys();
					while (localeKeys != null
							&& localeKeys.hasNext()
							&& (callback == null || callback.isRunning())) {
						String locale = localeKeys.next();
						String translationName = translations.optString(locale);
						// Each locale has its own try, so a failed insert is logged and the
						// remaining locales are still written.
						try {
							v.clear();
							v.put("zname", translationName);
							if (primaryPoiId > 0) {
								v.put("zmodeltype", "poi");
								v.put("ZMODELID", primaryPoiId);
								v.put("ZMODELIDSHARE", -1);
							} else if (userPoiId > 0) {
								v.put("zmodeltype", "poi");
								v.put("ZMODELID", -1);
								v.put("ZMODELIDSHARE", userPoiId);
							}
							v.put("zlanguage", locale);
							db.insertReturningId("ZTRANSLATION",
									v);
						} catch (Throwable ex) {
							AppUtils.logError(ex, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Stores the destination's suggested-POI tag in ZTAGTRAVEL and replaces its ZMODELTRAVELTAG
	 * links. It returns at once when the JSON has no suggested_pois key.
	 */
	private static void saveSuggestedPois(Database db, ContentValues v,
			org.json.JSONObject destination, int remoteId) {
		if (!destination.has("suggested_pois")) {
			return;
		}
		try {
			int tagId = -1;

			v.clear();
			org.json.JSONObject suggestedPois = destination
					.optJSONObject("suggested_pois");
			org.json.JSONObject tag = suggestedPois.optJSONObject("tag");
			if (tag != null) {
				v.put("zname", tag.optString("name"));
				v.put("ZSKU", tag.optString("product_sku"));
				// Tags of type prod store their id in zidmtrip; any other type stores it in
				// zidshare.
				if ("prod".equalsIgnoreCase(tag.optString("type"))) {
					v.put("zidmtrip", tag.optInt("id"));
				} else {
					v.put("zidshare", tag.optInt("id"));
				}
				db.insertOrReplace("ZTAGTRAVEL",
						v);
			}
			v.clear();
			if (tag != null) {
				tagId = tag.optInt("id");
			}
			// Old links are deleted only when a positive tag id exists, so a destination without a
			// tag keeps its previous links.
			if (tagId > 0) {
				db.delete("ZMODELTRAVELTAG",
						"ZDESTINATIONID=" + remoteId);
				try {
					org.json.JSONArray pois = suggestedPois
							.optJSONArray("pois");
					// These three values stay in v for every POI, and only the two ids are
					// replaced on each pass. A null entry throws, and the catch ends the loop,
					// keeping the links already written.
					v.put("ZMODELTYPE", "poi");
					v.put("ztag", tagId);
					v.put("ZDESTINATIONID", remoteId);
					for (int i = 0; pois != null && i < pois.length(); i = i + 1) {
						org.json.JSONObject modelJson = pois
								.optJSONObject(i);
						v.put("ZMODELIDSHARE",
								modelJson.optInt("user_poi_id"));
						v.put("ZMODELID", modelJson.optInt("id"));
						db.insertOrReplace("ZMODELTRAVELTAG", v);
					}
				} catch (Exception ex) {
					AppUtils.logError(ex, false);
				}
			}
		} catch (Exception ex) {
			AppUtils.logError(ex, false);
		}
	}

	/**
	 * Saves one transport segment of the voyage and returns its arrival time.
	 */
	public static long saveFlight(SharePostDao sharePostDao, int voyageId, ContentValues v,
			SimpleDateFormat rawDateFormat, SimpleDateFormat birthdayDateFormat,
			SimpleDateFormat pickerDateFormat, Date[] tripDays, boolean autoCreateDays,
			int mainTripId, ArrayList<String> outPackages, long lastArrivalTime,
			org.json.JSONObject voyage, SyncProgressCallback callback, org.json.JSONObject destination, int mergedDayNumber)
			throws ParseException, org.json.JSONException {
		// lastArrivalTime is the value the previous saveFlight call returned. Callers chain the
		// legs so layover time can be computed.
		v.put("ZHASVC",
				destination.optBoolean("has_virtual_card") ? 1 : 0);
		// For a layover leg the remaining time is departure minus the previous arrival in
		// milliseconds. An arrival at 10:00 and a departure at 12:30 store 9000000.
		if (destination.optBoolean("to_layover")
				&& lastArrivalTime > 0L) {
			long departureTime = parseEarliestTime(rawDateFormat,
					destination.optString("estimated_departure"),
					destination.optString("departure"));
			if (departureTime > 0L) {
				long layoverOffsetMillis = departureTime - lastArrivalTime;
				v.put("ZTO_LAYOVER_REMAINING_TIME", layoverOffsetMillis);
			}
		}
		v.put("ZISLINKED", destination.optBoolean("is_tracked") ? 1 : 0);
		// This is the value returned to the caller: estimated arrival when present, otherwise
		// scheduled, and -1 when neither parses.
		long arrivalTime = parseEarliestTime(rawDateFormat,
				destination.optString("estimated_arrival"),
				destination.optString("arrival"));
		v.put("Z_IS_CHECKING_HIDDEN", 0);
		v.put("Z_IS_AIRPORT_TRANSFER_HIDDEN", 0);
		// The estimated departure is preferred over the scheduled one, the same precedence
		// parseEarliestTime uses.
		String departureDate = StringUtils.defaultIfEmpty(
				destination.optString("estimated_departure"),
				destination.optString("departure"));
		String airlineCompany = destination.optString("airline_company");
		org.json.JSONObject transportDepartureAirport = destination
				.optJSONObject("transport_departure_airport");
		String countryNameDeparture = null;
		if (transportDepartureAirport != null) {
			String departureIata = transportDepartureAirport.optString("iata");
			if (!StringUtils.isEmpty(departureIata)) {
				v.put("ZDEPARTURE_IATA", departureIata);
			}
			countryNameDeparture = transportDepartureAirport.optString("time_zone_region_name");
		}
		// The caller's pickerDateFormat is switched to the departure airport's region, or to GMT.
		// zstartdate_tzr is therefore airport-local, while zstartdate uses rawDateFormat.
		if (!StringUtils.isEmpty(countryNameDeparture)) {
			pickerDateFormat.setTimeZone(TimeZone
					.getTimeZone(countryNameDeparture));
		} else {
			pickerDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		if (!StringUtils.isEmpty(departureDate)) {
			v.put("zstartdate_tzr",
					pickerDateFormat.parse(departureDate).getTime());
			v.put("zstartdate", rawDateFormat.parse(departureDate)
					.getTime());
			// A layover leg with a merged day takes that day; otherwise, with day expansion on,
			// the departure date is mapped through findDayOfDate. Otherwise no day columns are set
			// here.
			if (destination.optBoolean("to_layover") && mergedDayNumber > 0) {
				v.put("ZDAY", mergedDayNumber);
				v.put("ZDAYDESTINATION", mergedDayNumber);
				v.put("ZDAYINTRIP", 1);
			} else if (autoCreateDays) {
				int dayNumber = findDayOfDate(birthdayDateFormat.parse(departureDate),
						tripDays);
				v.put("ZDAY", dayNumber);
				v.put("ZDAYDESTINATION", dayNumber);
				v.put("ZDAYINTRIP", 1);
			}
		}
		org.json.JSONObject transportArrivalAirport = destination
				.optJSONObject("transport_arrival_airport");
		String countryNameArrival = "";
		if (transportArrivalAirport != null) {
			countryNameArrival = transportArrivalAirport
					.optString("time_zone_region_name");
		}
		// The formatter's zone is set again for the arrival airport, so the departure zone never
		// applies to zenddate_tzr.
		if (!StringUtils.isEmpty(countryNameArrival)) {
			pickerDateFormat.setTimeZone(TimeZone.getTimeZone(countryNameArrival));
		} else {
			pickerDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		String arrivalDate = StringUtils.defaultIfEmpty(
				destination.optString("estimated_arrival"),
				destination.optString("arrival"));
		if (!StringUtils.isEmpty(arrivalDate)) {
			v.put("zenddate_tzr",
					pickerDateFormat.parse(arrivalDate).getTime());
			v.put("zenddate", rawDateFormat.parse(arrivalDate)
					.getTime());
		}
		if (destination.optBoolean("departure_has_time")) {
			v.put("ZDEPARTURE_HAS_TIME", 1);
		} else {
			v.put("ZDEPARTURE_HAS_TIME", 0);
		}
		v.put("ZTRANSPORT_TYPE",
				destination.optString("transport_type"));
		v.put("ZDEPARTURE_CITY",
				destination.optString("departure_city"));
		v.put("ZARRIVAL_CITY",
				destination.optString("arrival_city"));
		int remoteId = destination.optInt("id");
		v.put("zidmtrip", remoteId);
		// The creator id is added to the leg JSON before it is serialized into zvisits, so
		// loadVisits callers see hk_and_creator_id.
		destination.put("hk_and_creator_id", voyage.optInt("creator_id"));
		v.put("zvoyageid", voyageId);
		v.put("zvisits", destination.toString());
		if (!StringUtils.isEmpty(airlineCompany)) {
			v.put("ZAIRLINE_COMPANY", airlineCompany);
		}
		if (transportArrivalAirport != null) {
			String arrivalIata = transportArrivalAirport.optString("iata");
			if (!StringUtils.isEmpty(arrivalIata)) {
				v.put("ZARRIVAL_IATA", arrivalIata);
			}
		}
		// Check-in is offered unless to_layover is true, and airport booking unless from_layover
		// is true. zhasbookairport=1 is one of the conditions for the airport-transfer ancillary
		// in loadGroupedDestinations.
		if (!destination.has("to_layover")
				|| !destination.optBoolean("to_layover")) {
			v.put("zhaschecking", 1);
		} else {
			v.put("zhaschecking", 0);
		}
		if (!destination.has("from_layover")
				|| !destination.optBoolean("from_layover")) {
			v.put("zhasbookairport", 1);
		} else {
			v.put("zhasbookairport", 0);
		}
		v.put("ZMAINTRIP", mainTripId);
		v.put("ZSHOWINDESTINATION", 1);
		sharePostDao.insert("ZDESTINATIONS",
				v);
		if (destination
				.has("transport_airline_check_in_links")) {
			// The row's primary key is looked up by remote id after the insert, because the
			// check-in links reference that key.
			int destinationPk = sharePostDao.findPkByTripId(remoteId,
					"ZDESTINATIONS");
			org.json.JSONObject airlineLinks = destination
					.optJSONObject("transport_airline_check_in_links");
			if (airlineLinks != null && airlineLinks.length() > 0) {
				Iterator<String> localeKeys = airlineLinks.keys();
				ArrayList<String> processedLocales = new ArrayList<String>();
				while (localeKeys != null
						&& localeKeys.hasNext()
						&& (callback == null || callback.isRunning())) {
					String locale = localeKeys.next();
					processedLocales.add(locale);
					String url = airlineLinks.optString(locale);
					CheckInLinks.save(sharePostDao, url, destinationPk, locale);
				}
				// Entries of outPackages are treated as locale codes. A locale missing from the
				// links receives the en link when one exists and is skipped otherwise.
				for (String existingLocale : outPackages) {
					if (callback != null && !callback.isRunning()
							|| processedLocales.contains(existingLocale)) {
						continue;
					}
					if (airlineLinks.has("en")) {
						String url = airlineLinks.optString("en");
						CheckInLinks.save(sharePostDao, url,
								destinationPk, existingLocale);
					} else if (airlineLinks.has("en")) {
						String url = airlineLinks.optString("en");
						CheckInLinks.save(sharePostDao, url,
								destinationPk, existingLocale);
					}
				}
			}
		}
		return arrivalTime;
	}

	/**
	 * Returns the estimated time when it is non-empty, even if the scheduled one is earlier. It
	 * returns -1 when both are empty or parsing fails.
	 */
	public static long parseEarliestTime(SimpleDateFormat rawDateFormat, String estimated,
			String scheduled) {
		long earliestTime;
		boolean hasEstimated;
		boolean hasScheduled;
		try {
			earliestTime = -1;
			hasEstimated = !StringUtils.isEmpty(estimated);
			hasScheduled = !StringUtils.isEmpty(scheduled);
			if (hasEstimated) {
				earliestTime = rawDateFormat.parse(estimated).getTime();
			} else if (hasScheduled) {
				earliestTime = rawDateFormat.parse(scheduled).getTime();
			}
		} catch (ParseException ex) {
			AppUtils.logError(ex, false);
			return -1;
		}
		return earliestTime;
	}

	/**
	 * 1-based day index inside the voyage; 0 before the first day, one past the last day after it,
	 * and 1 when there are no days.
	 */
	public static int findDayOfDate(Date date, Date[] tripDays) {
		int dayNumber = 0;
		for (int i = 0; tripDays != null && i < tripDays.length; i++) {
			if (TimeUtils.isBetween(tripDays[i], TimeUtils.endOfDay(tripDays[i]), date)) {
				dayNumber = i + 1;
				return dayNumber;
			}
		}
		// With three trip days, a date after the last one returns 4, and one before the first
		// returns 0.
		if (tripDays != null && tripDays.length > 0) {
			if (date.before(tripDays[0])) {
				return 0;
			}
			return tripDays.length + 1;
		}
		return 1;
	}

	/**
	 * A custom title is used only when the array has more than one element and its first entry is
	 * non-empty; a single-element array falls back to the numbered title. The fallback is
	 * upper-cased, giving e.g. "DAY 3" in English.
	 */
	public static String formatDayTitle(String[] dayTitles, int dayNumber, Context context) {
		if (dayTitles.length > 1 && !StringUtils.isEmpty(dayTitles[0])) {
			return dayTitles[0];
		}
		return String.format("%s %d", context.getString(R.string.Day), dayNumber).toUpperCase();
	}

	/**
	 * Finds the earliest plane leg's departure airport, then the first visible plane leg (lowest
	 * z_pk) that lands there. It returns that landing time, converted, plus one hour, or -1 when
	 * no such leg exists or on error.
	 */
	public static long getFirstFlightLandingTime(Database db) {
		Cursor cursor = null;
		try {
			String sql = "  select  zdestinations.zenddate from zvoyage LEFT JOIN ZDESTINATIONS ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip AND ZDESTINATIONS.ZSHOWINDESTINATION=1       where zvoyage.zidmtrip>0  AND zvoyage.zismain=1     AND zdestinations. ztransport_type='Plane'  and zdestinations.zarrival_iata=(   select zdestinations.zdeparture_iata  from zvoyage LEFT JOIN ZDESTINATIONS ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip AND ZDESTINATIONS.ZSHOWINDESTINATION=1      where zvoyage.zidmtrip>0  AND zvoyage.zismain=1     AND zdestinations. ztransport_type='Plane'  ORDER BY   zdestinations.zstartdate asc limit 1  )   ORDER BY   zdestinations.z_pk asc  limit 1 ";
			cursor = db.rawQuery(sql, null);
			if (cursor != null
					&& cursor.moveToFirst()) {
				long bestLandingTime = cursor
						.getLong(0);
				bestLandingTime = StringUtils.toLocalTime(bestLandingTime, true);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(bestLandingTime);
				// Calendar.add moves the value by one hour, so a landing at 18:00 returns 19:00.
				calendar.add(Calendar.HOUR_OF_DAY, 1);
				return calendar.getTimeInMillis();
			}
			return -1;
		} catch (Exception ex) {
			AppUtils.logError(ex, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return -1;
	}

	/**
	 * Lists the main voyage's virtual-card segments for the document picker: transport legs and
	 * accommodations, sorted by start date. It returns an empty list when none exist or on error.
	 */
	public static ArrayList<DocumentPickerDialog.DocumentItem> loadTransportSegments(Database db) {
		Cursor cursor = null;
		ArrayList<DocumentPickerDialog.DocumentItem> items = new ArrayList<>();
		try {
			// A transport title is "departure - arrival" when both cities are non-empty, otherwise
			// the first non-null city. An accommodation title is its POI translation, with an
			// empty result replaced by zname through nullif.
			String sql = " select zdestinations.zidmtrip as zidmtrip ,zdestinations.zstartdate as zstartdate,zdestinations.zenddate as zenddate ,  'transport'  as ZVCCSEGMENTTYPE      , case when ifnull(ZDESTINATIONS.ZDEPARTURE_CITY,'')!='' and  ifnull(ZDESTINATIONS.ZARRIVAL_CITY,'')!=''  then   ZDESTINATIONS.ZDEPARTURE_CITY  ||  ' - ' ||  ZDESTINATIONS.ZARRIVAL_CITY   else   coalesce(ZDESTINATIONS.ZDEPARTURE_CITY,ZDESTINATIONS.ZARRIVAL_CITY)   end as ztitle , ZTRANSPORT_TYPE as transport_type   from zdestinations  where  ZHASVC=1  and (zdestinations.zvoyageid=(select zidmtrip from zvoyage where zismain=1 limit 1 )) and ZISACCOMMODATION!=1  union  select ZACCOMMODATION.zidmtrip as zidmtrip  ,ZACCOMMODATION.zstartdate as zstartdate  ,ZACCOMMODATION.zenddate as zenddate  , 'accommodation' as ZVCCSEGMENTTYPE , coalesce(nullif( ("
					+ buildUserPoiTranslationSubquery()
					+ ") ,''),ZACCOMMODATION.zname)  as ztitle , 'accommodation' as transport_type  from  ZACCOMMODATION  where  ZHASVC=1  and (ZACCOMMODATION.zvoyageid=(select zidmtrip from zvoyage where zismain=1 limit 1 ))  order by zstartdate  ";
			cursor = db.rawQuery(sql, null);
			while (cursor != null
					&& cursor.moveToNext()) {
				String segmentType = cursor.getString(cursor.getColumnIndex("ZVCCSEGMENTTYPE"));
				String ztitle = cursor.getString(cursor.getColumnIndex("ztitle"));
				// Both dates get the read-side toLocalTime conversion before they enter the picker
				// item.
				long startDate = StringUtils.toLocalTime(cursor.getLong(cursor.getColumnIndex("zstartdate")), true);
				long endDate = StringUtils.toLocalTime(cursor.getLong(cursor.getColumnIndex("zenddate")), true);
				int idMTrip = cursor.getInt(cursor.getColumnIndex("zidmtrip"));
				items.add(new DocumentPickerDialog.DocumentItem(segmentType, ztitle,
						startDate, endDate, idMTrip, cursor.getString(cursor.getColumnIndex("transport_type"))));
			}
		} catch (Exception ex) {
			AppUtils.logError(ex, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return items;
	}

	/**
	 * Returns a correlated subquery, not a full statement; it refers to ZACCOMMODATION from the
	 * outer query and only works where that table is in scope. It resolves the language as the
	 * other queries do and prefers a translation keyed by zpoi over one keyed by ZPOIIDSHARE.
	 */
	public static String buildUserPoiTranslationSubquery() {
		return " select coalesce(DESTINATIONPOIUSERTRANSLATION.zname,DESTINATIONPOISHAREUSERTRANSLATION.zname)  from zguide   left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZTRANSLATION DESTINATIONPOIUSERTRANSLATION ON DESTINATIONPOIUSERTRANSLATION.ZMODELTYPE='poi'  AND DESTINATIONPOIUSERTRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONPOIUSERTRANSLATION.zmodelid=ZACCOMMODATION.zpoi   LEFT JOIN ZTRANSLATION DESTINATIONPOISHAREUSERTRANSLATION ON DESTINATIONPOISHAREUSERTRANSLATION.ZMODELTYPE='"
				+ "poi'  AND DESTINATIONPOISHAREUSERTRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONPOISHAREUSERTRANSLATION.zmodelidshare=ZACCOMMODATION.ZPOIIDSHARE   where zguide.zguidetype = 'app'  ";
	}
}
