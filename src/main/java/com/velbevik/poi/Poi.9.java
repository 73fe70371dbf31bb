package com.velbevik.poi;

import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.guides.R;
import com.velbevik.osm.geo.BoundingBox;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.StringUtils;
import java.util.Date;
import java.util.HashMap;
import org.mapsforge.a.a.a_2;

/*
 * Point of interest; also builds the SQL queries that load the points of interest of a subject.
 */
public class Poi extends a_2 {

    public final HashMap<Date, Boolean> dateFlags = new HashMap<>();

    public String phone;

    public boolean active;

    public static final class DateFlag {
        final boolean flag;
        final Date date;

        public DateFlag(boolean flag, Date date) {
            this.flag = flag;
            this.date = date;
        }
    }

    /**
     * Loads the active, visible points of interest of a subject's selected guides, with an
     * optional text filter, and returns them grouped and sorted by the sort clause. Returns null
     * when the query fails.
     */
    public static Cursor queryPois(String filter, int subjectId, String sort, Database database) {
        try {
            // One point of interest can match several rows in the left joins (price categories,
            // pictures, tags, visits). The group clause folds these repeats back to one row per
            // _id, which is also what makes min(zpricecategory.zprice) give one price per point.
            String groupBy = LocalizedColumn.groupClause(sort, database.context.getString(R.string.Others));
            // rows are always grouped by _id
            if (!groupBy.startsWith("group by")) {
                // Only an exact lowercase "group by" prefix counts. Anything else gets the prefix,
                // so "order by ZA_NAME" becomes "group by _id order by ZA_NAME", and a clause
                // starting with a space or "GROUP BY" is prefixed too.
                groupBy = "group by _id " + groupBy;
            }
            // The join chain runs subject, subject conf item, guide, city, point of interest.
            // LANGUAGE is the user language when the guide's language conf holds a language whose
            // code has a user-language row. Otherwise it falls back to the guide's default
            // language, or to the default of the first 'app' guide when the guide has none. Visits
            // come only from the main trip and are matched by zidmtrip when it is above 0, else by
            // zidshare when above 0, else by zidlocal.
            return database.query("zsubject", " left join ZSUBJECTCONFITEM"
                            + " on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                            + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                            + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                            + " left join zpoi on zpoi.zcity=city.zidmtrip "
                            + SqlFragments.poiTagMtripJoin("zpoi.zidmtrip")
                            + SqlFragments.poiTagShareJoin("zpoi.zidshare")
                            + "  LEFT JOIN        ZTAGCONFITEM  TAGCONFITEMSHARE ON TAGCONFITEMSHARE.ztagconf = zguide.ztagconf "
                            + " AND TAGCONFITEMSHARE.ztag = modeltagpoishare.ztag    LEFT JOIN ZTAGCONFITEM TAGCONFITEMIDMTRIP ON TAGCONFITEMIDMTRIP.ztagconf = zguide.ztagconf "
                            + " AND TAGCONFITEMIDMTRIP.ztag = modeltagpoimtrip.ztag    LEFT JOIN ztag TAGTO ON  modeltagpoimtrip.ztag>0 and modeltagpoimtrip.ztag=TAGTO.zidmtrip "
                            + " OR modeltagpoishare.ztag>0 and modeltagpoishare.ztag=TAGTO.zidmtrip "
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                            + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                            + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                            + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                            + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                            + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                            + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                            + SqlFragments.poiJoin("ZPOI.ZIDMTRIP")
                            + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
                            + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
                            + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                            + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                            + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                            + " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip "
                            + " and case when ZPOI.zidmtrip>0 "
                            + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                            + " else case when ZPOI.zidshare>0 "
                            + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                            + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ",
                    LocalizedColumn.withColumns(
                            LocalizedColumn.POI_COLUMNS,
                            "min(zpoipricecategory.zprice) AS ZA_ZPRICECAT","ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID"),
                    new StringBuilder()
                            .append(" zguide.zisselected=1 ")
                            .append(" AND case when (")
                            .append(TagQuery.selectedTagCount(subjectId, false, -1, true))
                            .append(" )>          0 then  (   ( TAGCONFITEMIDMTRIP.ztag > 0 OR TAGCONFITEMSHARE.ztag > 0) AND TAGTO.ZISSELECTED = 1   )  else  1=1  end ")
                            .append(SqlFragments.subjectCondition(subjectId, "zsubject.zidmtrip"))
                            .append(" AND ZPOI.zsubject=zsubject.zidmtrip ")
                            .append(" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ")
                            .append(CategoryStat.whereClause(true))
                            .append(SqlFragments.specialSubjectCondition(subjectId == 900001))
                            .append(StringUtils.isEmpty(filter) ? "" : " AND " + SqlFragments.filterCondition(filter))
                            .append(groupBy)
                            .toString(), new String[0], null
            );
        } catch (Throwable e) {
            // Any Throwable, including Errors, is logged and swallowed here, so callers get null
            // rather than an exception. They must check for null as well as for an empty cursor.
            AppUtils.logError(e, false);
        }
        return null;
    }

