/*
 * Reads and writes a trip's itinerary visits in the local SQLite tables, where ZVISIT is joined
 * with ZTRIP, ZPOI, period types, guides, languages and translations, and reads the accommodation
 * records tied to a POI. Query methods build long SQL strings and hand open Cursors to callers,
 * returning null after logging any failure. Write methods add, shift, reorder or delete ZVISIT
 * rows; many restrict themselves through visitOwnerFilter and follow a change with
 * Trip.touchActiveTrips. A visit points at its POI through one of three keys (zidmtrip, zidshare
 * or zidlocal), so nearly every join and filter tests all three. importTrip fills the table from
 * synced JSON in two transactions: visit rows first, then their travel tags, which look those rows
 * up again.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.velbevik.database.Database;
import com.velbevik.database.IndexImporter;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SharePostDao;
import com.velbevik.database.SqlFragments;
import com.velbevik.dao.model.VisitRecord;
import com.velbevik.dao.services.SyncProgressCallback;
import com.velbevik.dao.services.sync.DataDownloader;
import com.velbevik.guides.R;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.EventBuilder;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.MainScreen;
import com.velbevik.view.fragment.details.poi.AccommodationStay;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Besides the static helpers, an instance pairs one visit's day and period with a small Poi; in
 * this file instances are built only by loadVisitList.
 */
public final class TripVisits extends DbColumns {
    /**
     * Day within the trip as stored in ZVISIT.ZDAYNUMBER; getTripDayCursor treats day 1 as the
     * trip's start date, so day n lies n-1 days later.
     */
    public int dayNumber;
    /**
     * Period type id (ZVISIT.ZPERIODTYPE, matched against ZPERIODTYPE.zidmtrip in the joins).
     */
    public int periodType;
    /**
     * Holds only the POI primary key, coordinates, category name and id, duration and the visit's
     * creator id, as filled by loadVisitList.
     */
    public Poi poi;

    /**
     * Returns one row per visit of the given day of one trip, with POI, category, subject,
     * pictures, descriptions, related POIs, tags and period data, ordered by the period's
     * configured position and then by order within the period. Returns null for tripId <= 0 or
     * when the query throws, so callers must accept null.
     */
    public static Cursor getTripDayCursor(int dayNumber, int tripId, Database database) {
        // Trip primary keys are positive; a zero or negative id means there is no trip to read,
        // and no query is run.
        if (tripId <= 0) {
            return null;
        }
        // The tags subquery refers to zvisit, ztrip and LANGUAGE, which are all in scope in the
        // query built below.
        String tagsColumn = travelTagsColumn();
        // For POIs with a share id, packs every related POI into one string: fields joined by "##"
        // (POI pk, subject symbol, localized name, subject type, share id, mtrip id, image file
        // name or '_none_'), records joined by "||" in zposition order. POIs without a share id
        // get an empty string, so consumers must split on "||" and then "##" and handle the empty
        // case.
        String relatedPoisColumn = "(CASE WHEN POI.zidshare>0 THEN (  SELECT group_concat( POIRELATED_z_pk  || \"##\"  || zsubject_zsymbol || \"##\"   || ("
                + LocalizedColumn.coalesce("POITRANSLATION_ZNAME", "POIRELATED_ZNAME")
                + " )  || \"##\" || ZSUBJECT_ZTYPE || \"##\" || ZUSER_POI_RELATIONS_ZPOI_SHARE_ID || \"##\" || POIRELATED_zidmtrip  || \"##\" || ifnull(PICTUREMTRIP_zimagefilename,'_none_'), \"||\" )    FROM (            SELECT POIRELATED.z_pk AS POIRELATED_z_pk,                   zsubject.zsymbol AS zsubject_zsymbol,                   POITRANSLATION.ZNAME AS POITRANSLATION_ZNAME,                   POIRELATED.ZNAME AS POIRELATED_ZNAME,                   ZSUBJECT.ZTYPE AS ZSUBJECT_ZTYPE,                   ZUSER_POI_RELATIONS.ZPOI_SHARE_ID AS ZUSER_POI_RELATIONS_ZPOI_SHARE_ID,                   ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION AS POIRELATED_zidmtrip  ,                  PICTUREMTRIP.zimagefilename AS PICTUREMTRIP_zimagefilename              FROM ZUSER_POI_RELATIONS                   LEFT JOIN                   ZPOI POIRELATED ON ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION = POIRELATED.zidmtrip                   LEFT JOIN                   zsubject ON zsubject.zidmtrip = POIRELATED.zsubject "
                + SqlFragments.joinPoiTranslation("ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION")
                + " left join   zpicture PICTUREMTRIP ON ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION = PICTUREMTRIP.zpoi             WHERE ZUSER_POI_RELATIONS.ZPOI_SHARE_ID = POI.ZIDSHARE             ORDER BY ZUSER_POI_RELATIONS.zposition ASC        )         )  ELSE '' END ) AS ZPOI_RELATED_CURSOR";
        // Localized column supplied by LocalizedColumn; it belongs to the same SELECT and relies
        // on the LANGUAGE alias joined below.
        String translationColumn = LocalizedColumn.translationColumn();
        // The POI join accepts a visit through any of its three keys but only for active,
        // non-hidden POIs. The guide falls back to the 'app' guide when the POI's city has none.
        // LANGUAGE resolves to the user's language when that language is listed in the guide's
        // language configuration, otherwise to the guide's default language; descriptions and
        // translations are then picked in that language, and the description columns fall back to
        // LANGUAGEDEFAULT through a subquery.
        try {
            // ZGUIDE_TRAVEL_TYPE packs guide SKU, travel type, destination id (-1 when none) and
            // departure IATA, joined by "###". For 'default_new' or null travel types the
            // destination whose date range covers the trip start plus (dayNumber-1) days is
            // chosen: day 3 tests zstartdate + 172,800,000 ms. The WHERE clause drops visits whose
            // POI key found no active POI but keeps keyless visits, whose POI columns come back
            // null.
            return database.queryJoined("ztrip ",
                    " left JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  left join zperiodtype on ZVISIT.zperiodtype=ZPERIODTYPE.zidmtrip  LEFT JOIN ZPOI POI ON (     POI.ZISACTIVE = 1 AND POI.ZHIDDEN=0   AND  ( ZVISIT.ZPOI > 0 AND  POI.zidmtrip = ZVISIT.ZPOI   OR  ZVISIT.zpoiidshare > 0 AND    poi.zidshare = ZVISIT.zpoiidshare   OR     ifnull(ZVISIT.zpoiidlocal, '') != '' AND  poi.zidlocal = ZVISIT.zpoiidlocal  ))    left join zcity city on city.zidmtrip=poi.zcity  left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=zguide.ZPERIODTYPECONF AND zperiodtype.zidmtrip=ZPERIODTYPECONFITEM.ZPERIODTYPE  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZTRANSLATION PERIODTYPETRANSLATION on PERIODTYPETRANSLATION.ZMODELTYPE='period_type' and zperiodtype.zidmtrip=PERIODTYPETRANSLATION.ZMODELID and PERIODTYPETRANSLATION.zlanguage=LANGUAGE.ZCODE LEFT JOIN zsubject ON POI.zsubject=zsubject.zidmtrip "
                            + SqlFragments.joinCategoryTranslation("POI.ZCATEGORY") + SqlFragments.joinCityArea("POI.ZCITYAREA")
                            + SqlFragments.joinPoiTranslation("POI.ZIDMTRIP")
                            + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=POI.z_pk  left join ZDESCRIPTION ZDESCRIPTION_POI on POI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=LANGUAGE.ZCODE  left join ZDESCRIPTION ZDESCRIPTION_POISHARE on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=poi.zidshare  and zdescription_POISHARE.zlanguage=LANGUAGE.ZCODE  LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=POI.ZCATEGORY",
                    new String[]{
                            "(select coalesce(zdestinations.zguidesku,' ')  || \"###\" || coalesce(zvoyage.ztraveltype,' ') || \"###\" || coalesce(zdestinations.zidmtrip,-1)  || \"###\" || coalesce(zdestinations.ZDEPARTURE_IATA,' ')  from zvoyage  left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  and zdestinations.ztransport_type IS NULL  and  case when ifnull(zvoyage.ztraveltype,'default_new')='default_new' then  (ztrip.zstartdate + ( 1000*60*60*24*("
                                    + dayNumber
                                    + "-1) )  between zdestinations.zstartdate and zdestinations.zenddate ) else   case when zvoyage.zmaintrip is null or zvoyage.zmaintrip<1  then 1==1  else  ZDESTINATIONS.ZDAYINTRIP=1  and zdestinations.zday = "
                                    + dayNumber
                                    + " end  end  where zvoyage.zismain=1  order by case when ifnull(zvoyage.ztraveltype,'default_new')='default_new' then zdestinations.zstartdate else 1=1 end asc  ) as ZGUIDE_TRAVEL_TYPE",
                            " zperiodtype.zidmtrip AS ZPERIODTYPE_ZIDMTRIP",
                            " zperiodtype.ZISACCOMMODATION AS ZPERIODTYPE_ZISACCOMMODATION",
                            "ZPERIODTYPECONFITEM.zposition AS ZPERIODTYPE_ZPOSITION",
                            LocalizedColumn.coalesce("PERIODTYPETRANSLATION.zname", "zperiodtype.zname") + " AS ZPERIODTYPE_ZNAME",
                            "POI.Z_PK AS _id", "POI.ZIDMTRIP AS ZA_ZIDMTRIP", "POI.ZRATING AS ZA_ZRATING",
                            LocalizedColumn.coalesce("POITRANSLATION.ZNAME", "POI.ZNAME") + " as ZA_ZNAME",
                            "(  select zpicture.zimagefilename || '###' || coalesce(zpicture.zidmtrip ,' ') from zpicture  where  POI.zpicture>0 AND POI.zpicture=zpicture.zidmtrip  OR POI.zidshare>0 AND POI.zidshare=zpicture.zpoiidshare  OR ifnull(POI.zidlocal,'')!='' AND POI.zidlocal=zpicture.zpoiidlocal  OR POI.zpicture<1 and zpicture.zpoi>0 and zpicture.zpoi=POI.ZIDMTRIP  order by zpicture.zposition, zpicture.zdate asc  limit 1  ) AS ZA_ZPICTURE",
                            LocalizedColumn.coalesce("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname") + " as ZCATEGORY_ZNAME",
                            "ZVISIT.ZORDERINPERIOD AS ZVISIT_ZORDERINPERIOD", "ZVISIT.zperiodType AS ZVISIT_ZPERIODTYPE",
                            "POI.ZLATITUDE AS ZA_ZLATITUDE", "POI.ZLONGITUDE AS ZA_ZLONGITUDE",
                            "ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP", "CITYAREA.ZNAME AS ZCITYAREA_ZNAME",
                            "POI.ZSUBJECT AS ZA_ZSUBJECT", "ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP",
                            "ZSUBJECT.ZSYMBOL AS ZSYMBOL", "ZSUBJECT.ZCOLOR AS ZA_MAINCOLOR",
                            "ZPOIVISIT.ZVISITED AS ZPOIVISIT_ZVISITED", "POI.ZMUNICIPALITY AS ZA_ZMUNICIPALITY",
                            "ZVISIT.ZSTART_TIME AS ZVISIT_ZSTART_TIME", "ZVISIT.ZVISIT_DURATION AS ZVISIT_ZVISIT_DURATION",
                            "ZSUBJECT.ZTYPE AS ZTYPE",
                            " coalesce(ZDESCRIPTION_POI.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE POI.zidmtrip>0 and POI.zidmtrip=ZDESCRIPTION.ZPOI  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POI_ZTEXTHTML ",
                            " coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE POI.zidshare>0 and POI.zidshare=ZDESCRIPTION.ZPOIIDSHARE  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML ",
                            "ZCATEGORY.ZSYMBOL AS ZCATEGORY_ZSYMBOL", "POI.ZIDSHARE AS ZA_ZIDSHARE",
                            "ZVISIT.ZCOMMENTS AS ZVISIT_ZCOMMENTS", "ZVISIT.ZBOOKING_URL AS ZVISIT_ZBOOKING_URL",
                            "ZVISIT.ZISOPTIONEL AS ZVISIT_ZISOPTIONEL", "ZVISIT.ZRESERVATION_CODE AS ZVISIT_ZRESERVATION_CODE",
                            "ZVISIT.ZTYPE_OF_ROOM AS ZVISIT_ZTYPE_OF_ROOM", "ZVISIT.Z_PK AS ZVISIT_Z_PK",
                            "ZVISIT.ZCREATORID AS ZVISIT_ZCREATORID", translationColumn,
                            " (CASE WHEN ZSUBJECT.ZTYPE ='activity'   THEN (SELECT group_concat( Z_PK || \"##\" || ZIMAGEFILENAME || \"##\" || POI.z_pk || \"##\" || zuri || \"##\" || zidmtrip,\"||\")  FROM zpicture WHERE  (POI.zpicture>0 AND POI.zpicture=zpicture.zidmtrip) OR ( poi.zidmtrip>0 AND poi.zidmtrip=zpicture.zpoi )  OR (zpicture.zpoiidshare>0 AND POI.zidshare=zpicture.zpoiidshare) OR (ifnull(zpicture.zpoiidlocal,'')!='' AND POI.zidlocal=zpicture.zpoiidlocal)  ORDER BY zposition asc )  ELSE ''  END) AS ZPICTURE_CURSOR",
                            relatedPoisColumn, tagsColumn,
                            " POI.zreviewable as ZA_REVIEWABLE"},
                    " ztrip.z_pk=" + tripId + " AND ZVISIT.ZDAYNUMBER=" + dayNumber
                            + " AND case when ZVISIT.ZPOI > 0 or ZVISIT.zpoiidshare > 0 or ifnull(ZVISIT.zpoiidlocal, '') != '' then poi.z_pk>0 else 1==1 end  ORDER BY ZPERIODTYPECONFITEM.zposition asc, ZVISIT.ZORDERINPERIOD ",
                    new String[0], null);
        } catch (Throwable th) {
            // The error is only logged; the null return is the sole signal callers get.
            AppUtils.logError(th, false);
            return null;
        }
    }

    /**
     * Builds a correlated subquery that lists a visit's travel tag names, translated into LANGUAGE
     * when a translation exists, joined by '---###---'. Only tag rows of model type 'visit' whose
     * ZDESTINATIONID equals the trip's zidshare are taken, which is the value saveVisitTags
     * writes. It can only be embedded in a query that has zvisit, ztrip and LANGUAGE in scope.
     */
    public static String travelTagsColumn() {
        return "   (SELECT group_concat( " + LocalizedColumn.coalesce("tagtranslation.zname", "ztagtravel.zname")
                + ",'---###---')    FROM ZMODELTRAVELTAG    LEFT JOIN ztagtravel ON ztagtravel.zidshare= ZMODELTRAVELTAG.ztag    left join ZTRANSLATION TAGTRANSLATION on TAGTRANSLATION.ZMODELTYPE='tag_travel'     and TAGTRANSLATION.zlanguage=LANGUAGE.ZCODE    and ztagtravel.zidshare = TAGTRANSLATION.ZMODELIDshare    WHERE ZMODELTRAVELTAG.zmodelid=zvisit.z_pk      AND ZMODELTRAVELTAG.zmodeltype='visit'  and ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare  ) AS ZVISIT_ZTAGS";
    }

    /**
     * Returns the visits of the main trip's current day (ZCURRENTDAYNUMBER), ordered by period
     * position then order in period. excludedPoiIds is pasted verbatim inside NOT IN, so it must
     * be a comma-separated list of ZPOI primary keys such as "4,9,12"; null or empty skips that
     * filter.
     */
    public static Cursor getAvailableVisitCursor(String excludedPoiIds, Database database) {
        try {
            // Here the POI is chosen by a CASE: zidmtrip when ZVISIT.ZPOI > 0, else zidshare when
            // zpoiidshare > 0, else zidlocal. Only the first key that is set is ever tried.
            String joins = " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip  LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.joinCategoryTranslation("ZPOI.ZCATEGORY") + SqlFragments.joinPoiTranslation("ZPOI.ZIDMTRIP")
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";
            // The zguide.ZPERIODTYPECONF condition keeps only the period config item of the POI's
            // own guide, so a period configured in several guides does not repeat the visit.
            return database.queryJoined("ztrip", joins + SqlFragments.joinCityArea("ZPOI.ZCITYAREA"), LocalizedColumn.POI_COLUMNS,
                    (!StringUtils.isEmpty(excludedPoiIds) ? " ZPOI.z_pk not IN (" + excludedPoiIds + ") AND " : "")
                            + " zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF AND ztrip.zismain=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND ZVISIT.ZDAYNUMBER=ztrip.ZCURRENTDAYNUMBER ",
                    new String[0], "ZPERIODTYPECONFITEM.zposition,ZVISIT.ZORDERINPERIOD");
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return null;
        }
    }

    /**
     * Returns a trip day's visits with the standard POI columns plus the period type, subject and
     * ZA_HAS_YELP, the URL of the first visible 'yelp' source for the POI or null. Rows are
     * ordered by period position then order in period; null is returned on failure.
     */
    public static Cursor getVisitCursorByTrip(int dayNumber, int mode, int tripId, Database database) {
        Cursor cursor;
        // Empty unless the mode asks for located POIs; when set it ends in AND so it can lead the
        // WHERE clause.
        String locatedOnly = "";
        if (mode == 31409) {
            // only POIs that have coordinates
            locatedOnly = " (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) AND ";
        }
        try {
            // GROUP BY zvisit.z_pk keeps one row per visit even when the three picture joins match
            // several pictures of the same POI.
            cursor = database.queryJoined("ztrip",
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip  LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + SqlFragments.joinCategoryTranslation("ZPOI.ZCATEGORY") + SqlFragments.joinCityArea("ZPOI.ZCITYAREA")
                            + SqlFragments.joinPoiTranslation("ZPOI.ZIDMTRIP")
                            + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ",
                    LocalizedColumn.withColumns(LocalizedColumn.POI_COLUMNS, "zvisit.ZPERIODTYPE AS ZVISIT_ZPERIODTYPE", "ZPOI.ZSUBJECT AS ZA_ZSUBJECT", "(select ZSOURCE.zurl from zsource left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP LEFT JOIN ZSOURCECONFITEM ON ZGUIDE.ZSOURCECONF = ZSOURCECONFITEM.ZSOURCECONF where ZSOURCECONFITEM.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP"),
                    locatedOnly + " zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF AND ztrip.z_pk= " + tripId
                            + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND zVISIT.ZDAYNUMBER=" + dayNumber
                            + " GROUP BY zvisit.z_pk  ORDER BY ZPERIODTYPECONFITEM.ZPOSITION asc, ZVISIT.ZORDERINPERIOD ",
                    new String[0], null);
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            cursor = null;
        }
        return cursor;
    }

    public static Cursor getVisitPeriodTypes(Database database) {
        try {
            // Reads period type columns for every visit of the main trip that has an active,
            // visible POI; the last argument sorts by the ZVISIT_ZPERIODTYPE alias, which
            // LocalizedColumn.PERIOD_TYPE_COLUMNS has to define. Selection arguments are null
            // because the WHERE text has no placeholders.
            return database.queryJoined("ztrip",
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ",
                    LocalizedColumn.PERIOD_TYPE_COLUMNS, "ztrip.zismain=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ", null,
                    "ZVISIT_ZPERIODTYPE");
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return null;
        }
    }

    public static Cursor getDayVisitsByPeriod(int dayNumber, int periodType, Database database) {
        // Returns the POIs planned in the main trip for one day and one period, leaving out
        // 'free_text' and 'activity' subjects. GROUP BY _id gives each POI one row even when it is
        // visited twice in the period or several pictures match.
        String joins = " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + SqlFragments.joinCategoryTranslation("ZPOI.ZCATEGORY") + SqlFragments.joinCityArea("ZPOI.ZCITYAREA")
                + SqlFragments.joinPoiTranslation("ZPOI.ZIDMTRIP")
                + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";
        try {
            // Returns null on failure; otherwise the rows are sorted by order within the period.
            return database.queryJoined("ztrip", joins, LocalizedColumn.POI_COLUMNS,
                    "ztrip.zismain=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zsubject.ztype != 'free_text' AND zsubject.ztype != 'activity' AND ZVISIT.ZDAYNUMBER="
                            + dayNumber + " AND ZVISIT.zperiodType=" + periodType + " GROUP BY _id ORDER BY ZVISIT.ZORDERINPERIOD ",
                    new String[0], null);
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return null;
        }
    }