    /**
     * Same row shape as queryPois, but limited to active 'tour' subjects whose points have a
     * relation pointing to topPoiId and carry model tag 202. Returns null when the query fails.
     */
    public static Cursor queryPoisByRelation(String filter, int subjectId, String sort, int topPoiId, Database database) {
        try {
            // The group clause is built as in queryPois and must stay at the very end of the where
            // string. Every condition appended after it would land inside the group or order
            // clause.
            String groupBy = LocalizedColumn.groupClause(sort, database.context.getString(R.string.Others));
            // rows are always grouped by _id
            if (!groupBy.startsWith("group by")) {
                groupBy = "group by _id " + groupBy;
            }
            // Unlike queryPois, the tag condition here is unconditional: a point must have a tag
            // in the guide's tag conf that is selected. If no tag is selected, nothing is
            // returned. A zmodeltag row is matched by its share id when ZMODELIDSHARE is above 0,
            // otherwise by its zidmtrip id.
            return database.query("zsubject", " left join ZSUBJECTCONFITEM"
                            + " on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                            + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                            + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                            + " left join zpoi on zpoi.zcity=city.zidmtrip "
                            + " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip"
                            + " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare"
                            + " ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                            + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                            + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                            + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                            + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                            + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                            + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                            + SqlFragments.poiJoin("ZPOI.ZIDMTRIP")
                            + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
                            + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
                            + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                            + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                            + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                            + " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip "
                            + " and case when ZPOI.zidmtrip>0 "
                            + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                            + " else case when ZPOI.zidshare>0 "
                            + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                            + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                            + SqlFragments.poiTagMtripJoin("zpoi.zidmtrip")
                            + SqlFragments.poiTagShareJoin("zpoi.zidshare")
                            + " LEFT JOIN  ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                         (ZTAGCONFITEM.ztag = modeltagpoimtrip.ztag OR                          ZTAGCONFITEM.ztag = modeltagpoishare.ztag) "
                            + "  LEFT JOIN ztag TAGTO ON  modeltagpoimtrip.ztag>0 and modeltagpoimtrip.ztag=TAGTO.zidmtrip "
                            + " OR modeltagpoishare.ztag>0 and modeltagpoishare.ztag=TAGTO.zidmtrip ",
                    LocalizedColumn.withColumns(LocalizedColumn.POI_COLUMNS,"min(zpoipricecategory.zprice) AS ZA_ZPRICECAT","ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID"),
                    " zguide.zisselected=1 "
                            + " AND ZTAGCONFITEM.ztag > 0   and TAGTO.ZISSELECTED=1 "
                            + " AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND ZPOIRELATION.ztopoi ="
                            + topPoiId
                            + " AND zmodeltag.ztag=202"
                            + " AND ZPOI.zsubject=zsubject.zidmtrip "
                            + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                            + CategoryStat.whereClause(true)
                            + SqlFragments.specialSubjectCondition(subjectId == 900001)
                            + (StringUtils.isEmpty(filter) ? ""
                            : " AND " + SqlFragments.filterCondition(filter))
                            + groupBy
                    , new String[0], null
            );
        } catch (Throwable e) {
            // Failures are logged and the method returns null, exactly as in queryPois.
            AppUtils.logError(e, false);
        }
        return null;
    }

    /*
     * Loads the active points of interest of a subject that lie within the given distance of a location.
     */
    public static Cursor queryPoiDetails(int subjectId, a_2 location, double distance, Database database) {
        // Because Poi extends the same base type as location, a Poi itself can be passed as the
        // centre.
        try {
            // Only the box's latitude and longitude ranges filter the rows, with both ends
            // inclusive. No distance is computed per row, so everything inside the rectangle is
            // returned, and in no particular order.
            BoundingBox box = LocationUtils.boundingBox(location, distance);
            // No group clause is added here. The picture join's OR conditions can match several
            // pictures, so one point can come back on several rows. A local id is only used for
            // matching when it is neither null nor an empty string.
            return database.query("zsubject", " left join ZSUBJECTCONFITEM"
                            + " on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                            + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                            + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                            + " left join zpoi on zpoi.zcity=city.zidmtrip "
                            + " LEFT JOIN zpicture ON (zpoi.zpicture>0 and zpoi.zpicture=zpicture.zpoi "
                            + " or zpoi.zidshare>0 "
                            + " and zpoi.zidshare=zpicture.zpoiidshare "
                            + " or ifnull(zpoi.zidlocal,'')!='' and zpoi.zidlocal=zpicture.zpoiidlocal) "
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                            + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                            + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                            + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                            + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                            + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                            + SqlFragments.cityAreaJoin("ZPOI.zcityarea")
                            + SqlFragments.poiJoin("ZPOI.ZIDMTRIP")
                            + " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip "
                            + " and case when ZPOI.zidmtrip>0 "
                            + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                            + " else case when ZPOI.zidshare>0 "
                            + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                            + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                            + " LEFT JOIN zhoteldescription ON zhoteldescription.ZPOI=ZPOI.ZIDMTRIP AND zhoteldescription.zlanguage=LANGUAGE.ZCODE "
                            + " left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI "
                            + " and zdescription_POI.zlanguage=LANGUAGE.ZCODE "
                            + " left join ZDESCRIPTION ZDESCRIPTION_POISHARE on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=zpoi.zidshare "
                            + " and zdescription_POISHARE.zlanguage=LANGUAGE.ZCODE "
                            + " left join ZDESCRIPTION ZDESCRIPTION_POILOCAL on ZDESCRIPTION_POILOCAL.ZPOIIDLOCAL=zpoi.zidlocal "
                            + " and ZDESCRIPTION_POILOCAL.zlanguage=LANGUAGE.ZCODE "
                            ,
                    new String[]{"ZPOI.Z_PK as _id", "ZPOI.ZFAVORITE as ZA_ZFAVORITE", "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
                            "ZPOI.ZLATITUDE as ZA_ZLATITUDE", "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE", "ZPOI.ZRATING as ZA_ZRATING", LocalizedColumn.poiColumn(),
                            "ZPOI.ZDURATION as ZA_ZDURATION", "zpicture.zimagefilename as ZA_ZPICTURE", "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
                            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP", LocalizedColumn.categoryColumn(), "CITYAREA.ZNAME as ZCITYAREA_ZNAME",
                            "CITYAREA.ZPARENTREGION as ZCITYAREA_ZCITY", "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
                            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP", "ZSUBJECT.ZSYMBOL as ZSYMBOL", "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR",
                            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
                            "(select ZSOURCE.zurl from zsource left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP"
                                    + " LEFT JOIN ZSOURCECONFITEM ON ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF "
                                    + " where ZSOURCECONFITEM.zvisible=1 AND ZSOURCETYPE.zname='yelp'"
                                    + " AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP",
                            " coalesce(zhoteldescription.ZBODY, (select zhoteldescription.ZBODY "
                                    + " FROM zhoteldescription "
                                    + " WHERE zhoteldescription.zlanguage=LANGUAGEDEFAULT.ZCODE "
                                    + " AND ZPOI.ZIDMTRIP=zhoteldescription.ZPOI) "
                                    + " ) AS DESCRIPTION_HOTEL ",
                            "ZVISIT.zcomments as visit_comment ",
                            " coalesce(ZDESCRIPTION_POI.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML "
                                    + " FROM ZDESCRIPTION "
                                    + " WHERE ZPOI.zidmtrip>0 and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI "
                                    + " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 "
                                    + " ) ) AS ZDESCRIPTION_POI_ZTEXTHTML ",
                            " coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML "
                                    + " FROM ZDESCRIPTION "
                                    + " WHERE "
                                    + " ZPOI.zidshare>0 and ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE "
                                    + " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 "
                                    + " ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML ",
                            " coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML "
                                    + " FROM ZDESCRIPTION "
                                    + " WHERE "
                                    + " ifnull(ZPOI.zidlocal,'')!='' and "
                                    + " ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL "
                                    + " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 "
                                    + " ) ) AS ZDESCRIPTION_POILOCAL_ZTEXTHTML ",
                            " zpoi.zidmtrip as ZA_ZIDMTRIP", " zpoi.ZIDSHARE as ZA_ZIDSHARE", " zpoi.ZIDLOCAL as ZA_ZIDLOCAL"},
                    " zsubject.zidmtrip=" + subjectId
                            + " AND ZPOI.zsubject=zsubject.zidmtrip AND zguide.zisselected=1 "
                            + " AND ZPOI.ZISACTIVE=1 "
                            + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                            + " AND ZPOI.ZLATITUDE BETWEEN "
                            + box.minLatitude
                            + " AND "
                            + box.maxLatitude + " AND ZPOI.zlongitude BETWEEN "
                            + box.minLongitude + " AND " + box.maxLongitude
                    , new String[0], null
            );
        } catch (Throwable e) {
            // Failures are logged and the method returns null, so callers must handle a null
            // cursor.
            AppUtils.logError(e, false);
        }
        return null;
    }

}