    public static ArrayList<TripVisits> loadVisitList(Database database) {
        ArrayList<TripVisits> visits = new ArrayList<>();
        // Loads every visit of the main trip into TripVisits objects, skipping accommodation
        // periods, activities and free text. Subject translations are joined so the VISIT_COLUMNS
        // projection can use them.
        String joins = " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0  AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + SqlFragments.joinCategoryTranslation("ZPOI.ZCATEGORY") + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                + SqlFragments.joinSubjectTranslation("zsubject.zidmtrip");
        // try-with-resources closes the cursor on every path. The sort is only on order within the
        // period, so visits of different days and periods interleave in the list.
        try (Cursor cursor = database.queryJoined("ztrip", joins, LocalizedColumn.VISIT_COLUMNS,
                " ztrip.zismain=1  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zperiodtype.ZISACCOMMODATION!=1  AND ZSUBJECT.ztype != 'activity'  AND ZSUBJECT.ztype != 'free_text' ",
                null, "ZVISIT_ZORDERINPERIOD")) {
            // A null cursor or a query that throws leaves the list empty; a failure while reading
            // rows returns the visits read so far.
            while (cursor != null && cursor.moveToNext()) {
                TripVisits visit = new TripVisits();
                // _id is the POI primary key, not the visit key; it seeds the Poi built below.
                int poiId = Database.getInt(cursor, "_id");
                visit.dayNumber = Database.getInt(cursor, "ZVISIT_ZDAYNUMBER");
                visit.periodType = Database.getInt(cursor, "ZVISIT_ZPERIODTYPE");
                Poi poi = new Poi(poiId);
                poi.setLatitude(getDoubleColumn(cursor, "ZA_ZLATITUDE"));
                poi.setLongitude(getDoubleColumn(cursor, "ZA_ZLONGITUDE"));
                // The category name may be null when the POI has no category, because the join is
                // a LEFT JOIN.
                poi.categoryName = cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
                poi.duration = getDoubleColumn(cursor, "ZA_ZDURATION");
                poi.categoryId = Database.getInt(cursor, "ZA_ZCATEGORY_ZIDMTRIP");
                // The creator recorded on the visit row, kept on the Poi so callers can check who
                // planned it.
                poi.creatorId = Database.getInt(cursor, "ZVISIT_ZCREATORID");
                visit.poi = poi;
                visits.add(visit);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }
        return visits;
    }

    /**
     * Inserts the POI into the given day and period at the position that adds the least distance
     * between its neighbours, shifting the following visits down.
     */
    public static boolean addNearestVisit(int poiId, int dayNumber, int periodType, int tripId, MainScreen marker, Database database) {
        // Collects the POIs next to the insertion point, each tagged with its distance to the POI
        // being added; the added POI itself is left out.
        ArrayList<Poi> neighbours = new ArrayList<>();
        // This join uses the guide flagged zisselected=1 rather than the city's guide, and only
        // takes POIs whose city belongs to that guide.
        String joins = " LEFT JOIN zguide ON zguide.zisselected=1  LEFT JOIN ZPERIODTYPECONFITEM ON zguide.ZPERIODTYPECONF= ZPERIODTYPECONFITEM.ZPERIODTYPECONF  LEFT JOIN zvisit ON ztrip.z_pk=zvisit.ztrip AND zvisit.zperiodtype=ZPERIODTYPECONFITEM.zperiodtype  left join zcity city on city.zguide=zguide.zidmtrip  LEFT JOIN ZPOI ON zpoi.zcity=city.zidmtrip AND ( (ZVISIT.ZPOI>0 AND ZPOI.zidmtrip=ZVISIT.ZPOI) OR (ZVISIT.zpoiidshare>0 AND ZPOI.zidshare=ZVISIT.zpoiidshare) OR (ifnull(ZVISIT.zpoiidlocal,'')!='' AND ZPOI.zidlocal=ZVISIT.zpoiidlocal )  )  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + SqlFragments.joinCategoryTranslation("ZPOI.ZCATEGORY") + SqlFragments.joinCityArea("ZPOI.ZCITYAREA")
                + SqlFragments.joinPoiTranslation("zpoi.zidmtrip")
                + " LEFT JOIN zpicture ON (zpoi.zpicture>0 and zpoi.zpicture=zpicture.zpoi  or zpoi.zidshare>0  and zpoi.zidshare=zpicture.zpoiidshare  or ifnull(zpoi.zidlocal,'')!='' and zpoi.zidlocal=zpicture.zpoiidlocal) ";
        // Joins NEARBY_COLUMNS with commas so the same projection can be repeated in all three
        // parts of the UNION.
        StringBuilder columnList = new StringBuilder();
        int length = LocalizedColumn.NEARBY_COLUMNS.length;
        for (int i = 0; i < length; i++) {
            columnList.append(LocalizedColumn.NEARBY_COLUMNS[i]);
            if (i < length - 1) {
                columnList.append(",");
            }
        }
        // This alias is what the outer ORDER BY of the UNION sorts on.
        columnList.append(",").append("ZPERIODTYPECONFITEM.zposition AS zperiodtype_zposition");
        columnList.append(",ZVISIT.ZPERIODTYPE AS ZVISIT_ZPERIODTYPE,ZVISIT.ZORDERINPERIOD AS ZVISIT_ZORDERINPERIOD"); // read below and ordered by
        // The condition deliberately ends with "ZPERIODTYPECONFITEM.zposition " so that "<", "="
        // or ">" plus the target position can be appended for each part of the UNION.
        String sb = " ztrip.zismain=1  AND zguide.zisselected=1  AND ZVISIT.ZDAYNUMBER=" + dayNumber
                + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND ZPERIODTYPECONFITEM.zposition ";
        // The position of the target period in the selected guide's configuration, or -1 when it
        // isn't configured or the lookup fails.
        int periodTypePosition = getPeriodTypePosition(periodType, database);
        // Declared outside the try so that the finally block can close it.
        Cursor cursor = null;
        try {
            // Without a location nothing is read, neighbours stays empty and the visit ends up at
            // order 1.
            org.mapsforge.core.GeoPoint loadLocation = Poi.loadLocation(poiId, database);
            if (loadLocation != null) {
                String columns = columnList.toString();
                // Three SELECTs are combined: the visit with the highest order among all
                // earlier-position periods, every visit of the target position, and the visit with
                // the lowest order among all later positions. With target position 2 and positions
                // 1 to 3, that is the last visit of position 1, all of position 2 and the first of
                // position 3, sorted by position and order.
                String query = " SELECT * FROM ( SELECT " + columns + " FROM ztrip " + joins + " WHERE " + sb
                        + "<" + periodTypePosition
                        + " order by zvisit.zorderinperiod desc LIMIT 1 ) UNION SELECT * FROM ( SELECT "
                        + columns + " FROM ztrip " + joins + " WHERE " + sb + "=" + periodTypePosition
                        + " ) UNION SELECT * FROM ( SELECT " + columns + " FROM ztrip " + joins + " WHERE "
                        + sb + ">" + periodTypePosition
                        + " order by zvisit.zorderinperiod asc LIMIT 1 ) order by zperiodtype_zposition , ZVISIT_ZORDERINPERIOD";
                // The query has no placeholders, so no selection arguments are passed.
                cursor = database.rawQuery(query, null);
                while (cursor != null && cursor.moveToNext()) {
                    // Unlike loadVisitList, columns are read with plain getColumnIndex here, so
                    // they must all be present in NEARBY_COLUMNS or the aliases added above.
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
                    Poi poi = new Poi(id);
                    poi.mtripId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
                    poi.name = name;
                    // priority is reused here to carry the visit's period type and sortOrder2 its
                    // zorderinperiod. The insertion loop below compares priority with periodType.
                    poi.priority = cursor.getInt(cursor.getColumnIndex("ZVISIT_ZPERIODTYPE"));
                    // Order within the period; the insertion loop adds one to it to name the slot
                    // after this neighbour.
                    poi.sortOrder2 = cursor.getInt(cursor.getColumnIndex("ZVISIT_ZORDERINPERIOD"));
                    poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
                    poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
                    // lastIndex is reused to carry the day number on each neighbour.
                    poi.lastIndex = dayNumber;
                    // The POI may already be planned that day; leaving it out keeps it from being
                    // measured against itself.
                    if (id != poiId) {
                        // Straight-line distance from the POI being added; every slot score below
                        // is built from these values.
                        poi.distance = LocationUtils.distanceBetween(loadLocation.getLatitude(), loadLocation.getLongitude(),
                                poi.getLatitude(), poi.getLongitude());
                        // neighbours keeps the query's order, by period position and then order in
                        // period, which the pair walk depends on.
                        neighbours.add(poi);
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        // Scores candidate slots and keeps the smallest: the slot before the first neighbour
        // scores that neighbour's distance when it is in the target period, and the slot between
        // each consecutive pair scores the extra distance of the detour. A later slot replaces an
        // earlier one only when its score is strictly smaller, so ties keep the earlier slot.
        double bestDistance = Double.MAX_VALUE;
        // The iterator moves a two-element window (current, next) along neighbours, so each
        // element is read once.
        Iterator<Poi> it = neighbours.iterator();
        // next carries the right-hand element of the window into the following iteration.
        Poi next = null;
        // index is 0 only on the first pass, which is when the first two elements are read.
        int index = 0;
        // 0 stands for the slot before the first neighbour; it is raised to 1 after the loop.
        int bestOrder = 0;
        // The loop ends when the iterator runs out, so the last element is only ever used as the
        // right-hand side of a pair, unless the list holds a single POI.
        while (it.hasNext()) {
            Poi current;
            // The first pass reads up to two elements; with a single neighbour, next stays null.
            if (index == 0) {
                current = it.next();
                if (it.hasNext()) {
                    next = it.next();
                }
            } else if (it.hasNext() && next != null) {
                Poi following = it.next();
                current = next;
                next = following;
            } else if (it.hasNext()) {
                current = it.next();
                next = null;
            } else {
                current = null;
                next = null;
            }
            // Scores the slot before the first neighbour, used only when that neighbour is in the
            // target period; bestDistance starts at Double.MAX_VALUE, so any real distance wins
            // and bestOrder stays 0.
            if (current != null && current.priority == periodType && index == 0) {
                double min = Math.min(bestDistance, current.distance);
                if (min != bestDistance) {
                    bestOrder = 0;
                }
                bestDistance = min;
            }
            // A lone neighbour in another period stops the search; in the same period its distance
            // updates the best score while the slot stays at the front.
            if (current != null && next == null) {
                // A neighbour from another period does not give a slot inside the target period,
                // so the search ends here.
                if (current.priority != periodType) {
                    break;
                }
                // The front slot was already scored with this distance on the first pass, so this
                // only repeats that score.
                bestDistance = Math.min(bestDistance, current.distance);
            } else if (current != null && next != null) {
                // detour added by inserting the POI between current and next
                double gap = LocationUtils.distanceBetween(current.getLatitude(), current.getLongitude(), next.getLatitude(),
                        next.getLongitude());
                // Detour = distance to current + distance to next - distance from current to next.
                // With 2 km to A, 3 km to B and A to B 4 km apart, the score is 1 km, which beats
                // the front slot's 2 km.
                double min = Math.min(bestDistance, current.distance + next.distance - gap);
                // Taking current.sortOrder2 + 1 places the new visit right after current. If
                // current belongs to an earlier period, its order value is still used as the slot.
                int order = current.sortOrder2 + 1;
                // The score before this pair is kept so a strictly smaller one can be detected; an
                // equal score leaves bestOrder unchanged.
                double previous = bestDistance;
                bestDistance = min;
                // Continuing the example, A with order 1 gives bestOrder 2, and the POI goes
                // between A and B.
                if (min != previous) {
                    bestOrder = order;
                }
            }
            index++;
        }
        // Turns the front slot (0) into order 1; with bestOrder 2 from the example, order stays 2.
        int order = Math.max(1, bestOrder);
        Cursor visitsCursor = null;
        try {
            // Passing order - 1 picks every visit in the target period with order >= order, the
            // POI itself excluded; in the example B (order 2) is returned and moved to 3.
            visitsCursor = getVisitsAfterOrder(poiId, dayNumber, periodType, order - 1, database);
            // The current user id feeds visitOwnerFilter inside insertVisit, so only shared or own
            // visits are shifted.
            int userId = AppPreferences.getUserId(database.context);
            while (visitsCursor != null && visitsCursor.moveToNext()) {
                // insertVisit updates the existing row identified by its POI key, day, period and
                // trip, writing its order plus one; rows come back in ascending order, so each
                // moves one step down.
                insertVisit(visitsCursor.getInt(visitsCursor.getColumnIndex("ZA_ZIDMTRIP")),
                        visitsCursor.getInt(visitsCursor.getColumnIndex("ZA_ZIDSHARE")),
                        visitsCursor.getString(visitsCursor.getColumnIndex("ZA_ZIDLOCAL")),
                        visitsCursor.getInt(visitsCursor.getColumnIndex("ZVISIT_ZORDERINPERIOD")) + 1, dayNumber,
                        visitsCursor.getInt(visitsCursor.getColumnIndex("ZVISIT_ZPERIODTYPE")), tripId, userId, database);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(visitsCursor);
        }
        // Runs after the shift so that the chosen order is free for the new visit; a failed shift
        // is only logged and the insert still happens.
        boolean added = insertPoiVisit(poiId, dayNumber, periodType, order, tripId, marker, database);
        // Clears the Trip cache because the day's visits have changed.
        Trip.clearCache();
        if (added) {
            Analytics.logEvent("Add visit to trip");
        }
        return added;
    }

    private static int getPeriodTypePosition(int periodType, Database database) {
        // The lookup uses the guide flagged zisselected=1, the same one addNearestVisit's
        // neighbour query uses, so the positions compare consistently.
        try (Cursor cursor = database.rawQuery("SELECT  ZPERIODTYPECONFITEM.zposition  FROM zperiodtype LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.zperiodtype=zperiodtype.zidmtrip LEFT JOIN zguide ON zguide.ZPERIODTYPECONF= ZPERIODTYPECONFITEM.ZPERIODTYPECONF WHERE  zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF AND zguide.zisselected=1 AND zperiodtype.zidmtrip= "
                .concat(String.valueOf(periodType)), null)) {
            // The first matching row wins; no row means the period isn't configured for the
            // selected guide.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            // Both failure and a missing row give -1; with -1 the neighbour query's position
            // comparisons work against that value.
            return -1;
        }
        return -1;
    }

    private static Cursor getVisitsAfterOrder(int poiId, int dayNumber, int periodType, int minOrder, Database database) {
        Cursor cursor;
        try {
            // Excludes visits of the POI being placed, matched through whichever key the visit
            // uses. ifnull turns a missing POI into -1 or '-1', so the inequality is true and the
            // visit stays; a bare NULL would make the comparison NULL and drop every row.
            String otherPoiFilter = " case WHEN ZVISIT.ZPOI>0 THEN  ifnull((select zidmtrip from zpoi where z_pk= " + poiId
                    + "),-1) !=ZVISIT.ZPOI  ELSE  case WHEN ZVISIT.zpoiidshare>0  then  ifnull((select zidshare from zpoi where z_pk= "
                    + poiId + "),-1)!=ZVISIT.zpoiidshare  ELSE  ifnull((select zidlocal from zpoi where z_pk= " + poiId
                    + "),'-1')!=ZVISIT.zpoiidlocal  END  END ";
            // Reads visits of the main trip (ztrip.zismain=1) rather than a given trip id, limited
            // to one day, one period and orders above minOrder, sorted ascending so that callers
            // shift rows in order.
            cursor = database.queryJoined("ztrip",
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ",
                    new String[]{"ZPOI.Z_PK AS _id", "ZPOI.ZIDSHARE AS ZA_ZIDSHARE", "ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP",
                            "ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL", "ZVISIT.ZORDERINPERIOD AS ZVISIT_ZORDERINPERIOD",
                            "ZVISIT.zperiodType AS ZVISIT_ZPERIODTYPE"},
                    "ztrip.zismain=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND " + otherPoiFilter
                            + " AND ZVISIT.ZDAYNUMBER=" + dayNumber + " AND ZVISIT.zperiodType=" + periodType
                            + " AND ZVISIT.ZORDERINPERIOD >" + minOrder,
                    new String[0], "ZVISIT_ZORDERINPERIOD");
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            cursor = null;
        }
        return cursor;
    }

    private static boolean insertVisit(int mtripId, int shareId, String localId, int order, int dayNumber, int periodType,
            int tripId, int userId, Database database) {
        // Updates an existing ZVISIT row with a new order, period and day; it never inserts. The
        // row is found by trip, day, period, owner and one POI key, taken in the order mtrip id,
        // share id, local id.
        ContentValues contentValues = new ContentValues();
        boolean updated = false;
        try {
            contentValues.put("zorderinperiod", Integer.valueOf(order));
            contentValues.put("zperiodType", Integer.valueOf(periodType));
            contentValues.put("zdayNumber", Integer.valueOf(dayNumber));
            SharePostDao.setTimestamps(true, contentValues);
            // A positive mtrip id takes priority; the share and local ids are only used when it is
            // missing.
            if (mtripId > 0) {
                updated = database.update("zvisit",
                        "ztrip=" + tripId + " AND ZPOI=" + mtripId + " AND zdayNumber=" + dayNumber + " AND zperiodType="
                                + periodType + " AND " + visitOwnerFilter(userId), contentValues) > 0;
            } else if (shareId > 0) {
                // The share id is used only when there is no mtrip id.
                updated = database.update("zvisit",
                        "ztrip=" + tripId + " AND ZPOIIDSHARE=" + shareId + " AND zdayNumber=" + dayNumber
                                + " AND zperiodType=" + periodType + " AND " + visitOwnerFilter(userId), contentValues) > 0;
            } else {
                // An empty local id means the row can't be identified, so no update runs and false
                // is returned; the local id is quoted with sqlEscapeString because it is text.
                updated = !StringUtils.isEmpty(localId) && database.update("zvisit",
                        "ztrip=" + tripId + " AND ZPOIIDLOCAL=" + DatabaseUtils.sqlEscapeString(localId)
                                + "  AND zdayNumber=" + dayNumber + " AND zperiodType=" + periodType + " AND "
                                + visitOwnerFilter(userId), contentValues) > 0;
            }
            // Active trips are touched only when at least one row changed.
            if (updated) {
                Trip.touchActiveTrips(database);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        } finally {
            // Cleared in finally whatever the outcome; the values are not reused afterwards.
            contentValues.clear();
        }
        return updated;
    }

    private static boolean insertPoiVisit(int poiId, int dayNumber, int periodType, int order, int tripId, MainScreen marker,
            Database database) {
        // Both a positive POI key and a positive period id are required; otherwise nothing is
        // saved and false is returned.
        if (poiId > 0 && periodType > 0) {
            try {
                // The record names its POI only by local primary key; the -1 and null values mark
                // the mtrip, share and local ids as unset.
                VisitRecord record = new VisitRecord();
                record.dayNumber = dayNumber;
                record.periodType = periodType;
                record.orderInPeriod = order;
                record.poiPk = poiId;
                // -1 is the value this file uses for an unset numeric POI key, in this method and
                // in addPoiVisit.
                record.poiMtripId = -1;
                record.poiShareId = -1;
                record.poiLocalId = null;
                record.tripId = tripId;
                record.createdAt = StringUtils.currentTimestamp();
                record.updatedAt = StringUtils.currentTimestamp();
                record.creatorId = AppPreferences.getUserId(database.context);
                // The record is saved through IndexImporter with true; createEmptyVisits instead
                // passes false and flushes afterwards.
                IndexImporter.getInstance(database.context).save(record, true);
                // Recomputes the POI's used-in-trip state now that it has a visit.
                Poi.refreshUsedInTrip(poiId, false, database);
                Trip.touchActiveTrips(database);
                // Analytics run only when a screen is passed, so internal callers can add visits
                // without tracking.
                if (marker != null) {
                    Poi poi = Poi.findById(poiId, database);
                    if (poi != null) {
                        new EventBuilder().put("item_id", poi.mtripId).put("item_name", poi.name).put("type", "visit")
                                .put("item_category", "itinerary");
                        // The event category is the POI's category name, looked up from its
                        // category id.
                        AnalyticsTracker.trackEvent(CategoryStat.getCategoryName(poi.categoryId, database),
                                "add_to_itinerary", poi.name, false, false, database.context);
                    }
                }
                return true;
            } catch (Throwable th) {
                AppUtils.logError(th, false);
                return false;
            }
        }
        return false;
    }

    public static String visitOwnerFilter(int userId) {
        // SQL predicate for visit ownership: rows whose ZCREATORID is null or -1 match every user,
        // other rows only their creator. For userId 7, creators null, -1 and 7 match and 9
        // doesn't. The SQL must have the ZVISIT alias in scope.
        return " ( ifnull(ZVISIT.ZCREATORID,-1)==-1 or ZVISIT.ZCREATORID=" + userId + ")";
    }

    public static boolean addPoiVisit(int mtripId, int shareId, int dayNumber, int periodType, int order, int tripId,
            Database database) {
        // && binds tighter than ||, so this rejects when both ids are non-positive or when the
        // period is non-positive; mtripId 0 with shareId 5 and period 2 passes.
        if (mtripId <= 0 && shareId <= 0 || periodType <= 0) {
            return false;
        }
        try {
            VisitRecord record = new VisitRecord();
            record.dayNumber = dayNumber;
            record.periodType = periodType;
            record.orderInPeriod = order;
            // The local primary key is unknown here, so the visit is keyed only by mtrip and share
            // ids.
            record.poiPk = -1;
            record.poiMtripId = mtripId;
            record.poiShareId = shareId;
            record.poiLocalId = null;
            record.tripId = tripId;
            record.createdAt = StringUtils.currentTimestamp();
            record.updatedAt = StringUtils.currentTimestamp();
            record.creatorId = AppPreferences.getUserId(database.context);
            // Saved through IndexImporter with the same true flag as insertPoiVisit.
            IndexImporter.getInstance(database.context).save(record, true);
            // The used-in-trip state is refreshed through the mtrip id.
            Poi.refreshUsedInTripByMtripId(mtripId, database);
            Trip.touchActiveTrips(database);
            return true;
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return false;
        }
    }

    public static boolean deleteVisitsForPoi(int poiId, Database database) {
        try {
            // Deletes the POI's visits in every trip and for every creator, whichever key they
            // use. The three placeholders all take the same POI primary key, one for each key
            // subquery.
            database.execute(" delete from ZVISIT  where  (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk=? )) OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=? )) OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk=? )))",
                    new String[]{String.valueOf(poiId), String.valueOf(poiId), String.valueOf(poiId)});
            // Trips are touched even when no row was deleted, since execute gives no row count
            // here.
            Trip.touchActiveTrips(database);
            return true;
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return false;
        }
    }

    public static boolean updateVisitDay(int visitId, int dayNumber, Database database) {
        ContentValues contentValues = new ContentValues();
        boolean updated = false;
        try {
            // Only the day changes; period and order in period stay as they were.
            contentValues.put("ZDAYNUMBER", Integer.valueOf(dayNumber));
            // Matched by visit primary key alone, so the owner filter is not applied and active
            // trips are not touched.
            if (database.update("ZVISIT", "Z_PK=".concat(String.valueOf(visitId)), contentValues) > 0) {
                updated = true;
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        } finally {
            contentValues.clear();
        }
        return updated;
    }

    public static Cursor getVisitsForDayRange(int dayNumber, int fromPeriodType, int toPeriodType, Database database) {
        try {
            // Returns visits of the main, active, non-template trip for one day whose period id
            // lies in the inclusive range, compared by numeric id rather than configured position.
            // Because the active and hidden checks sit in the POI join's ON clause, visits of
            // hidden POIs still come back with null POI columns. The WHERE clause uses the ZVISIT_
            // aliases defined by VISIT_COLUMNS.
            return database.queryJoined("ztrip",
                    " left join zguide on zguide.zisselected=1  LEFT JOIN ZVISIT ON zvisit.ztrip=ztrip.z_pk left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + SqlFragments.joinCategoryTranslation("ZPOI.ZCATEGORY"),
                    LocalizedColumn.VISIT_COLUMNS,
                    " ztrip.zismain=1 AND ZTRIP.zisactive=1 AND ZTRIP.ZISTEMPLATE!=1 AND ZVISIT_ZDAYNUMBER = " + dayNumber
                            + " AND ZVISIT_ZPERIODTYPE >= " + fromPeriodType + " AND ZVISIT_ZPERIODTYPE <= " + toPeriodType,
                    null, "ZVISIT_ZDAYNUMBER ASC, ZVISIT_ZORDERINPERIOD ASC ");
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return null;
        }
    }

    public static boolean addVisitAfterLast(int poiId, int dayNumber, int periodType, int tripId, MainScreen marker,
            Database database) {
        // A non-positive POI key or period id returns false without a query.
        if (poiId > 0 && periodType > 0) {
            try {
                // Appends at the end of the period: orders 1, 2 and 5 give 6, and an empty period
                // gives 0 + 1 = 1.
                return insertPoiVisit(poiId, dayNumber, periodType,
                        getLastVisitOrder(dayNumber, periodType, tripId, database) + 1, tripId, marker, database);
            } catch (Throwable th) {
                AppUtils.logError(th, false);
                return false;
            }
        }
        return false;
    }

    public static int getLastVisitOrder(int dayNumber, int periodType, int tripId, Database database) {
        Cursor cursor = null;
        try {
            // The ORDER BY is appended to the selection text so the first row carries the highest
            // order.
            cursor = database.query("zvisit", new String[]{"zorderinperiod"},
                    "ztrip=" + tripId + " AND zdaynumber=" + dayNumber + " AND zperiodType= " + periodType
                            + "  order by  zorderinperiod DESC ", null);
            // Only the first row is read; that is the period's last order.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return 0;
    }

    public static boolean createEmptyVisits(int poiId, int dayCount, int periodType, int tripId, Database database) {
        if (poiId > 0 && periodType > 0) {
            try {
                // Creates one visit per day from 1 to dayCount - 1, since the bound is exclusive;
                // dayCount 4 gives days 1, 2 and 3, and dayCount 1 or less creates none but still
                // refreshes and returns true.
                for (int day = 1; day < dayCount; day++) {
                    VisitRecord record = new VisitRecord();
                    record.dayNumber = day;
                    record.periodType = periodType;
                    // Every generated visit has order 0 within its period.
                    record.orderInPeriod = 0;
                    record.poiPk = poiId;
                    record.poiMtripId = -1;
                    record.poiShareId = -1;
                    record.poiLocalId = null;
                    record.tripId = tripId;
                    record.updatedAt = record.createdAt = StringUtils.currentTimestamp();
                    record.creatorId = AppPreferences.getUserId(database.context);
                    // Each record is saved with false, and flush() follows once after the loop
                    // instead of writing per record as the single-visit paths do.
                    IndexImporter.getInstance(database.context).save(record, false);
                }
                // The flush must come before the used-in-trip refresh so the new visits exist when
                // it reads them.
                IndexImporter.getInstance(database.context).flush();
                Poi.refreshUsedInTrip(poiId, false, database);
                Trip.touchActiveTrips(database);
                return true;
            } catch (Throwable th) {
                AppUtils.logError(th, false);
                return false;
            }
        }
        return false;
    }

    public static boolean removeVisit(int poiId, int dayNumber, int periodType, boolean refreshUsed, boolean notifyChange,
            int tripId, boolean touchTrip, MainScreen marker, Database database) {
        boolean deleted = false;
        try {
            // Deletes the POI's visit on one day and period of one trip, through any of its three
            // keys, and only when it is shared or owned by the current user. The returned flag is
            // whatever database.delete reports.
            deleted = database.delete("zvisit",
                    " zperiodType=" + periodType + " AND zdaynumber=" + dayNumber + " AND ztrip=" + tripId + " AND "
                            + visitOwnerFilter(AppPreferences.getUserId(database.context))
                            + " AND (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk=" + poiId
                            + " )) OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=" + poiId
                            + " )) OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk="
                            + poiId + " )))",
                    null);
            // The flags let batch callers skip the used-in-trip refresh and the trip touch for
            // each item and do them once afterwards.
            if (refreshUsed) {
                Poi.refreshUsedInTrip(poiId, notifyChange, database);
            }
            if (touchTrip) {
                Trip.touchActiveTrips(database);
            }
            // Tracking runs only when a screen is passed; the POI lookup happens after the delete,
            // on the POI table, which this method doesn't change.
            if (marker != null) {
                Poi poi = Poi.findById(poiId, database);
                String itemName = "";
                String category;
                // A missing POI gives an empty category, and the item name falls back to the id
                // text when poiId >= 0.
                if (poi == null) {
                    category = "";
                } else {
                    category = CategoryStat.getCategoryName(poi.categoryId, database);
                }
                new EventBuilder().put("type", "visit").put("item_category", category)
                        .put("item_id", poi != null ? poi.mtripId : -1).put("item_name", poi != null ? poi.name : "");
                // With POI 42 missing from the table, the event name becomes "42".
                if (poi != null) {
                    itemName = poi.name;
                } else if (poiId >= 0) {
                    itemName = "" + poiId;
                }
                AnalyticsTracker.trackEvent(category, "delete_from_itinerary", itemName, false, false, database.context);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        } finally {
            // Logged in finally, so the event is sent even when the delete throws.
            if (notifyChange) {
                Analytics.logEvent("Removed visit from trip");
            }
        }
        return deleted;
    }

    public static boolean deleteAccommodationVisits(int tripId, Database database) {
        boolean deleted = false;
        try {
            // Removes every visit of the trip whose period is flagged as accommodation, for every
            // creator.
            deleted = database.delete("zvisit",
                    "ztrip=" + tripId + " AND zperiodType IN (SELECT zidmtrip FROM ZPERIODTYPE WHERE ZISACCOMMODATION=1) ",
                    null);
            // Trips are touched even when nothing matched.
            Trip.touchActiveTrips(database);
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }
        return deleted;
    }

    public static boolean deleteVisitsAfterDay(double day, int tripId, Database db) {
        try {
            // The day is a double concatenated into SQL, so 3.0 becomes "zdaynumber>3.0" and
            // removes day 4 onward, while 2.5 removes day 3 onward; only shared visits or the
            // user's own are deleted.
            boolean result = db.delete("zvisit",
                    "ztrip=" + tripId + " AND zdaynumber>" + day + " AND " + visitOwnerFilter(AppPreferences.getUserId(db.context)),
                    null);
            // Trips are touched only when the delete reports a change.
            if (result) {
                Trip.touchActiveTrips(db);
            }
            return result;
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    public static List<String[]> getAccommodationRows(Database database, Poi currentPoi) {
        List<String[]> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = queryAccommodations(database, currentPoi);
            // The date format follows the device settings for the given context.
            DateFormat t = AppUtils.getDateFormat(database.context);
            Calendar calendar = Calendar.getInstance();
            // Each row gives 11 strings: start date, end date, nights, reservation code, room
            // type, comments, tags, check-in, check-out, benefits and cancellation conditions;
            // callers index them by position.
            while (cursor != null && cursor.moveToNext()) {
                long startDate = cursor.getLong(cursor.getColumnIndex("ZACCO_ZSTARTDATE"));
                long endDate = cursor.getLong(cursor.getColumnIndex("ZACCO_ZENDDATE"));
                // Stored dates pass through StringUtils.toLocalTime before formatting, and the
                // same conversion is used in the stay and detail readers.
                calendar.setTimeInMillis(StringUtils.toLocalTime(startDate, true));
                String startDay = t.format(calendar.getTime());
                calendar.setTimeInMillis(StringUtils.toLocalTime(endDate, true));
                String endDay = t.format(calendar.getTime());
                // Times are stored as "HH:mm" and shown in the device's 12- or 24-hour style;
                // stored "15:30" becomes "3:30 PM" in 12-hour mode with an English locale.
                SimpleDateFormat timeFormat = new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(database.context) ? "HH:mm" : "h:mm a", AppPreferences.getLocale(database.context));
                // Parses the stored value; it uses the same locale as the display format.
                SimpleDateFormat storedTimeFormat = new SimpleDateFormat("HH:mm", AppPreferences.getLocale(database.context));
                String checkIn = cursor.getString(cursor.getColumnIndex("ZACCO_ZCHECKINTIME"));
                String checkOut = "";
                // Empty or unparsable check-in text becomes an empty string, so the column never
                // holds raw stored text.
                if (!StringUtils.isEmpty(checkIn)) {
                    try {
                        checkIn = timeFormat.format(storedTimeFormat.parse(checkIn));
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                        checkIn = "";
                    }
                } else {
                    checkIn = "";
                }
                // Check-out starts as empty and keeps that value when the text is missing or fails
                // to parse.
                String rawCheckOut = cursor.getString(cursor.getColumnIndex("ZACCO_ZCHECKOUTTIME"));
                if (!StringUtils.isEmpty(rawCheckOut)) {
                    try {
                        checkOut = timeFormat.format(storedTimeFormat.parse(rawCheckOut));
                    } catch (Exception e2) {
                        AppUtils.logError(e2, false);
                    }
                }
                String tags = cursor.getString(cursor.getColumnIndex("ZACC_TAG"));
                // Nights is at least 1: a start and end on the same day give 0 days, shown as "1".
                list.add(new String[]{startDay, endDay,
                        String.format("%d", new Object[]{Integer.valueOf(Math.max(1, (int) TimeUtils.daysBetween(startDate, endDate)))}),
                        cursor.getString(cursor.getColumnIndex("ZACCO_zreservation_code")),
                        cursor.getString(cursor.getColumnIndex("ZACCO_ZTYPE_OF_ROOM")),
                        cursor.getString(cursor.getColumnIndex("ZACCO_ZCOMMENTS")), tags, checkIn, checkOut,
                        cursor.getString(cursor.getColumnIndex("ZACCO_ZBENEFITS")),
                        cursor.getString(cursor.getColumnIndex("ZACCO_ZCANCELLATION_CONDITIONS"))});
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return list;
    }

    private static Cursor queryAccommodations(Database database, Poi poi) {
        // Builds the accommodation query by hand; the tag subquery joins the main trip and
        // selected guide only so LANGUAGE can be resolved for tag translations.
        StringBuilder sb = new StringBuilder("SELECT     ZACCOMMODATION.zreservation_code as ZACCO_zreservation_code,ZACCOMMODATION.ZTYPE_OF_ROOM as ZACCO_ZTYPE_OF_ROOM,ZACCOMMODATION.ZSTARTDATE as ZACCO_ZSTARTDATE,ZACCOMMODATION.ZENDDATE as ZACCO_ZENDDATE,ZACCOMMODATION.ZCOMMENTS as ZACCO_ZCOMMENTS,ZACCOMMODATION.ZCHECKINTIME as ZACCO_ZCHECKINTIME,ZACCOMMODATION.ZCHECKOUTTIME as ZACCO_ZCHECKOUTTIME,ZACCOMMODATION.ZBENEFITS as ZACCO_ZBENEFITS,ZACCOMMODATION.ZCANCELLATION_CONDITIONS as ZACCO_ZCANCELLATION_CONDITIONS,ZACCOMMODATION.ZUTCOFFSET as ZACCO_ZUTCOFFSET,( SELECT  group_concat( ");
        sb.append(LocalizedColumn.coalesce("tagtranslation.zname", "ztagtravel.zname"));
        sb.append(", '---###---') FROM ZMODELTRAVELTAG   LEFT JOIN ztagtravel ON ztagtravel.zidShare=ZMODELTRAVELTAG.ztag LEFT JOIN ztrip ON ztrip.zismain = 1  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ");
        sb.append(SqlFragments.joinTagTranslation("ZMODELTRAVELTAG.ztag"));
        // Tag names are joined by '---###---', the same separator travelTagsColumn uses for
        // visits.
        sb.append(" WHERE    ZACCOMMODATION.zidmtrip=ZMODELTRAVELTAG.zmodelid AND ZMODELTRAVELTAG.zmodeltype='accommodation' ) as ZACC_TAG FROM ZACCOMMODATION  left join zvoyage on zvoyage.zismain=1 ");
        // Only accommodations of the main voyage are read.
        sb.append(" WHERE  ZACCOMMODATION.zvoyageid=zvoyage.zidmtrip ");
        // The POI is matched by mtrip id first, then local id, then share id; the first key that
        // is set decides the filter.
        if (poi.mtripId > 0) {
            sb.append(" AND ZACCOMMODATION.ZPOI=");
            sb.append(poi.mtripId);
        } else if (!StringUtils.isEmpty(poi.localId)) {
            sb.append(" AND ZACCOMMODATION.ZPOIIDLOCAL=");
            sb.append(DatabaseUtils.sqlEscapeString(poi.localId));
        } else if (poi.shareId > 0) {
            sb.append(" AND ZACCOMMODATION.ZPOIIDSHARE=");
            sb.append(poi.shareId);
        } else {
            sb.append(" ");
        }
        // Sorted by start date so that stays come out in chronological order.
        sb.append(" order by ZACCOMMODATION.ZSTARTDATE asc ");
        return database.rawQuery(sb.toString(), null);
    }

    public static List<AccommodationStay> getAccommodationStays(Database database, Poi poi) {
        List<AccommodationStay> list = new ArrayList<>();
        // try-with-resources closes the cursor; failures are logged and the stays read so far are
        // returned.
        try (Cursor cursor = queryAccommodations(database, poi)) {
            Calendar calendar = Calendar.getInstance();
            while (cursor != null && cursor.moveToNext()) {
                long startMillis = getLongColumn(cursor, "ZACCO_ZSTARTDATE");
                long endMillis = getLongColumn(cursor, "ZACCO_ZENDDATE");
                // Converted with the same toLocalTime call the other accommodation readers use, so
                // dates match across the screens.
                calendar.setTimeInMillis(StringUtils.toLocalTime(startMillis, true));
                Date start = calendar.getTime();
                calendar.setTimeInMillis(StringUtils.toLocalTime(endMillis, true));
                Date end = calendar.getTime();
                // Null when the column is null, so callers can tell a missing offset from an
                // offset of 0.
                Double utcOffset = null;
                // isNull is checked first because reading a null column as a double would not be
                // distinguishable from 0.
                if (!cursor.isNull(cursor.getColumnIndex("ZACCO_ZUTCOFFSET"))) {
                    utcOffset = getDoubleColumn(cursor, "ZACCO_ZUTCOFFSET");
                }
                list.add(new AccommodationStay(new Date[]{start, end}, utcOffset));
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }
        return list;
    }

    public static List<String[]> getAccommodationDetails(Database database, Poi poi) {
        List<String[]> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = queryAccommodations(database, poi);
            Calendar calendar = Calendar.getInstance();
            // Each row gives 9 strings: check-in and check-out as epoch millis text, nights,
            // reservation code, room type, comments, tags, benefits and cancellation conditions;
            // unlike getAccommodationRows the times are merged into the dates.
            while (cursor != null && cursor.moveToNext()) {
                long startDate = getLongColumn(cursor, "ZACCO_ZSTARTDATE");
                long endDate = getLongColumn(cursor, "ZACCO_ZENDDATE");
                // Read per row and reused below to decide which calendar fields receive the
                // check-out time.
                boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(database.context);
                // The stored time text is parsed with the device-dependent pattern built here.
                SimpleDateFormat timeFormat = new SimpleDateFormat(is24HourFormat ? "HH:mm" : "hh:mm",
                        AppPreferences.getLocale(database.context));
                // The calendar starts at the stay's local start date; the check-in time, if any,
                // is written over its time fields.
                calendar.setTimeInMillis(StringUtils.toLocalTime(startDate, true));
                // Database.getString looks the column up by name, so a null value leaves the date
                // untouched.
                String timeText = Database.getString(cursor, "ZACCO_ZCHECKINTIME");
                // Without a check-in time the start date is used as it is.
                if (!StringUtils.isEmpty(timeText)) {
                    try {
                        Calendar checkInTime = Calendar.getInstance();
                        checkInTime.setTime(timeFormat.parse(timeText));
                        // The parsed check-in time is merged into the stay's start date; a start
                        // at local midnight with check-in "15:00" gives 15:00 that day.
                        calendar.set(Calendar.HOUR, checkInTime.get(Calendar.HOUR));
                        calendar.set(Calendar.MINUTE, checkInTime.get(Calendar.MINUTE));
                        calendar.set(Calendar.AM_PM, checkInTime.get(Calendar.AM_PM));
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                        // A parse failure resets the calendar to the plain start date, discarding
                        // any partly set fields.
                        calendar.setTimeInMillis(StringUtils.toLocalTime(startDate, true));
                    }
                }
                // Stored as millisecond text so that callers can rebuild a Date.
                String checkIn = "" + calendar.getTime().getTime();
                // The calendar is reused: it is reset to the end date before the check-out time is
                // applied.
                calendar.setTimeInMillis(StringUtils.toLocalTime(endDate, true));
                timeText = Database.getString(cursor, "ZACCO_ZCHECKOUTTIME");
                if (!StringUtils.isEmpty(timeText)) {
                    try {
                        Calendar checkOutTime = Calendar.getInstance();
                        checkOutTime.setTime(timeFormat.parse(timeText));
                        // In 12-hour mode the hour and AM/PM are copied separately; in 24-hour
                        // mode HOUR_OF_DAY carries both.
                        if (!is24HourFormat) {
                            calendar.set(Calendar.HOUR, checkOutTime.get(Calendar.HOUR));
                            calendar.set(Calendar.AM_PM, checkOutTime.get(Calendar.AM_PM));
                        } else {
                            calendar.set(Calendar.HOUR_OF_DAY, checkOutTime.get(Calendar.HOUR_OF_DAY));
                        }
                        calendar.set(Calendar.MINUTE, checkOutTime.get(Calendar.MINUTE));
                    } catch (Exception e2) {
                        AppUtils.logError(e2, false);
                        // On a parse failure the plain end date is kept.
                        calendar.setTimeInMillis(StringUtils.toLocalTime(endDate, true));
                    }
                }
                // Check-out, like check-in, is given as epoch millis text.
                String checkOut = "" + calendar.getTime().getTime();
                String tags = Database.getString(cursor, "ZACC_TAG");
                // Nights is at least 1, as in getAccommodationRows.
                list.add(new String[]{checkIn, checkOut,
                        String.format("%d", new Object[]{Integer.valueOf(Math.max(1, (int) TimeUtils.daysBetween(startDate, endDate)))}),
                        Database.getString(cursor, "ZACCO_zreservation_code"),
                        Database.getString(cursor, "ZACCO_ZTYPE_OF_ROOM"),
                        Database.getString(cursor, "ZACCO_ZCOMMENTS"), tags,
                        Database.getString(cursor, "ZACCO_ZBENEFITS"),
                        Database.getString(cursor, "ZACCO_ZCANCELLATION_CONDITIONS")});
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return list;
    }

    public static boolean reorderOrderUpdate(Database database, int poiId, int order, int dayNumber, int periodType, int tripId) {
        try {
            // Sets the order of one POI's visit within a trip day and period, for shared or own
            // visits; the first placeholder is the order and the next three are the POI key, one
            // for each key subquery. It returns true whenever the statement runs without throwing
            // and does not check whether a row matched.
            database.execute(" update ZVISIT set zorderinperiod = ?  where  ztrip = " + tripId + " AND zdayNumber = " + dayNumber
                            + " AND zperiodtype=" + periodType + " AND " + visitOwnerFilter(AppPreferences.getUserId(database.context))
                            + " AND (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk=? )) OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=? )) OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk=? )))",
                    new String[]{String.valueOf(order), String.valueOf(poiId), String.valueOf(poiId), String.valueOf(poiId)});
            // True means only that no exception was thrown.
            return true;
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return false;
        }
    }

    public static boolean visitExists(Database database, int poiId, int dayNumber, int periodType, int tripId) {
        // Looks for any visit of the POI, through any of its three keys, in the trip, day and
        // period, without the owner filter.
        try (Cursor cursor = database.rawQuery(" select z_pk from ZVISIT  where  ztrip = " + tripId + " AND zdayNumber = " + dayNumber
                + " AND zperiodtype=" + periodType + " AND (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk="
                + poiId + " )) OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=" + poiId
                + " )) OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk="
                + poiId + " ))) limit 1", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Visit primary keys are positive, so any row found gives true.
                return cursor.getInt(0) > 0;
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return false;
        }
        return false;
    }

    public static boolean reorderVisitsOfDay(Database database, int dayNumber, int periodType, int tripId) {
        // Adds one to the order of each of the user's shared or own visits in a trip day and
        // period, reading them in ascending order; orders 0, 1, 2 become 1, 2, 3.
        try (Cursor cursor = database.queryOrdered("ZVISIT", new String[]{"z_pk", "zorderinperiod"},
                "zperiodType=" + periodType + " AND zdayNumber=" + dayNumber + " AND ztrip=" + tripId + " AND "
                        + visitOwnerFilter(AppPreferences.getUserId(database.context)), null, "zorderinperiod")) {
            if (cursor != null) {
                // Puts the cursor before the first row so the loop below starts with the lowest
                // order.
                cursor.moveToPosition(-1);
                // One timestamp is taken for the whole batch so every shifted row records the same
                // update time.
                long now = StringUtils.currentTimestamp();
                ContentValues vals = new ContentValues();
                while (cursor.moveToNext()) {
                    // The value comes from column index 1, which is zorderinperiod in the
                    // projection above.
                    vals.put("zorderinperiod", Integer.valueOf(cursor.getInt(1) + 1));
                    // Timestamps are written into vals before each update, so the next row's
                    // values are rebuilt after vals.clear().
                    SharePostDao.setTimestampsAt(true, vals, now);
                    database.update("zvisit", "z_pk=" + cursor.getInt(0), vals);
                    vals.clear();
                }
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }
        return false;
    }

    public static boolean importTrip(int tripShareId, SyncProgressCallback callback, SharePostDao dao, org.json.JSONObject json,
            long startTime, long endTime, org.json.JSONArray descriptions, org.json.JSONArray visits, long fetchTime, int dayOffset,
            int firstDay, int lastDay) {
        // Imports one shared trip from synced JSON: saves tags and descriptions, rebuilds the trip
        // row, then replaces its visits and their tags. For organized voyage types the visits come
        // from main_trip.destinations.visits and only days within [firstDay, lastDay] are kept. It
        // returns true when the import finished without being cancelled.
        String voyageType = json.optString("voyage_type");
        ContentValues values = new ContentValues();
        // These three voyage types switch on organized mode: visits and fetch time are read from
        // main_trip and days are filtered.
        boolean organized = "organized_trip".equalsIgnoreCase(voyageType)
                || "organized_trip_2".equalsIgnoreCase(voyageType)
                || "default_new".equalsIgnoreCase(voyageType);
        // values is cleared after the tag save so that the same ContentValues can be reused below.
        TagDao.saveTags(dao, json.optJSONArray("tags"), values);
        values.clear();
        org.json.JSONObject mainTrip = json.optJSONObject("main_trip");
        org.json.JSONArray visitArray;
        // In organized mode the visits argument is ignored and the main trip's own timestamp
        // replaces fetchTime.
        if (organized && mainTrip != null) {
            visitArray = mainTrip.optJSONObject("destinations").optJSONArray("visits");
            // The replaced fetchTime is the one later stored under LAST_TIME_TRIP_FETCHED.
            fetchTime = mainTrip.optLong("timestamp");
        } else {
            visitArray = visits;
        }
        // Progress total: 3 fixed steps plus one per visit and one per description; 10 visits and
        // 4 descriptions give 17.
        int total = 3;
        if (visitArray != null) {
            total = 3 + visitArray.length();
        }
        // Null description arrays add no steps.
        if (descriptions != null) {
            total += descriptions.length();
        }
        String message = dao.context.getString(R.string.Extracting_data);
        int step;
        // When a callback exists, step 1 is published here, so description progress starts at step
        // 2.
        if (callback != null) {
            callback.publishProgress(new double[]{total, 1.0}, message, null);
            step = 2;
        } else {
            step = 1;
        }
        // Descriptions are committed in their own transaction before any visit is touched.
        dao.beginTransaction();
        DataDownloader.saveDescriptions(descriptions, dao, total, step, callback);
        dao.setTransactionSuccessful();
        dao.endTransaction();
        // Without visits, the method goes straight to storing the fetch time and returns false.
        if (visitArray != null) {
            try {
                Trip trip;
                // An organized trip is built fresh from main_trip with its dates and share id;
                // other trips are loaded by share id.
                if (organized && mainTrip != null) {
                    trip = new Trip();
                    trip.shareId = mainTrip.optInt("trip_id");
                    trip.updatedAt = mainTrip.optLong("timestamp");
                    trip.isMain = true;
                    trip.sharedAt = mainTrip.optLong("timestamp");
                    trip.setStartDate(startTime);
                    trip.setEndDate(endTime);
                } else {
                    // The stored trip is reloaded so its existing fields are kept when saved
                    // again.
                    trip = Trip.loadByShareId(tripShareId, dao);
                }
                // The local key may be missing for a new trip; it is looked up again after saving.
                int tripId = dao.findPkByShareId(tripShareId, "ztrip");
                trip.primaryKey = tripId;
                // Existing visits are cleared before the trip is saved, so the import replaces
                // rather than merges them.
                Trip.clearVisits(tripShareId, dao);
                // Saving creates the trip row when it doesn't exist yet, which is what the lookup
                // below relies on.
                Trip.save(trip, false, false, dao);
                // A new trip only gets a primary key after the save, so the visits need this
                // second lookup.
                if (tripId <= 0) {
                    tripId = dao.findPkByShareId(tripShareId, "ztrip");
                    trip.primaryKey = tripId;
                }
                // All visit rows are written in one transaction.
                dao.beginTransaction();
                // Start times arrive as "HH:mm" and are stored in "h:mm a" form; "14:00" becomes
                // "2:00 PM" in an English locale.
                SimpleDateFormat format12 = new SimpleDateFormat("h:mm a", AppPreferences.getLocale(dao.context));
                SimpleDateFormat format24 = new SimpleDateFormat("HH:mm", AppPreferences.getLocale(dao.context));
                int size = visitArray.length();
                // The loop stops as soon as the callback reports it is no longer running; the rows
                // saved so far are still committed.
                for (int i = 0; i < size && (callback == null || callback.isRunning()); i++) {
                    org.json.JSONObject visit = visitArray.optJSONObject(i);
                    // Days are shifted by dayOffset: day_number 5 with offset 2 gives day 3, kept
                    // when firstDay is 1 and lastDay is 3, while day_number 6 gives 4 and is
                    // skipped.
                    int day = visit.optInt("day_number") - dayOffset;
                    // The day range only applies to organized trips; other trips keep every
                    // shifted day.
                    if (organized && (day < firstDay || day > lastDay)) {
                        continue;
                    }
                    // The start time is normalized before being parsed as "HH:mm".
                    String visitStart = StringUtils.normalize(visit.optString("start_t"));
                    try {
                        if (!StringUtils.isEmpty(visitStart)) {
                            // An unparsable time is logged and kept in its normalized text form.
                            visitStart = format12.format(format24.parse(visitStart));
                        }
                    } catch (Exception e) {
                        AppUtils.logError(e, true);
                    }
                    // The reminder object is stored as its JSON text, or an empty string when it
                    // is absent.
                    org.json.JSONObject reminder = visit.optJSONObject("reminder");
                    int poiId = visit.optInt("poi_id");
                    int userPoiId = visit.optInt("user_poi_id");
                    int periodType = visit.optInt("period_type_id");
                    int order = visit.optInt("order_in_period");
                    String reservationCode = visit.optString("reservation_code");
                    String typeOfRoom = visit.optString("type_of_room");
                    String comments = visit.optString("comments");
                    int duration = visit.optInt("visit_duration");
                    boolean optional = visit.optBoolean("is_optional");
                    String bookingUrl = visit.optString("booking_url");
                    String reminderText;
                    if (reminder != null) {
                        reminderText = reminder.toString();
                    } else {
                        reminderText = "";
                    }
                    // poi_id becomes the mtrip key and user_poi_id the share key of the saved
                    // visit.
                    saveVisitRecord(poiId, userPoiId, day, periodType, order, tripId, reservationCode, typeOfRoom, comments,
                            visitStart, duration, tripShareId, optional, bookingUrl, reminderText,
                            visit.optInt("creator_id"), dao);
                }
                // Visits are committed before the tag pass, because saveVisitTags finds each visit
                // row by its key columns.
                dao.setTransactionSuccessful();
                dao.endTransaction();
                // Tags are written in a second transaction of their own.
                dao.beginTransaction();
                // The tag pass applies the same day shift and range as the visit pass, so the key
                // columns it searches by match the saved rows.
                for (int i = 0; i < size; i++) {
                    if (callback != null && !callback.isRunning()) {
                        break;
                    }
                    org.json.JSONObject visit = visitArray.optJSONObject(i);
                    int day = visit.optInt("day_number") - dayOffset;
                    // Visits of non-organized trips are always tagged; organized ones only within
                    // the kept day range.
                    if (!organized || day >= firstDay && day <= lastDay) {
                        // The day is shifted by dayOffset so that it matches the zdaynumber
                        // stored by saveVisitRecord.
                        saveVisitTags(dao, visit.optJSONArray("tags"), visit.optInt("poi_id"), visit.optInt("user_poi_id"),
                                day, visit.optInt("period_type_id"), visit.optInt("order_in_period"), tripId,
                                tripShareId);
                    }
                }
                dao.setTransactionSuccessful();
                dao.endTransaction();
                // True only when the import was not cancelled; a cancel during the first pass also
                // empties the tag pass.
                return callback == null || callback.isRunning();
            } catch (Exception e) {
                // Logs the failure with whether the network is reachable; the open transaction is
                // not committed here.
                AppUtils.logErrorWithMessage(e, AppUtils.isInternetReachable(dao.context),
                        new StringBuilder().append(!StringUtils.isEmpty(null) ? null : "no current app with :")
                                .append("_").append(tripShareId).toString());
            }
        }
        // Reached only when there are no visits or the visit import threw; the successful path
        // returns before this store.
        AppPreferences.getInstance(dao.context).setLong("LAST_TIME_TRIP_FETCHED".concat(String.valueOf(tripShareId)), fetchTime);
        return false;
    }

    private static boolean saveVisitRecord(int poiId, int shareId, int dayNumber, int periodType, int order, int tripId,
            String reservationCode, String typeOfRoom, String comments, String startTime, int duration, int tripShareId,
            boolean optional, String bookingUrl, String reminder, int creatorId, Database database) {
        // Only both keys negative stop the save; a key of 0 still passes, as 0 is what optInt
        // gives for a missing field.
        if (poiId < 0 && shareId < 0) {
            return false;
        }
        // One ContentValues is reused for the POI and trip updates and cleared in finally.
        ContentValues contentValues = new ContentValues();
        try {
            VisitRecord record = new VisitRecord();
            record.dayNumber = dayNumber;
            record.periodType = periodType;
            record.orderInPeriod = order;
            record.poiMtripId = poiId;
            record.poiShareId = shareId;
            record.tripId = tripId;
            record.createdAt = StringUtils.currentTimestamp();
            record.updatedAt = StringUtils.currentTimestamp();
            record.reservationCode = reservationCode;
            record.typeOfRoom = typeOfRoom;
            record.comments = comments;
            record.startTime = startTime;
            record.visitDuration = duration;
            record.optional = optional;
            record.bookingUrl = bookingUrl;
            record.reminder = reminder;
            record.creatorId = creatorId;
            // The visit row itself is written through IndexImporter; the plain updates below
            // adjust the POI and trip.
            IndexImporter.getInstance(database.context).save(record, true);
            Cursor cursor = null;
            try {
                // Counts visits of this POI in every trip, by mtrip key when poiId > 0 and
                // otherwise by share key; the result is 1 when any exist and 0 otherwise.
                cursor = database.rawQuery(new StringBuilder(" SELECT CASE WHEN count(z_pk)>0 THEN 1 ELSE 0 END FROM zvisit WHERE ")
                        .append(poiId > 0 ? " ZPOI =".concat(String.valueOf(poiId)) : " ZPOIIDSHARE =" + shareId + " LIMIT 1 ")
                        .toString(), null);
                // Only the first row is read; it holds the 1 or 0 flag.
                if (cursor != null && cursor.moveToFirst()) {
                    contentValues.clear();
                    contentValues.put("ZUSEDINTRIP", Integer.valueOf(cursor.getInt(0)));
                    // The POI row is chosen by share id when one is given, otherwise by mtrip id;
                    // with poiId 0 and shareId 12 both the count and the update use 12.
                    database.update("ZPOI", shareId > 0 ? "ZIDSHARE=".concat(String.valueOf(shareId))
                            : "zidmtrip=".concat(String.valueOf(poiId)), contentValues);
                }
            } catch (Exception e) {
                AppUtils.logError(e, false);
            } finally {
                AppUtils.closeCursor(cursor);
            }
            // The used-in-trip failure is only logged, and the trip's update time is still
            // refreshed below.
            contentValues.clear();
            contentValues.put("ZUPDATEDAT", Long.valueOf(System.currentTimeMillis()));
            // ZUPDATEDAT takes the wall-clock time in milliseconds and marks the trip row found by
            // its share id.
            database.update("ZTRIP", "ztrip.ZIDSHARE=".concat(String.valueOf(tripShareId)), contentValues);
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        } finally {
            contentValues.clear();
        }
        return false;
    }

    private static int saveVisitTags(Database database, org.json.JSONArray tags, int poiId, int shareId, int dayNumber, int periodType,
            int order, int tripId, int destinationId) {
        try {
            ContentValues vals = new ContentValues();
            // Without tags nothing is looked up and -1 is returned.
            if (tags != null && tags.length() > 0) {
                // The visit is found by the same fields saveVisitRecord wrote (day, period, order,
                // trip and one POI key), so two visits with identical values would resolve to the
                // same primary key.
                int visitPk = SharePostDao.findPrimaryKey(new StringBuilder("zdaynumber=").append(dayNumber)
                        .append(" AND zperiodType=").append(periodType).append(" AND zorderinperiod=").append(order)
                        .append(" AND ztrip=").append(tripId)
                        .append(poiId > 0 ? " AND ZPOI =".concat(String.valueOf(poiId))
                                : " AND ZPOIIDSHARE =".concat(String.valueOf(shareId))).toString(), "zvisit", database);
                // When no visit is found, no tags are written but 1 is still returned because tags
                // were present.
                if (visitPk > 0) {
                    vals.clear();
                    for (int i = 0; i < tags.length(); i++) {
                        // Tags without a positive id are skipped.
                        int tagId = tags.optJSONObject(i).optInt("id");
                        if (tagId > 0) {
                            // ZDESTINATIONID receives the trip share id, which travelTagsColumn
                            // compares with ztrip.zidshare when reading the tags back.
                            vals.put("ZDESTINATIONID", Integer.valueOf(destinationId));
                            vals.put("zmodelid", Integer.valueOf(visitPk));
                            vals.put("ZMODELIDSHARE", Integer.valueOf(-1));
                            vals.put("ztag", Integer.valueOf(tagId));
                            vals.put("zmodeltype", "visit");
                            database.insert("ZMODELTRAVELTAG", vals);
                        }
                    }
                }
                // 1 means tags were present; it does not count the rows inserted.
                return 1;
            }
            // -1 covers both a missing tag list and an error.
            return -1;
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return -1;
        }
    }

    public static boolean updateVisitOrderAndType(int poiId, int order, int dayNumber, int newPeriodType, int periodType,
            int tripId, Database database) {
        try {
            // Moves one POI's visit from periodType to newPeriodType at the given order, for
            // shared or own visits; the placeholders are order, new period and then the POI key
            // three times. True means only that no exception was thrown.
            database.execute(" update ZVISIT set  zorderinperiod = ?  ,zperiodType = ?  where  ztrip = " + tripId + " AND zdayNumber = "
                            + dayNumber + " AND zperiodtype=" + periodType + " AND " + visitOwnerFilter(AppPreferences.getUserId(database.context))
                            + " AND (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk=? )) OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=? )) OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk=? )))",
                    new String[]{String.valueOf(order), String.valueOf(newPeriodType), String.valueOf(poiId),
                            String.valueOf(poiId), String.valueOf(poiId)});
            return true;
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            return false;
        }
    }

    /**
     * Checks ownership on a cursor row: true when no user is signed in (userId <= 0), when the row
     * has no ZVISIT_ZCREATORID column, when the creator is not positive, or when it equals userId.
     * For user 7, creators 0, -1 and 7 pass and 9 fails; unlike visitOwnerFilter, any non-positive
     * creator counts as shared.
     */
    public static boolean isVisitOwnedBy(int userId, Cursor cursor) {
        if (userId <= 0) {
            return true;
        }
        // Cursors without the creator column count as owned, so this check can be used on any
        // visit query.
        int columnIndex = cursor.getColumnIndex("ZVISIT_ZCREATORID");
        if (columnIndex == -1) {
            return true;
        }
        if (cursor.getInt(columnIndex) > 0 && cursor.getInt(columnIndex) != userId) {
            return false;
        }
        return true;
    }

    /**
     * Deletes the current user's visits of the given period on the given day of the trip.
     */
    public static boolean hasVisitOnDay(int dayNumber, int periodType, int tripId, Database database) {
        try {
            // There is no POI filter, so every shared or own visit in that period, day and trip is
            // removed; the result is whatever database.delete reports.
            return database.delete("zvisit",
                    " zperiodType=" + periodType + " AND zdaynumber=" + dayNumber + " AND ztrip=" + tripId + " AND "
                            + visitOwnerFilter(AppPreferences.getUserId(database.context)), null);
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return false;
        }
    }
}
