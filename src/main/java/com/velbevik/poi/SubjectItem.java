/*
 * Reads and updates subject data for the selected guide in the local SQLite database and turns it
 * into MatrixCursor rows, SubjectItem values and DownloadItem entries for guide screens, map
 * filters, menus and sort options. Every query is built as a string that pins the guide with
 * zisselected=1. Where names are shown, each query repeats one language join that uses the user's
 * language when the guide's language config contains it and a default language otherwise.
 * buildGuideScreenCursor is the largest path: it runs one query over the guide screen items and
 * sends each row through URL-prefix and type checks, calling the private helpers, before adding a
 * row. Failures are logged and give null, false, -1 or a partial list, and a returned Cursor is
 * the caller's to close. getSubjectConfig keeps its results in the shared AppSettings
 * subjectConfigs map, so later calls for the same id skip the database.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.database.MapDao;
import com.velbevik.guides.R;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Constants;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.download.DownloadItem;

import java.util.ArrayList;
import java.util.Calendar;

import static com.velbevik.tools.AppUtils.closeCursor;
import static com.velbevik.tools.AppUtils.logError;
import static com.velbevik.tools.AppUtils.parseColorOrDefault;

/**
 * Holds one subject's display data in public mutable fields. The static builders below create
 * instances and each sets only the fields it needs. Two items are equal when their subjectId
 * matches.
 */
public class SubjectItem {

    /**
     * Id of the subject row, and the only field that equals compares. buildMenuItems puts the
     * fixed value 904320 here for an entry that is not read from the subject table.
     */
    public int     subjectId;
    /**
     * Display name, either the localized subject name from a query or a string resource for the
     * fixed ids handled in getSubjectItem and buildMenuItems.
     */
    public String  name;
    public int     position;
    /**
     * Text drawn as the subject's icon. getSubjectItem and getMapSubjectItems replace a blank
     * value with Constants.DEFAULT_SYMBOL; listAccommodationSubjects and addCurrentPeriodSubjects
     * keep whatever the row holds, null included.
     */
    public String  symbol;
    /**
     * Packed ARGB color. It stays 0, which is transparent, when a builder finds no color, when
     * parsing fails in getMapSubjectItems, or when parseColorOrDefault falls back.
     */
    public int     color;
    /**
     * Second color of the item. Every builder here sets white, except buildMenuItems, which parses
     * a grey value for its fixed entry.
     */
    public int     secondaryColor;
    public int     extraCount;
    /**
     * Starts false, and within this class only listAccommodationSubjects changes it.
     */
    public boolean hasFavorite = false;

    /**
     * Lists the subjects reached through the selected guide's period-type configuration where the
     * period type is flagged as accommodation, sorted by localized name. The has_fav subquery does
     * not refer to the row's subject, so every item gets the same hasFavorite value: true when any
     * active, visible favourite POI exists in a city of the selected guide. If a failure occurs
     * partway through, the list still holds the rows read before it.
     */
    public static ArrayList<SubjectItem> listAccommodationSubjects(Database db) {
        ArrayList<SubjectItem> items = new ArrayList<>();
        // The loop reads columns by position, so the select order must stay name, color, symbol,
        // id, has_fav. The query has no DISTINCT or GROUP BY, so a subject linked through several
        // matching period-type or config rows can appear more than once in the result.
        try (Cursor cursor = db.rawQuery("SELECT " + LocalizedColumn.localized("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.zname")
                + " as zsubject_zname  , ZSUBJECT.ZCOLOR , ZSUBJECT.ZSYMBOL , ZSUBJECT.ZIDMTRIP  , ( SELECT ZPOI.z_pk FROM zguide  left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  WHERE  zguide.zisselected=1  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 and ZPOI.zfavorite=1 LIMIT 1) as has_fav  from ZGUIDE  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=zguide.ZPERIODTYPECONF  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip= ZPERIODTYPECONFITEM.zperiodtype  LEFT JOIN ZPERIODTYPESUBJECT ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype  LEFT JOIN zsubject ON zsubject.zidmtrip=ZPERIODTYPESUBJECT.zsubject  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                + SqlFragments.subjectJoin("zsubject.zidmtrip")
                + " WHERE  zguide.zisselected=1    AND zperiodtype.zisaccommodation=1  order by  zsubject_zname asc ",
                null)) {
            // When rawQuery gives a null cursor the loop never runs and an empty list is returned.
            while (cursor != null && cursor.moveToNext()) {
                SubjectItem item = new SubjectItem();
                item.name = cursor.getString(0);
                // Colors are stored as text; transparent is passed as the fallback for a missing
                // or unreadable value.
                item.color = parseColorOrDefault(cursor.getString(1) , Color.TRANSPARENT);
                item.secondaryColor = Color.WHITE;
                item.symbol = cursor.getString(2);
                item.subjectId = cursor.getInt(3);
                // has_fav is a primary key or SQL NULL, and the cursor reads NULL as 0. Any
                // favourite found therefore gives a positive value and true.
                item.hasFavorite = cursor.getInt(4) > 0;
                items.add(item);
            }
        } catch (Throwable e) {
            // The method still returns the list, never null, so callers cannot tell a failed query
            // from an empty one.
            logError(e , false);
        }
        return items;
    }

    /**
     * Answers whether the selected guide's screen shows at least one active subject whose type is
     * not event. A subject with a NULL type fails the != test in SQL and does not count. The boxed
     * result is never null here: false covers no row, a null cursor and any error.
     */
    public static Boolean hasGuideSubjects(Database db) {
        // The zisselected=1 condition sits in the ON clause of the zguide join, so the WHERE
        // comparison between the screen item's config and the guide's config is what ties items to
        // the selected guide. LIMIT 1 stops at the first match.
        StringBuilder query = new StringBuilder(" SELECT ZGUIDESCREENITEM.zidmtrip FROM ZGUIDESCREENITEM  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject  left join zguide on zguide.zisselected=1  WHERE  ZGUIDESCREENITEM.ZSCREENITEMCONF= zguide.ZSCREENITEMCONF  AND (ZSubject.ztype != 'event' )  AND zsubject.zisactive=1  LIMIT 1 ");
        try (Cursor cursor = db.rawQuery(query.toString() , null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // The first column is the screen item's id, so the result needs a positive id and
                // not merely a returned row.
                return cursor.getInt(0) > 0;
            }
        } catch (Throwable throwable) {
            AppUtils.logError(throwable , false);
        }
        return Boolean.FALSE;
    }

    /**
     * Builds the list for the guide screen as an in-memory cursor, with one row per screen item
     * that passes its checks, in screen-position order. Items with an ancillary URL are handled by
     * URL prefix, items with only an article category go through the article checks, and the rest
     * become subject rows. _id is the row count before each add, so ids run 0, 1, 2 with no gaps
     * even when items are skipped. A failure inside one row drops that row; a failure outside the
     * loop makes the method return null.
     */
    public static MatrixCursor buildGuideScreenCursor(Database db) {

        // Every addRow below passes nine values in this column order, and MatrixCursor.addRow
        // throws IllegalArgumentException when the array length differs. The per-row catch would
        // turn that into a dropped row. The title column holds text in every row except the
        // weather row, where it holds a string resource id.
        MatrixCursor guideMatrix = new MatrixCursor(new String[]{"_id" , "SUBJECT_1" , "subject_bkg_1" ,
                "SUBJECT_ID_MTRIP_1" ,
                "SUBJECT_ICON_COLOR1" , "SUBJECT_SYMBOLE" , "SUBJECT_TYPE" , "ARTICLE_CATGORY_MTRIP" , "SUBJECT_331"});

        // Declared outside the try so the finally block can close it on every path, including the
        // early return of null.
        Cursor selectedNamesCursor = null;
        try {
            Context context = db.context;
            // SQL expression evaluated for each screen row. For a subjects-by-type ancillary URL,
            // substr(url, 23) takes the text after the 22-character prefix, so a URL ending in
            // type=tour gives tour. It then yields the id of an active subject of that type that
            // has an active, visible POI in a guide city or an article with non-empty HTML in the
            // resolved language. It yields NULL when no such subject exists and -2 for other URLs.
            // The loop reads the result as IS_VALID_SUBJECT_TYPE.
            String validSubjectCondition = "case when  zguidescreenitem.zancillary>0 and zancillary.zurl like 'mtrip://subjects?type=%' then (SELECT ZSubject.zidmtrip    FROM zsubject                        LEFT JOIN        ZCITY CITY ON zguide.zidmtrip = CITY.zguide        LEFT JOIN        zpoi ON zpoi.zcity = city.zidmtrip          LEFT JOIN        ZTRANSLATION SUBJECTTRANSLATION ON SUBJECTTRANSLATION.ZMODELTYPE = 'subject' AND                                            SUBJECTTRANSLATION.zlanguage = LANGUAGE.ZCODE AND                                            zsubject.zidmtrip = SUBJECTTRANSLATION.ZMODELID  WHERE zsubject.zisactive = 1 AND         zsubject.ztype =  substr(zancillary.zurl,  23) AND           zpoi.zsubject = zsubject.zidmtrip AND         ZPOI.ZISACTIVE = 1 AND  "
                    + "       ifnull(zpoi.ZHIDDEN, 0) != 1 UNION SELECT ZSubject.zidmtrip     FROM zsubject                LEFT JOIN        ZCITY CITY ON zguide.zidmtrip = CITY.zguide        LEFT JOIN "
                    + "       ZARTICLE ON zarticle.zguide = zguide.zidmtrip          LEFT JOIN        ZTRANSLATION SUBJECTTRANSLATION ON SUBJECTTRANSLATION.ZMODELTYPE = 'subject' AND                                            SUBJECTTRANSLATION.zlanguage = LANGUAGE.ZCODE AND                                            zsubject.zidmtrip = SUBJECTTRANSLATION.ZMODELID        LEFT JOIN        ZDESCRIPTION ON zdescription.zarticle = zarticle.zidmtrip AND  "
                    + "                       zdescription.zlanguage = LANGUAGE.ZCODE  WHERE zsubject.zisactive = 1 AND         zsubject.ztype = substr(zancillary.zurl,  23"
                    + ") AND               ZARTICLE.zsubject = zsubject.zidmtrip AND         ( (              SELECT ZPOI.z_pk                FROM ZPOI               WHERE ZPOI.zsubject =   ZSubject.zidmtrip AND                      zpoi.zcity = city.zidmtrip AND  "
                    + "                    ZPOI.ZISACTIVE = 1 AND                      ifnull(zpoi.ZHIDDEN, 0) != 1               LIMIT 1          ) >        0 OR           (              SELECT zdescription.ZTEXTHTML                FROM zarticle "
                    + "              WHERE zguide.zidmtrip = zarticle.zguide AND                      zarticle.zsubject =   ZSubject.zidmtrip AND                      ifnull(zdescription.ZTEXTHTML, '') != ''               LIMIT 1          ) !=       '')  limit 1 ) "
                    + " else -2 end";

            // Read once per call. When the id is positive, the agency-name lookup also accepts a
            // group-info row owned by this user. Ordering by zuser descending then decides between
            // that row and one matched through the main voyage's group id; SQLite sorts NULL zuser
            // values last in descending order.
            int currentUserId = AppPreferences.getUserId(context);

            // Produces one row per screen item of the selected guide. Color and symbol come from
            // the subject when the item has one, otherwise from the article category, otherwise
            // from the ancillary, and the title comes from the matching translation. A category
            // item gets type Article and an ancillary item gets Ancillary. Some extra columns each
            // feed a single branch of the loop: HAS_SUBJECT for add-place, zhastour for top tours,
            // ZG_AGENCY_NAME for the agency placeholder and more guides, and IS_VALID_SUBJECT_TYPE
            // for subjects-by-type URLs.
            StringBuilder selectedNamesQuery = new StringBuilder(" SELECT  CASE WHEN   zguidescreenitem.zancillary > 0  AND ZANCILLARY.ZURL='mtrip://specific/add_place' THEN (  SELECT zsubject.zidmtrip  FROM ZGUIDESCREENITEM  LEFT JOIN ZSUBJECT ON zsubject.zidmtrip = zguidescreenitem.zsubject  LEFT JOIN ZCITY CITY ON zguide.zidmtrip = CITY.zguide  WHERE  zsubject.zisactive = 1  AND ( ZSubject.ztype != 'coupon' AND ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'activity' AND ZSubject.ztype != 'tour' AND ZSubject.ztype != 'practical_info' AND ZSubject.ztype != 'free_text' ) LIMIT 1  )  END AS HAS_SUBJECT, ZSubject.zidmtrip  AS  ")
                    .append("ZSUBJECT_ZIDMTRIP, CASE WHEN zguidescreenitem.ZSUBJECT>0  THEN zsubject.zcolor  ELSE CASE WHEN zguidescreenitem.zarticlecategory>0  THEN ZARTICLECATEGORY.zcolor  ELSE CASE WHEN zguidescreenitem.zancillary>0  THEN zancillary.zcolor END ")
                    .append(" END  END AS ZA_MAINCOLOR, CASE WHEN zguidescreenitem.ZSUBJECT>0 THEN ZSubject.zsymbol ELSE CASE WHEN zguidescreenitem.zarticlecategory>0 THEN ZARTICLECATEGORY.zsymbol ELSE CASE WHEN zguidescreenitem.zancillary>0")
                    .append(" THEN zancillary.zsymbol END END END AS ZSYMBOL, CASE WHEN zguidescreenitem.ZSUBJECT>0 THEN ZSubject.ZTYPE ELSE CASE WHEN zguidescreenitem.zarticlecategory>0")
                    .append(" THEN 'Article' ELSE CASE WHEN zguidescreenitem.zancillary>0 THEN 'Ancillary' END  END  END AS ZTYPE, CASE WHEN zguidescreenitem.ZSUBJECT>0")
                    .append(" THEN ").append(LocalizedColumn.localized("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.zname"))
                    .append(" ELSE CASE WHEN zguidescreenitem.zarticlecategory>0 THEN ")
                    .append(LocalizedColumn.localized("ARTICLECATEGORYTRANSLATION.ZNAME", "ZARTICLECATEGORY.zname"))
                    .append(" ELSE CASE WHEN zguidescreenitem.zancillary>0 THEN ")
                    .append(LocalizedColumn.localized("ANCILLARYTRANSLATION.ZNAME", "ZANCILLARY.zname"))
                    .append(" END  END  END AS ZSUBJECT_TRANSLATION,ZGUIDESCREENITEM.ZSPECIFIC AS ZGUIDESCREENITEM_ZSPECIFIC,ZGUIDESCREENITEM.ZARTICLECATEGORY AS ZGUIDESCREENITEM_ZARTICLECATEGORY,ZGUIDESCREENITEM.ZANCILLARY AS ZGUIDESCREENITEM_ZANCILLARY, CASE WHEN ZGUIDESCREENITEM.ZANCILLARY>0")
                    .append(" THEN ZANCILLARY.ZURL  ELSE '' END AS ZGUIDESCREENITEM_URL , (select ZPOI.z_pk FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide ")
                    .append(" left join zpoi on zpoi.zcity=city.zidmtrip  WHERE  zguide.zisselected=1  AND zsubject.ztype='tour' AND zsubject.zisactive=1 AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ")
                    .append(" LIMIT 1) AS zhastour , ZSUBJECT.ZNAME AS ZNAME, ( select ZGROUPINFO.ZNAME from zgroupinfo  where  (")
                    .append("zgroupinfo.zgroupid>0 and zgroupinfo.zgroupid=(select zvoyage.ZGROUPID from zvoyage where zismain=1 limit 1))")
                    .append(currentUserId > 0 ? " or zgroupinfo.zuser=" + currentUserId : "")
                    .append(" order by zgroupinfo.zuser desc limit 1 ) as ZG_AGENCY_NAME, (").append(validSubjectCondition)
                    .append(") as IS_VALID_SUBJECT_TYPE FROM ZGUIDESCREENITEM  LEFT JOIN ZGUIDE ON ZGUIDESCREENITEM.ZSCREENITEMCONF= zguide.ZSCREENITEMCONF  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZSUBJECT ON zsubject.zidmtrip=zguidescreenitem.zsubject  LEFT JOIN ZTRANSLATION ARTICLECATEGORYTRANSLATION ON ARTICLECATEGORYTRANSLATION.ZMODELTYPE='article_category' ")
                    .append(" AND ARTICLECATEGORYTRANSLATION.zlanguage=LANGUAGE.ZCODE  AND ZGUIDESCREENITEM.zarticlecategory=ARTICLECATEGORYTRANSLATION.ZMODELID ")
                    .append(SqlFragments.subjectJoin("ZSubject.zidmtrip"))
                    .append(" LEFT JOIN ZTRANSLATION ANCILLARYTRANSLATION ON ANCILLARYTRANSLATION.ZMODELTYPE='ancillary'  AND ANCILLARYTRANSLATION.zlanguage=LANGUAGE.ZCODE AND ZGUIDESCREENITEM.ZANCILLARY=ANCILLARYTRANSLATION.ZMODELID  LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=zguidescreenitem.zarticlecategory  LEFT JOIN ZANCILLARY ON ZGUIDESCREENITEM.ZANCILLARY=ZANCILLARY.zidmtrip  LEFT JOIN ZANCILLARY ANCILLARYSUBJECT ON ZSUBJECT.ZANCILLARY=ANCILLARYSUBJECT.zidmtrip ")
                    .append(SqlFragments.subjectConfJoin("zsubject.zidmtrip"))
                    .append(" AND ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  WHERE  ZGUIDE.ZISSELECTED=1 AND (ZSubject.ztype != 'advertising' OR zsubject.ztype is null) AND (ANCILLARYSUBJECT.zisactive=1 AND zsubject.zancillary>0 ")
                    .append(" OR zsubject.zancillary is null OR zsubject.zancillary<1)   AND (  ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (select ZPOI.z_pk FROM zpoi LEFT JOIN zregiontype countryregiontype ON countryregiontype.zsku ='city' LEFT JOIN ZCITY CITYGUIDE ON CITYGUIDE.zguide = zguide.zidmtrip    AND   countryregiontype.zidmtrip = cityguide.zregiontype  LEFT JOIN ZCITY CITYAREA ON  CITYAREA.zparentregion=CITYGUIDE.zidmtrip    WHERE CITYAREA.zidmtrip = zpoi.zcityarea  AND ZPOI.zcity = CITYGUIDE.zidmtrip    AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpoi.zsubject=zsubject.zidmtrip AND zsubject.zisactive=1 AND (CITYAREA.zismain=1 OR ZPOI.ZCITYAREA<1 OR ZPOI.ZCITYAREA is null) LIMIT 1  )>0 ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (  SELECT ZPOI.z_pk   FROM zpoi  LEFT JOIN ZCITY USERCITY ON USERCITY.zismain = 1  WHERE  USERCITY.zidmtrip>0  AND ZPOI.zisactive = 1  AND ifnull(zpoi.ZHIDDEN, 0) != 1  AND  ((  ZPOI.zsubject = zsubject.zidmtrip  AND zsubject.zisactive = 1  AND (ZPOI.zcity = USERCITY.zidmtrip   OR ZPOI.ZCITY < 1 OR ZPOI.ZCITY IS NULL ) ) )  LIMIT 1  )>0 ELSE (select z_pk FROM zpoi  LEFT JOIN ZCITY CITYGUIDE ON CITYGUIDE.zguide = zguide.zidmtrip  WHERE ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zsubject=zsubject.zidmtrip AND zsubject.zisactive=1 LIMIT 1 ) >0 END  END )  OR ifnull( ZGUIDESCREENITEM_ZSPECIFIC , '') != '' OR ZGUIDESCREENITEM_ZARTICLECATEGORY>0 and (select  ZARTICLECATEGORYCONFITEM.zidmtrip from ZARTICLECATEGORYCONFITEM where ZARTICLECATEGORYCONF =zguide.ZARTICLECATEGORYCONF and ZARTICLECATEGORYCONFITEM.ZARTICLECATEGORY = ZGUIDESCREENITEM.ZARTICLECATEGORY)>0 OR (ZGUIDESCREENITEM_ZANCILLARY>0 AND ZANCILLARY.zisactive=1 ) ")
                    .append(")  ORDER BY  zGUIDESCREENITEM.ZPOSITION asc ");

            // The WHERE clause keeps an item only when its subject is not advertising and any
            // ancillary linked to that subject is active. The item must also either have a subject
            // with an active, visible POI under the guide's city-area, city or guide-city rule, or
            // carry a specific value, an article category listed in the guide's category config,
            // or an active ancillary. Rows arrive sorted by screen position, which fixes the order
            // of the result.
            selectedNamesCursor = db.rawQuery(selectedNamesQuery.toString() , null);

            // Fallback icon color for rows whose own color is 0. It is also the text color of
            // subject rows with id 900003.
            int     guideListTextColor  = ContextCompat.getColor(context , R.color.guideTextColor);
            // Read once per call; it decides whether the premium-guide row is added further down.
            boolean isUserPremiuimGuide = AppConfig.isEnabled(context);

            // getCount runs the query. With zero rows the empty matrix is returned, not null.
            if (selectedNamesCursor != null && selectedNamesCursor.getCount() > 0) {
                while (selectedNamesCursor.moveToNext()) {
                    // Each row has its own try, so a bad color, a non-numeric id in a URL or a
                    // failing helper query skips only that screen item.
                    try {

                        // ZA_MAINCOLOR is NULL when the item matched no subject, category or
                        // ancillary color. That gives a blank code and the value 0 below.
                        String colorCode = selectedNamesCursor.getString(
                                selectedNamesCursor
                                        .getColumnIndex("ZA_MAINCOLOR"));
                        int pubGuideTextColor;
                        if (StringUtils.isBlank(colorCode)) {
                            pubGuideTextColor = 0;
                        } else {
                            // A stored value such as ff8800 becomes #ff8800 and parses to opaque
                            // 0xFFFF8800. Color.parseColor throws IllegalArgumentException on text
                            // it cannot read, and the per-row catch handles it. The value 0 means
                            // no color and makes later rows use guideListTextColor.
                            pubGuideTextColor = Color.parseColor(
                                    colorCode.startsWith("#") ? colorCode : "#" + colorCode);
                        }

                        String symbol = selectedNamesCursor.getString(selectedNamesCursor.getColumnIndex("ZSYMBOL"));
                        // getInt reads SQL NULL as 0, so items without a subject, category or
                        // ancillary read 0 in these id columns. The later branches test these
                        // columns against 0.
                        int    subjectId = selectedNamesCursor.getInt(selectedNamesCursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                        String subjectType = selectedNamesCursor.getString(selectedNamesCursor.getColumnIndex("ZTYPE"));
                        String subjectSpecific = selectedNamesCursor.getString(selectedNamesCursor.getColumnIndex("ZGUIDESCREENITEM_ZSPECIFIC"));
                        int articleCategoryId = selectedNamesCursor.getInt(selectedNamesCursor.getColumnIndex("ZGUIDESCREENITEM_ZARTICLECATEGORY"));
                        int ancillaryId = selectedNamesCursor.getInt(selectedNamesCursor.getColumnIndex("ZGUIDESCREENITEM_ZANCILLARY"));
                        String ancillaryUrl = selectedNamesCursor.getString(selectedNamesCursor.getColumnIndex("ZGUIDESCREENITEM_URL"));
                        String subjectTranslation = selectedNamesCursor.getString(selectedNamesCursor.getColumnIndex("ZSUBJECT_TRANSLATION"));
                        // Only the tag, subjects-by-type and plain-link checks set this flag. It
                        // decides whether the shared ancillary row at the end of the URL branch is
                        // added.
                        boolean isValidItem = false;

                        // Every path inside this block ends with continue, so an item with a URL
                        // never reaches the category or subject handling below.
                        if (!StringUtils.isBlank(ancillaryUrl)) {
                            // Passed through nullToEmpty before use, because String.replace throws
                            // NullPointerException on a null replacement. The more-guides branch
                            // tests the same value for blankness.
                            String agencyName = StringUtils.nullToEmpty(selectedNamesCursor.getString(selectedNamesCursor.getColumnIndex("ZG_AGENCY_NAME")));
                            // The article-category prefix must be tested before the shorter
                            // article prefix below. Every article-category URL also starts with
                            // that shorter prefix and would otherwise be read as a single article.
                            if (ancillaryUrl.startsWith("mtrip://article_category")) {
                                // the id follows the prefix and one separator character
                                String articleCategoryIdString = ancillaryUrl.substring(25);
                                if (StringUtils.isBlank(articleCategoryIdString)) {
                                    continue;
                                }

                                // A non-numeric id makes Integer.valueOf throw
                                // NumberFormatException, which the per-row catch logs before
                                // moving on. The parsed value replaces the category column read
                                // above.
                                articleCategoryId = Integer.valueOf(articleCategoryIdString);

                                // The category row must exist. It must also have either an article
                                // in the guide's city-type city or at least one article from
                                // Article.getArticlesByGuide; otherwise the item adds nothing.
                                if (hasArticleCategory(articleCategoryId , db)) {
                                    int articleId = findArticleIdForCategory(articleCategoryId , db);
                                    if (articleId > 0 ||
                                            Article.getArticlesByGuide(db ,
                                                                       String.valueOf(articleCategoryId) ,
                                                                       true ,
                                                                       false)
                                                    .size() > 0) {
                                        // This row uses the ancillary's own name, color and symbol
                                        // instead of the screen query's columns, and a null result
                                        // adds no row. The icon color is -1, which is opaque white
                                        // as an ARGB int, when the ancillary has a color;
                                        // otherwise it is the fallback.
                                        AncillaryQueries ancillaryItem = AncillaryQueries.getAncillaryInfo(ancillaryId , db);
                                        if (ancillaryItem != null) {
                                            guideMatrix.addRow(new Object[]{guideMatrix.getCount() , ancillaryItem.name , ancillaryItem.color ,
                                                    ancillaryId , ancillaryItem.color != 0 ?
                                                    -1 : guideListTextColor , ancillaryItem.symbol ,
                                                    "ancillary_article_category" , articleCategoryId , ""});
                                        }
                                    }
                                }
                                // Reached whether or not a row was added, so a failed check never
                                // falls through to the later branches.
                                continue;
                            } else if (ancillaryUrl.startsWith("mtrip://article")) {
                                // the id follows the prefix and one separator character
                                String idLocalString = ancillaryUrl.substring(16);
                                // A URL that ends right after the prefix and separator leaves
                                // nothing to parse, and the item is skipped.
                                if (StringUtils.isBlank(idLocalString)) {
                                    continue;
                                }

                                // The number after the prefix is an article id. It is stored in
                                // the category variable and passed to Description.loadArticle as
                                // an article id.
                                articleCategoryId = Integer.valueOf(idLocalString);

                                Description description = Description.loadArticle(db ,
                                                                                  articleCategoryId);
                                // Skipped when the article cannot be loaded, or when its HTML is
                                // blank and it has no super-article. An article flagged with a
                                // super-article is kept even without text.
                                if (description == null ||
                                        (StringUtils.isBlank(description.textHtml) &&
                                                !description.hasSuperArticle)) {
                                    continue;
                                }

                                // The type column says list when hasSuperArticle is set and single
                                // article otherwise. The category column carries
                                // description.articleId, not the number taken from the URL.
                                guideMatrix.addRow(new Object[]{guideMatrix.getCount() ,
                                        subjectTranslation ,
                                        pubGuideTextColor ,
                                        ancillaryId , pubGuideTextColor != 0 ?
                                        -1 : guideListTextColor , symbol ,
                                        description.hasSuperArticle ?
                                                "ancillary_article_list" : "ancillary_article" ,
                                        description.articleId , ""});

                                continue;
                            } else if (ancillaryUrl.startsWith("mtrip://specific/top_tours")) {
                                // zhastour holds the key of an active, visible POI of an active
                                // tour-type subject in the selected guide, or NULL read as 0. With
                                // no such POI the item is dropped.
                                if (selectedNamesCursor.getInt(selectedNamesCursor.getColumnIndex("zhastour")) > 0) {
                                    // Every value in this row is fixed, with -1 in the title
                                    // column and an empty symbol, so it does not depend on the
                                    // item's own translation or color.
                                    guideMatrix.addRow(new Object[]{guideMatrix.getCount() ,
                                            -1 , 0 , 6423532 , -1 , "" , "tour_activities" ,
                                            -1 , ""});
                                }
                                continue;
                            }
                            // A plain if works here because every earlier branch ends in continue.
                            if (ancillaryUrl.startsWith("mtrip://market_place_article_buenos_aires")) {
                                // The agency placeholder in the translated title is replaced by
                                // the agency name, or by nothing when there is none. A null
                                // translation throws here, and the per-row catch drops the item.
                                guideMatrix.addRow(new Object[]{guideMatrix.getCount() ,
                                        subjectTranslation.replace(
                                                "---agency_name---" ,
                                                agencyName) ,
                                        pubGuideTextColor ,
                                        900012 , pubGuideTextColor != 0 ?
                                        -1 : guideListTextColor , symbol ,
                                        "ZANCILLARY" ,
                                        ancillaryId , ""});
                                continue;
                            } else if (ancillaryUrl.startsWith("mtrip://specific/weather_forecast")) {
                                // The title column receives the resource id as an int, and the
                                // color, symbol and category values are fixed.
                                guideMatrix.addRow(new Object[]{guideMatrix.getCount() ,
                                        R.string.Weather_forecast_for_STRING ,
                                        0 , 900013 , -1 , "" , "weather" , -1 , ""});
                                continue;
                            } else if (ancillaryUrl.startsWith("mtrip://specific/update_content")) {

                                // The stored translation is replaced by the text from
                                // GuideUtils.getLastUpdateText, so this title comes from that
                                // helper rather than from the database.
                                subjectTranslation = GuideUtils.getLastUpdateText(db).toString();

                                guideMatrix.addRow(new Object[]{guideMatrix.getCount() ,
                                        subjectTranslation ,
                                        0 , 900014 , pubGuideTextColor != 0 ? -1 :
                                        guideListTextColor , symbol , "update" , -1 , ""});
                                continue;
                            } else if (ancillaryUrl.startsWith("mtrip://specific/add_place")) {
                                // HAS_SUBJECT is computed only when the ancillary URL equals the
                                // add-place URL exactly. It is positive when an active subject
                                // exists outside coupon, advertising, activity, tour, practical
                                // info and free text. Otherwise it is NULL, read as 0, and the
                                // item is dropped.
                                int hasSubject = selectedNamesCursor.getInt(selectedNamesCursor.getColumnIndex("HAS_SUBJECT"));
                                if (hasSubject > 0) {
                                    guideMatrix.addRow(new Object[]{guideMatrix.getCount() ,
                                            subjectTranslation ,
                                            0 , 900006 , guideListTextColor , symbol ,
                                            "none" , -1 , ""});
                                }
                                continue;
                            } else if (ancillaryUrl.startsWith("mtrip://specific/more_guides")) {
                                // A non-blank agency name hides this item, so it appears only when
                                // no group-info name was found.
                                if (!StringUtils.isBlank(agencyName)) {
                                    continue;
                                }
                                // This reuses the color parsed above, so a stored color with or
                                // without the hash is accepted.
                                guideMatrix.addRow(new Object[]{guideMatrix.getCount() ,
                                        context.getString(R.string.Other_destinations) ,
                                        StringUtils.isBlank(colorCode) ? 0 : pubGuideTextColor ,
                                        900007 , pubGuideTextColor == 0 ?
                                        guideListTextColor : pubGuideTextColor , symbol ,
                                        subjectType , -1 , ""});
                                continue;
                            } else if (ancillaryUrl.startsWith("mtrip://specific/currency_converter")) {
                                // Both the selected and the cached currency rate must load, and
                                // they must differ by equals, before the converter row is added. A
                                // missing rate or two equal rates drop the item.
                                CurrencyRate currencyServerTime =
                                        CurrencyRate.loadSelected(db);
                                CurrencyRate cachedCurrency = CurrencyRate.loadCached(db);
                                if (currencyServerTime != null &&
                                        cachedCurrency != null && !cachedCurrency.equals(
                                        currencyServerTime)) {
                                    // The symbol literal is trimmed down to its single character.
                                    // The id column gets -5, and the icon color comes from a color
                                    // resource.
                                    guideMatrix.addRow(new Object[]{guideMatrix.getCount() ,
                                            context.getString(
                                                    R.string.Currency_Converter) , 0 ,
                                            -5 , ContextCompat.getColor(context ,
                                                                        R.color.darkGreyColor) , " \ue600 ".trim() , "converter" ,
                                            -1 , ""});
                                }
                                continue;
                            }

                            if (ancillaryUrl.startsWith("mtrip://tag/")) {
                                // The tag id is the text after the tag prefix. A non-numeric tail
                                // makes Integer.valueOf throw, and the per-row catch drops the
                                // item.
                                String tagIdString = ancillaryUrl.substring("mtrip://tag/".length());
                                int idMtripTag = Integer.valueOf(tagIdString);
                                // Valid when findSubjectIdForTag finds a subject for an active,
                                // visible tagged POI in the guide's city. Its -1 result fails the
                                // test.
                                isValidItem = findSubjectIdForTag(idMtripTag,db) > 0;
                                if(!isValidItem){
                                    continue;
                                }
                            }else if(ancillaryUrl.startsWith("mtrip://subjects?type=")){
                                // Uses the SQL column built from validSubjectCondition. Both NULL
                                // and -2 fail the > 0 test.
                                isValidItem= selectedNamesCursor.getInt(selectedNamesCursor.getColumnIndex("IS_VALID_SUBJECT_TYPE")) > 0;
                                if(!isValidItem){
                                    continue;
                                }
                            }else if(ancillaryUrl.startsWith("mtrip://poi_tracker")){
                                // The fixed id replaces the subject id for this row, and the
                                // ancillary id goes in the last numeric column.
                                subjectId = 900011;
                                guideMatrix.addRow(new Object[]{guideMatrix.getCount() ,
                                        subjectTranslation ,
                                        pubGuideTextColor , subjectId ,
                                        pubGuideTextColor != 0 ?
                                                -1 : guideListTextColor , symbol ,
                                        "GEOFENCE" ,
                                        ancillaryId , ""});
                                continue;
                            }else if(ancillaryUrl.startsWith("mtrip://specific/qr_code_scanner")){
                                // Same layout as the row above, with its own fixed id and type
                                // string.
                                subjectId = 900018;

                                guideMatrix.addRow(new Object[]{guideMatrix.getCount() ,
                                        subjectTranslation ,
                                        pubGuideTextColor , subjectId ,
                                        pubGuideTextColor != 0 ?
                                                -1 : guideListTextColor , symbol ,
                                        "QR_CODE_SCANNER" ,
                                        ancillaryId , ""});
                                continue;
                            }
                            else if(ancillaryUrl.startsWith("http") ||
                                    ancillaryUrl.startsWith("mtrip://suggested_itineraries") ||
                                    ancillaryUrl.startsWith("luxeguides://")){
                                // Web links and the two other listed schemes need no database
                                // check, so these items are always shown.
                                isValidItem = true;
                            }

                            // A URL that matched none of the prefixes leaves isValidItem false,
                            // and the item is dropped without a row.
                            if(isValidItem){
                                // Shared row for tag, subjects-by-type and link items: the
                                // placeholder is replaced, the fixed id 900012 and type ZANCILLARY
                                // are used, and the ancillary id is the last numeric value.
                                guideMatrix.addRow(new Object[]{guideMatrix.getCount() ,
                                        subjectTranslation.replace("---agency_name---" , agencyName) ,
                                        pubGuideTextColor , 900012 , pubGuideTextColor != 0 ?
                                        -1 : guideListTextColor , symbol ,
                                        "ZANCILLARY" ,
                                        ancillaryId , ""});
                            }
                            continue;
                        } else if (ancillaryId > 0) {
                            continue;
                        }

                        // Stays none for every category and subject row added below.
                        String categoryType = "none";
                        // A screen item with an article category and no URL is shown only when the
                        // category has an article in the guide city or a non-empty list from
                        // Article.getArticlesByGuide.
                        if (articleCategoryId > 0) {
                            int articleId = findArticleIdForCategory(articleCategoryId , db);
                            if (articleId <= 0 && Article.getArticlesByGuide(db ,
                                                                             String.valueOf(articleCategoryId) ,
                                                                             true ,
                                                                             false)
                                    .size() <= 0) {
                                continue;
                            }
                            // With a symbol present, the row gets id 900012. Its icon color is the
                            // fallback when no color was parsed and -1 otherwise.
                            if (!StringUtils.isBlank(symbol)) {
                                if (pubGuideTextColor == 0) {
                                    guideMatrix.addRow(new Object[]{guideMatrix.getCount() ,
                                            subjectTranslation ,
                                            pubGuideTextColor , 900012 , guideListTextColor ,
                                            symbol , categoryType ,
                                            articleCategoryId , ""});

                                } else {
                                    guideMatrix.addRow(new Object[]{guideMatrix.getCount() ,
                                            subjectTranslation ,
                                            pubGuideTextColor , 900012 , -1 ,
                                            symbol , categoryType ,
                                            articleCategoryId , ""});

                                }
                            } else {
                                // Without a symbol, four specific category ids get a fixed symbol
                                // character and any other id keeps the blank symbol. These rows
                                // use id 900003.
                                if (articleCategoryId == 1) {
                                    symbol = "r";
                                } else if (articleCategoryId == 4) {
                                    symbol = "u";
                                } else if (articleCategoryId == 20) {
                                    symbol = "\u00e4";
                                } else if (articleCategoryId == 24) {
                                    symbol = "u";
                                }

                                guideMatrix.addRow(new Object[]{guideMatrix.getCount() ,
                                        subjectTranslation ,
                                        pubGuideTextColor , 900003 , pubGuideTextColor != 0 ? -1 :
                                        guideListTextColor ,
                                        symbol , categoryType ,
                                        articleCategoryId , ""});
                            }
                            continue;
                        }

                        // A coupon subject is shown only when hasPoiForSubject finds a current POI
                        // with a picture for it; otherwise the item is skipped.
                        if ("coupon".equalsIgnoreCase(subjectType)) {
                            if (!hasPoiForSubject(subjectId , db)) {
                                continue;
                            }
                        } else if ("upgrade".equalsIgnoreCase(subjectSpecific)) {
                            if(isUserPremiuimGuide){
                                guideMatrix.addRow(new Object[]{guideMatrix.getCount() ,
                                        context.getString(
                                                R.string.Premium_Guide) ,
                                        ContextCompat.getColor(context , R.color.upgradeColor) , 900009 , -1 ,
                                        "8" , categoryType , -1 , ""});
                            }
                            continue;
                        }

                        // Subjects without a color get background 0, and so does id 900003.
                        int pubGuideBkgColor = (subjectId == 900003 || StringUtils.isBlank(colorCode)) ?
                                0 : pubGuideTextColor;

                        // The text color is white for every subject except id 900003, which takes
                        // the fallback color.
                        int subjectTextColor = (!StringUtils.isBlank("#ffffff") &&
                                subjectId != 900003) ? Color.parseColor("#ffffff") :
                                guideListTextColor;

                        // A blank symbol is replaced by Constants.DEFAULT_SYMBOL. The last column
                        // carries the subject's name without translation.
                        guideMatrix.addRow(new Object[]{guideMatrix.getCount() ,
                                subjectTranslation ,
                                pubGuideBkgColor , subjectId , subjectTextColor ,
                                StringUtils.isBlank(symbol) ? Constants.DEFAULT_SYMBOL : symbol , subjectType ,
                                -1 , selectedNamesCursor.getString(selectedNamesCursor.getColumnIndex("ZNAME"))});

                    } catch (Exception e) {
                        // Logged, and the loop moves on to the next screen item with the rows
                        // added so far intact.
                        logError(e , false);
                    }
                }
            }

        } catch (Throwable throwable) {
            // A failure outside the per-row try, such as the query itself failing, discards all
            // rows built so far. Callers get null and must check for it.
            logError(throwable , false);
            return null;
        } finally {
            // Also runs after the return above, so the query cursor is closed on every path.
            closeCursor(selectedNamesCursor);
        }

        return guideMatrix;
    }

    /**
     * True when the query returns a first row for this category id. The name, color and symbol
     * columns it selects are never read. A query failure is logged and gives false.
     */
    private static boolean hasArticleCategory(int articleCategoryId , Database db) {
        try (Cursor articleCount = db.rawQuery(
                " SELECT " + LocalizedColumn.localized(
                        "ARTICLECATEGORYTRANSLATION.zname" ,
                        "ZARTICLECATEGORY.zname") +
                        ",ZARTICLECATEGORY.zcolor,ZARTICLECATEGORY.zsymbol FROM ZARTICLECATEGORY  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                        + SqlFragments.articleCategoryJoin(
                        "zarticlecategory.zidmtrip") +
                        " WHERE  ZARTICLECATEGORY.zidmtrip=" + articleCategoryId , null)) {
            // The id is an int concatenated into the SQL, so only digits and a sign can reach the
            // query text.
            return articleCount != null && articleCount.moveToFirst();
        } catch (Throwable e) {
            logError(e , false);
        }
        return false;
    }

    /**
     * Finds one article of the category in the selected guide's city-type city. It keeps only
     * articles without a super-article, or whose parent has no city. Returns the first id found,
     * with no ordering, or -1 for a non-positive category, no match or an error.
     */
    private static int findArticleIdForCategory(int articleCategoryId , Database db) {
        // Ids of 0 or less never match, so the query is skipped.
        if (articleCategoryId <= 0) {
            return -1;
        }
        try (Cursor articles = db.rawQuery("SELECT ARTICLE.zidmtrip FROM ZARTICLE ARTICLE LEFT JOIN ZARTICLE ARTICLEPARENT ON ARTICLE.ZSUPERARTICLE = ARTICLEPARENT.zidmtrip WHERE  ( ARTICLE.ZARTICLECATEGORY = "
                + articleCategoryId
                + " AND ARTICLE.ZCITY = ( select zcity.zidmtrip FROM zguide  LEFT JOIN zregiontype ON zregiontype.zsku='city' LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip AND zregiontype.zidmtrip=zcity.zregiontype  WHERE zisselected=1 LIMIT 1 ) AND (  ARTICLE.ZSUPERARTICLE IS NULL OR          ARTICLEPARENT.ZCITY IS NULL OR ARTICLEPARENT.ZCITY<1  )) LIMIT 1",
                null)) {
            if (articles != null && articles.moveToFirst()) {
                return articles.getInt(0);
            }
        } catch (Throwable throwable) {
            logError(throwable , false);
        }
        return -1;
    }

    /**
     * Returns the subject of the first POI tagged with the given tag in the current destination,
     * or -1. A tag row is matched to a POI either by the POI's id or by its share id, and the CASE
     * prefers the directly matched POI's subject when it is positive. The POI must be active, not
     * hidden, and in a city of the selected guide.
     */
    public static int findSubjectIdForTag(int ancillaryIdTag, Database db) {
        // The destination id comes from AppConfig for db.context and, like the tag, is
        // concatenated into the SQL. LIMIT 1 has no ORDER BY, so when several POIs match, the row
        // used is whichever SQLite returns first.
        try (Cursor poiCursor = db.rawQuery(" SELECT CASE WHEN POIMTRIP.zsubject>0 THEN POIMTRIP.zsubject ELSE POISHARE.zsubject END FROM ZMODELTRAVELTAG  left join zguide on zguide.zisselected=1  left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi POIMTRIP on ZMODELTRAVELTAG.zmodelid=POIMTRIP.zidmtrip and ZMODELTRAVELTAG.zmodeltype='poi'  left join zpoi POISHARE on ZMODELTRAVELTAG.ZMODELIDSHARE=POISHARE.zidshare and ZMODELTRAVELTAG.zmodeltype='poi'  WHERE  ZMODELTRAVELTAG.ztag="
                + ancillaryIdTag + "  and zmodeltraveltag.zdestinationid= " + AppConfig.getDestinationId(db.context)
                + " AND (POISHARE.zisactive=1 OR POIMTRIP.zisactive=1) AND (POISHARE.z_pk not null AND ifnull(POISHARE.ZHIDDEN,0)!=1 OR POIMTRIP.z_pk not null AND ifnull(POIMTRIP.ZHIDDEN,0)!=1)  AND ( city.zidmtrip=POIMTRIP.zcity OR city.zidmtrip=POISHARE.zcity )  LIMIT 1",
                null)) {
            if (poiCursor != null && poiCursor.moveToFirst()) {
                return poiCursor.getInt(0);
            }
        } catch (Throwable throwable) {
            logError(throwable , false);
        }
        return -1;
    }

    /**
     * True when the subject has at least one POI that is active, not hidden, not past its
     * operation end date, has a picture file name and passes the guide's city-area or city filter.
     * buildGuideScreenCursor uses it to hide coupon subjects that have no such POI.
     */
    private static boolean hasPoiForSubject(int subjectId , Database db) {
        // Start of today as seconds. For example, a millisecond value of 1700000000000 becomes
        // 1700000000. The WHERE clause compares it with zendDate, so an end date before today's
        // start removes the POI and a NULL end date keeps it.
        long startOfDaySeconds = TimeUtils.startOfDay(Calendar.getInstance().getTime()).getTime() / 1000L;
        // Joins category, subject, operation hours, three picture sources filtered by the resolved
        // language and a default picture. It ends with the city and city-area fragments that the
        // WHERE clause refers to as city and cityarea.
        String joins = " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  LEFT JOIN zsubject ON zcategory.zsubject=zsubject.zidmtrip LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip left join zpicture PICTUREMTRIP on PICTUREMTRIP.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI. zidmtrip=PICTUREMTRIP.zpoi  left join zpicture PICTURELOCAL on PICTURELOCAL.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI.ZIDLOCAL=PICTURELOCAL.ZPOIIDLOCAL  left join zpicture PICTURESHARE on PICTURESHARE.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI.ZIDSHARE=PICTURESHARE.ZPOIIDSHARE  LEFT JOIN zpicture ZPICTUREDEFAULT ON ZPOI.zpicture = ZPICTUREDEFAULT.zidmtrip   "
                + SqlFragments.cityJoin("ZPOI.zcity") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA");
        // The four file-name columns are combined through LocalizedColumn.localized, and the
        // result must differ from the empty string. The trailing LIMIT 1 is part of this where
        // text.
        final String whereClause =
                "  (zguide.zidmtrip = city.zguide  or  zpoi.zcity<1  or zpoi.zcity is null )    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZOPERATIONHOURS.zendDate >="
                        + startOfDaySeconds + " OR ZOPERATIONHOURS.zendDate is null) AND zsubject.zidmtrip=" + subjectId + " AND "
                        + LocalizedColumn.localized("PICTUREMTRIP.zimagefilename" ,
                                                    "PICTURELOCAL.zimagefilename" ,
                                                    "PICTURESHARE.zimagefilename" ,
                                                    "ZPICTUREDEFAULT.zimagefilename")
                        + "  != ''  AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1)  else  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1)  else 1==1  END  END)  LIMIT 1";
        // Only the category id is selected, because only whether a row exists matters.
        try (Cursor pickedCursor = db.queryTable("ZPOI" , joins , new String[]{" zcategory.zidmtrip "} ,
                                                 whereClause ,
                                                 null ,
                                                 null ,
                                                 false)) {
            // A positive count means at least one POI passed every condition.
            return pickedCursor != null && pickedCursor.getCount() > 0;
        } catch (final Exception e1) {
            logError(e1 , false);
        }

        return false;
    }

    /**
     * Loads one subject by id with its localized name, color and symbol. Returns null when no row
     * matches or anything fails. Four fixed ids take their name from string resources instead of
     * the database.
     */
    public static SubjectItem getSubjectItem(int subjectId , Database db) {
        SubjectItem subjectItem = null;
        Cursor      cursor      = null;
        try {
            // The WHERE clause tests only the subject id, and the guide is joined through the
            // subject's config item without a zisselected condition. If several configs hold the
            // subject, the row used is whichever comes first.
            cursor = db.query("ZSubject" ,
                              " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                                      + SqlFragments.subjectJoin("zsubject.zidmtrip") ,
                              LocalizedColumn.subjectColumns ,
                              "ZSubject.Zidmtrip = " + subjectId ,
                              null ,
                              null);
            if (cursor != null && cursor.moveToFirst()) {
                Context context         = db.context;
                String  pubGuideTextColor;
                String  symbol;
                subjectItem = new SubjectItem();

                pubGuideTextColor = cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR"));
                symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                // A blank symbol falls back to Constants.DEFAULT_SYMBOL, so the item always has an
                // icon text.
                subjectItem.symbol = StringUtils.isBlank(symbol) ? Constants.DEFAULT_SYMBOL : symbol;
                // A hash is added when the stored value lacks one. A malformed value throws, and
                // the catch below returns null.
                subjectItem.color = StringUtils.isBlank(pubGuideTextColor) ? 0 : Color.parseColor(
                        pubGuideTextColor.startsWith("#") ? pubGuideTextColor : "#" + pubGuideTextColor);
                subjectItem.secondaryColor = Color.WHITE;
                // The id comes from the argument, not the row, so it matches what the caller asked
                // for.
                subjectItem.subjectId = subjectId;

                // Only the name depends on the id; the color and symbol still come from the row.
                switch (subjectId) {
                    case 900007 :
                        subjectItem.name = context.getString(R.string.Other_destinations);
                        break;
                    case 900000 :
                        subjectItem.name = context.getString(R.string.Accommodation);
                        break;
                    case 900006 :
                        subjectItem.name = context.getString(R.string.Add_a_place);
                        break;
                    case 900009 :
                        subjectItem.name = context.getString(R.string.Premium_Guide);
                        break;
                    default :
                        // Any other id uses the localized subject name from the query.
                        subjectItem.name = cursor.getString(cursor.getColumnIndex("ZSUBJECT_TRANSLATION"));
                        break;
                }
            }
        } catch (Throwable throwable) {
            logError(throwable , false);
            return null;
        } finally {
            closeCursor(cursor);
        }
        return subjectItem;
    }

    /**
     * Lists the subjects returned by MapDao.querySubjectsOnMap as DownloadItem entries. An entry
     * is checked when its ZSHOW_ON_MAP column is 1. A bad row is logged and skipped, and an outer
     * failure returns the entries read so far.
     */
    public static ArrayList<DownloadItem> getMapSubjectItems(Database db) {
        ArrayList<DownloadItem> subjectItems = new ArrayList<>();
        Cursor                  cursor       = null;
        try {
            cursor = MapDao.querySubjectsOnMap(db);
            while (cursor != null && cursor.moveToNext()) {
                try {
                    String     pubGuideTextColor = cursor.getString(
                            cursor.getColumnIndex("ZA_MAINCOLOR"));
                    String     symbol            = cursor.getString(
                            cursor.getColumnIndex("ZSYMBOL"));
                    SubjectItem subjectItem        = new SubjectItem();
                    // A blank symbol falls back to Constants.DEFAULT_SYMBOL.
                    subjectItem.symbol = StringUtils.isBlank(symbol) ? Constants.DEFAULT_SYMBOL : symbol;
                    subjectItem.name = cursor.getString(cursor.getColumnIndex("ZSUBJECT_TRANSLATION"));
                    subjectItem.subjectId = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));

                    try {
                        // The color is parsed as stored, without adding a hash, so a value like
                        // ff8800 or a NULL throws here. The inner catch leaves the color at 0, and
                        // the item is still added.
                        subjectItem.color = Color.parseColor(pubGuideTextColor);
                    } catch (Exception e) {
                        logError(e , false);
                    }
                    subjectItem.secondaryColor = Color.WHITE;
                    // The flag must be exactly 1 for the entry to be checked; NULL reads as 0 and
                    // gives unchecked.
                    subjectItems.add(new DownloadItem(cursor.getInt(
                            cursor.getColumnIndex("ZSHOW_ON_MAP")) == 1 , subjectItem));
                } catch (Exception e) {
                    logError(e , false);
                }
            }
        } catch (Exception throwable) {
            logError(throwable , false);
        } finally {
            closeCursor(cursor);
        }
        return subjectItems;
    }

    /**
     * Returns a cursor of the selected guide's screen subjects that are active, not advertising or
     * free text, and have an active, visible POI inside a box around the given point. Returns null
     * when no box can be built or the query fails. The caller owns and closes the cursor.
     * ZCATEGORY_COUNT counts distinct categories over all of the subject's active, visible POIs,
     * not only those inside the box.
     */
    public static Cursor queryMapSubjects(Database db , org.mapsforge.core.GeoPoint area) {
        try {
            // The box size comes from the searchRadius setting read through db.context.
            BoundingBox boundingBox = LocationUtils.getBoundingBox(area ,
                                                                   AppSettings.getInstance(db.context).searchRadius);
            if (boundingBox == null) {
                return null;
            }
            // BETWEEN includes both ends, so a POI exactly on an edge of the box counts.
            String poiExistsCondition =
                    " (ZPOI.ZLATITUDE BETWEEN " + boundingBox.minLat + " AND " + boundingBox
                            .maxLat + " AND ZPOI.zlongitude BETWEEN " + boundingBox.minLon + " AND " +
                            boundingBox.maxLon + ")";

            // Correlated with the outer subject row, so the box test runs once per subject.
            String poiExistsQuery =
                    " (select z_pk FROM ZPOI WHERE  ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND zsubject.zisactive=1 AND ( "
                            + poiExistsCondition + " ) LIMIT 1 ) >0 ";
            // Rows are ordered by the subject's config position.
            String query =
                    " SELECT " + LocalizedColumn.localized(LocalizedColumn.subjectColumns)
                            + ",  (select count( distinct zcategory.zidmtrip) FROM ZPOI LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY WHERE  ZPOI.zsubject= zsubject.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1) AS ZCATEGORY_COUNT FROM ZGUIDESCREENITEM  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + SqlFragments.subjectJoin("zsubject.zidmtrip") + SqlFragments.subjectConfJoin("zsubject.zidmtrip")
                            + " WHERE  ZGUIDESCREENITEM.ZSCREENITEMCONF= zguide.ZSCREENITEMCONF AND zsubject.zisactive=1 AND (zsubject.ztype != 'advertising' AND zsubject.ztype != 'free_text' ) AND "
                            + poiExistsQuery + " order by ZSUBJECTCONFITEM.ZPOSITION asc";

            return db.rawQuery(query , null);
        } catch (final Throwable e) {
            AppUtils.logError(e , false);
            return null;
        }
    }

    /**
     * Works like queryMapSubjects, but starts from the subjects in the selected guide's subject
     * config. It counts and tests only POIs in a city of that guide and leaves out the POI whose
     * key is poiId. The city join can repeat a subject once per city, so the query groups by
     * subject. The context supplies the search radius, and null comes back when no box can be
     * built or the query fails.
     */
    public static Cursor queryNearbySubjects(Database db , Context context , org.mapsforge.core.GeoPoint area , int poiId) {
        try {
            BoundingBox boundingBox = LocationUtils.getBoundingBox(area ,
                                                                   AppSettings.getInstance(context).searchRadius);
            if (boundingBox == null) {
                return null;
            }
            String poiExistsCondition =
                    " (ZPOI.ZLATITUDE BETWEEN " + boundingBox.minLat + " AND " + boundingBox
                            .maxLat + " AND ZPOI.zlongitude BETWEEN " + boundingBox.minLon + " AND " +
                            boundingBox.maxLon + ")";

            // poiId is compared with the POI primary key, so a key that no POI has excludes
            // nothing.
            String poiExistsQuery =
                    " (select z_pk FROM ZPOI WHERE  zpoi.zcity=city.zidmtrip AND ZPOI.z_pk!=" + poiId
                            + " AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND zsubject=zsubject.zidmtrip AND zsubject.zisactive=1 AND ( "
                            + poiExistsCondition + " ) LIMIT 1 ) >0 ";

            String query =
                    " SELECT " + LocalizedColumn.localized(LocalizedColumn.subjectColumns)
                            + ",  (select count( distinct zcategory.zidmtrip) FROM ZPOI LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY WHERE  zpoi.zcity=city.zidmtrip AND ZPOI.zsubject= zsubject.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ) AS ZCATEGORY_COUNT FROM ZSubject  left join zguide on zguide.zisselected=1  left join zcity city on city.zguide=zguide.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + SqlFragments.subjectJoin("zsubject.zidmtrip") + SqlFragments.subjectConfJoin("zsubject.zidmtrip")
                            + " WHERE  ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  AND zsubject.zisactive=1 AND (zsubject.ztype != 'advertising' AND zsubject.ztype != 'free_text' ) AND "
                            + poiExistsQuery + " group by ZSubject.zidmtrip order by ZSUBJECTCONFITEM.ZPOSITION asc";

            // The caller owns the returned cursor and must close it.
            return db.rawQuery(query , null);
        } catch (Throwable e) {
            AppUtils.logError(e , false);
            return null;
        }
    }

    /**
     * Returns a cursor over the selected guide's screen items whose subject is general, tour or
     * accommodation, ordered by screen position, or null on failure. An item must also carry a
     * specific value, an article category, an active ancillary, or a subject with a geofenced POI.
     * The type test needs a joined subject, so items without a subject do not pass.
     */
    public static Cursor queryGuideScreenItems(Database db) {
        try {
            String table = "ZGUIDESCREENITEM";

            // The geofence alternative needs ZGEOFENCE_POSITION above 0 on an active, visible POI.
            // It uses the same city-area, city or guide-city choice as the guide screen query.
            return db.query( table ,
                    " left join zguide on zguide.zisselected=1  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + SqlFragments.subjectJoin("zsubject.zidmtrip") + SqlFragments.subjectConfJoin("zsubject.zidmtrip")
                            + " LEFT JOIN ZANCILLARY ON ZGUIDESCREENITEM.ZANCILLARY=ZANCILLARY.ZIDMTRIP  left join ZCITY CITYGUIDE on CITYGUIDE.zguide=zguide.zidmtrip ",
                    LocalizedColumn.appendColumns(LocalizedColumn.subjectColumns ,
                                                  "ZGUIDESCREENITEM.ZSPECIFIC AS ZGUIDESCREENITEM_ZSPECIFIC" ,
                                                  "ZGUIDESCREENITEM.ZARTICLECATEGORY AS ZGUIDESCREENITEM_ZARTICLECATEGORY" ,
                                                  "ZGUIDESCREENITEM.ZANCILLARY AS ZGUIDESCREENITEM_ZANCILLARY" ,
                                                  "ZSUBJECT.ZISSELECTEDBYUSER AS ZIS_SELECTED_BY_USER") ,
                    new StringBuilder("ZGUIDESCREENITEM.ZSCREENITEMCONF=zguide.ZSCREENITEMCONF AND (ZSubject.ztype = 'general' OR ZSubject.ztype = 'tour' OR ZSubject.ztype = 'accommodation' ) AND (  zguidescreenitem.zspecific not null OR ZGUIDESCREENITEM.zarticlecategory>0 OR ( ZGUIDESCREENITEM.ZANCILLARY>0 AND zancillary.zisactive=1 ) OR (  ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN  (select ZPOI.z_pk FROM ZPOI LEFT JOIN ZCITY CITYAREA ON CITYAREA.zidmtrip=ZPOI.zcityarea WHERE  CITYAREA.zparentregion=CITYGUIDE.zidmtrip  AND zsubject.zisactive=1 AND zpoi.zsubject=zsubject.zidmtrip AND ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.ZGEOFENCE_POSITION>0 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (  CITYAREA.zismain=1 OR ZPOI.ZCITYAREA<1 OR ZPOI.ZCITYAREA is null) LIMIT 1  )>0  ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN  (select ZPOI.z_pk FROM ZPOI WHERE  ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.ZGEOFENCE_POSITION>0 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zisactive=1 AND (CITYGUIDE.zismain=1 OR ZPOI.ZCITY<1 OR ZPOI.ZCITY is null) LIMIT 1 )>0  ELSE  (select z_pk FROM ZPOI WHERE  ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.ZGEOFENCE_POSITION>0 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1 ) >0  END  END)  ) )")
                            .toString(), null,
                    " ZGUIDESCREENITEM.ZPOSITION asc ");
        } catch (Throwable throwable) {
            AppUtils.logError(throwable , false);
        }
        return null;
    }

    /**
     * Returns a cursor of the selected guide's screen items whose subject is active, is not event,
     * accommodation or practical info, and has an active linked ancillary or none; the geofence
     * flag is added as a column. Null on failure. Subjects without a config position sort last:
     * ZPOSITION IS NULL gives 0 or 1, so positions 2, NULL and 1 come out as 1, 2, NULL, with name
     * breaking ties.
     */
    public static Cursor queryAncillarySubjects(Database db) {
        try {
            String table = "ZGUIDESCREENITEM";

            return db.query( table ,
                    " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject LEFT JOIN ZANCILLARY ANCILLARYSUBJECT ON ZSUBJECT.ZANCILLARY=ANCILLARYSUBJECT.zidmtrip "
                            + SqlFragments.subjectJoin("zsubject.zidmtrip") + SqlFragments.subjectConfJoin("zsubject.zidmtrip"),
                    LocalizedColumn.appendColumns(
                            LocalizedColumn.subjectColumns, "ZSUBJECT.ZAGEOFENCEACTIVE AS ZAGEOFENCEACTIVE"
                    ),
                    "ZGUIDESCREENITEM.ZSCREENITEMCONF=zguide.ZSCREENITEMCONF AND zsubject.ztype not in ('event','accommodation','practical_info')  AND zsubject.zisactive=1  AND ( ANCILLARYSUBJECT.zisactive=1 AND zsubject.zancillary>0 OR zsubject.zancillary is null OR zsubject.zancillary<1) "
                    , null,
                    "ZSUBJECTCONFITEM.ZPOSITION IS NULL, ZSUBJECTCONFITEM.ZPOSITION asc , ZSubject.ZNAME asc ");
        } catch (Throwable throwable) {
            AppUtils.logError(throwable , false);
        }
        return null;
    }

    /**
     * Returns subjects of one type that have content in the selected guide, as a UNION of two
     * selects. The first needs an active, visible POI in a guide city. The second needs an article
     * plus either an active, visible POI or a non-empty HTML description. UNION removes rows that
     * are identical in both parts. The type is bound once per part, and a null type is bound as
     * the text null through String.valueOf. Null on failure.
     */
    public static Cursor querySubjectsByType(Database db , String subjectType) {
        try {
            return db.rawQuery(" SELECT " + LocalizedColumn.localized(LocalizedColumn.subjectOrderColumns)
                    + " ,ZSUBJECTCONFITEM.ZPOSITION AS ZPOSITION FROM zsubject left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.subjectJoin("zsubject.zidmtrip") + " WHERE  zsubject.zisactive=1  AND zsubject.ztype=?"
                    + "  AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  UNION  SELECT "
                    + LocalizedColumn.localized(LocalizedColumn.subjectOrderColumns)
                    + " ,ZSUBJECTCONFITEM.ZPOSITION AS ZPOSITION FROM zsubject left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join ZARTICLE on zarticle.zguide=zguide.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.subjectJoin("zsubject.zidmtrip") + SqlFragments.descriptionJoin()
                    + " WHERE  zsubject.zisactive=1  AND zsubject.ztype=?"
                    + " AND zguide.zisselected=1  AND ZARTICLE.zsubject=zsubject.zidmtrip  and ((SELECT ZPOI.z_pk FROM ZPOI WHERE ZPOI.zsubject= ZSUBJECT_ZIDMTRIP AND zpoi.zcity=city.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1)>0 or ( SELECT zdescription.ZTEXTHTML FROM zarticle  WHERE zguide.zidmtrip=zarticle.zguide AND zarticle.zsubject=ZSUBJECT_ZIDMTRIP AND ifnull( zdescription.ZTEXTHTML , '') != '' LIMIT 1 ) != '' )  GROUP BY zsubject.zidmtrip order by ZSUBJECTCONFITEM.ZPOSITION asc ",
                    new String[]{String.valueOf(subjectType) , String.valueOf(subjectType)});
        } catch (Throwable throwable) {
            logError(throwable , false);
            return null;
        }
    }

    /**
     * Returns a cursor of active subjects in the selected guide's subject config whose
     * ZSHOW_ON_MAP is 1. The columns are id, localized name, color, symbol and the flag, under
     * fixed aliases. Null on failure.
     */
    public static Cursor querySubjectsOnMap(Database db) {
        try {
            return db.query("ZSubject",
                    " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + SqlFragments.subjectJoin("zsubject.zidmtrip") + SqlFragments.subjectConfJoin("zsubject.zidmtrip"),
                    new String[]{"ZSubject.zidmtrip AS ZSUBJECT_ZIDMTRIP",
                                 LocalizedColumn.localized("SUBJECTTRANSLATION.ZNAME", "zsubject.zname") + " AS ZSUBJECT_TRANSLATION",
                                 "ZSubject.ZCOLOR AS ZA_MAINCOLOR", "ZSubject.ZSYMBOL AS ZSYMBOL",
                                 "ZSUBJECTCONFITEM.ZSHOW_ON_MAP AS ZSHOW_ON_MAP"},
                    "zsubject.zisactive=1 and ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF AND ZSUBJECTCONFITEM.ZSHOW_ON_MAP=1 ",
                    null, null);
        } catch (Throwable throwable) {
            logError(throwable , false);

        }
        return null;
    }

    /**
     * Writes the shown-on-map flag for one subject in the selected guide's subject config and
     * returns true when at least one row changed. Negative ids are refused without a query, while
     * 0 is passed through. An id with no config row, or a failure, gives false.
     */
    public static boolean setSubjectShownOnMap(Database db , int subjectId , boolean showOnMap) {
        boolean setSuccess = false;
        if (subjectId < 0) {
            return false;
        }
        try {
            ContentValues values = new ContentValues();
            // Stored as "1" or "0"; querySubjectsOnMap keeps only rows where ZSHOW_ON_MAP=1.
            values.put("ZSHOW_ON_MAP" , showOnMap ? "1" : "0");
            int rows = db.update("ZSUBJECTCONFITEM" ,
                                 "ZSUBJECT=" + subjectId
                                         + " AND zsubjectconf=(select zsubjectconf from zguide WHERE  zisselected=1 limit 1) " ,
                                 values);
            // The update count counts every config row for this subject in the selected
            // configuration, so any positive count counts as success.
            if (rows > 0) {
                setSuccess = true;
            }
        } catch (Throwable throwable) {
            logError(throwable , false);
        }

        return setSuccess;
    }

    /**
     * Builds the filter menu. It starts with three fixed entries, on my way, favourites and near
     * my accommodation, followed by one checked entry per subject of the main trip's current
     * period from addCurrentPeriodSubjects. The fixed entries are added only when the summary
     * query returns a row, but the period subjects are appended either way. Errors are logged, and
     * the list built so far is returned.
     */
    public static ArrayList<DownloadItem> buildMenuItems(Database db) {
        ArrayList<DownloadItem> list  = new ArrayList<>();
        db.getClass().getName();
        new Diagnostics();
        Cursor                  cursor = null;
        try {
            // Template that finds POIs of the guide city lying within 0.005 degrees of a POI
            // visited on the trip's current day. Each %s is a comparison operator between the
            // visit's period position and the current period's position. The three UNION branches
            // match the visit's POI by id, share id and local id, and only non-accommodation
            // visits with nonzero coordinates count. For example, a visited POI at latitude
            // 48.8566 gives the band 48.8516 to 48.8616.
            String query = " SELECT ZPOI.z_pk FROM ZPOI LEFT JOIN ZPERIODTYPESUBJECT ON ZPERIODTYPESUBJECT.zsubject=ZPOI.zsubject LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype INNER JOIN (  SELECT (ZPOI.zlatitude- 0.005) AS latmin ,(ZPOI.zlatitude+0.005"
                    + ") AS latmax,(ZPOI.zlongitude- 0.005) AS lonmin ,(ZPOI.zlongitude+0.005"
                    + ") AS lonmax FROM zvisit  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip LEFT JOIN ZPOI ON ZPOI.zidmtrip=ZVISIT.zpoi  WHERE  zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER AND ZPOI.zisactive=1 "
                    + " AND zvisit.ztrip=ztrip.z_pk  AND zpoi.zcity=CITY.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  AND zperiodtype.ZISACCOMMODATION!=1 AND ZPERIODTYPECONFITEM.zposition %s ZPERIODTYPECONFITEM_MT.zposition UNION  SELECT (ZPOI.zlatitude- "
                    + "0.005) AS latmin ,(ZPOI.zlatitude+0.005) AS latmax,(ZPOI.zlongitude- 0.005"
                    + ") AS lonmin ,(ZPOI.zlongitude+0.005) AS lonmax FROM zvisit  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip"
                    + " LEFT JOIN ZPOI ON ZPOI.zidshare=ZVISIT.zpoiidshare  WHERE  zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER AND ZPOI.zisactive=1  AND zvisit.ztrip=ztrip.z_pk  AND zpoi.zcity=CITY.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) "
                    + " AND zperiodtype.ZISACCOMMODATION!=1 AND ZPERIODTYPECONFITEM.zposition %s ZPERIODTYPECONFITEM_MT.zposition  UNION  SELECT (ZPOI.zlatitude- 0.005"
                    + ") AS latmin ,(ZPOI.zlatitude+0.005) AS latmax,(ZPOI.zlongitude- 0.005"
                    + ") AS lonmin ,(ZPOI.zlongitude+0.005) AS lonmax FROM zvisit  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip"
                    + " LEFT JOIN ZPOI ON ZPOI.zidlocal=ZVISIT.zpoiidlocal  WHERE  zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER AND ZPOI.zisactive=1  AND zvisit.ztrip=ztrip.z_pk  AND zpoi.zcity=CITY.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) "
                    + " AND zperiodtype.ZISACCOMMODATION!=1 AND ZPERIODTYPECONFITEM.zposition %s ZPERIODTYPECONFITEM_MT.zposition ) WHERE  ZPOI.zisactive=1 AND zpoi.zcity=city.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) "
                    + " AND (  ZPOI.ZLATITUDE BETWEEN latmin AND latmax  AND ZPOI.zlongitude BETWEEN lonmin AND lonmax )";

            // Finds a current-day accommodation visit whose POI is active, visible and has
            // coordinates. The POI is matched by id when the visit has one, else by share id, else
            // by local id.
            String startingPointQuery = " SELECT zvisit.z_pk FROM zvisit  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end  WHERE  zvisit.ztrip=ztrip.z_pk  AND zperiodtype.ZISACCOMMODATION=1  AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)"
                    + " ORDER BY zvisit.zdaynumber ";

            // Yields one row for the selected guide's city-type city. It holds a favourite POI
            // key, a POI near a later-period visit (operator >), a POI near an earlier-period
            // visit (operator <), and an accommodation visit key. String.format fills all three %s
            // in each template with the same operator.
            String favQuery = " SELECT ( SELECT ZPOI.z_pk FROM ZPOI  WHERE  zpoi.zcity=city.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zfavorite=1 LIMIT 1 ) AS FAV_COUNT, ("
                    + String.format(query , ">" , ">" , ">") + " LIMIT 1 ) AS TOP_POI_PK , ("
                    + String.format(query , "<" , "<" , "<") + " LIMIT 1 ) AS BOTTOM_POI_PK , ("
                    + startingPointQuery
                    + ") AS HAS_STARTING_POINT from zguide left join ztrip on ztrip.zismain=1 AND (ztrip.zistemplate!=1 or ifnull(ztrip.zistemplate,'')='')  LEFT JOIN ZPERIODTYPECONFITEM ZPERIODTYPECONFITEM_MT ON ZPERIODTYPECONFITEM_MT.ZPERIODTYPE=ZTRIP.ZCURRENTPERIOD AND zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM_MT.ZPERIODTYPECONF  left join zregiontype CITYREGIONTYPE on CITYREGIONTYPE.zsku='city' left join zcity city on city.zguide=zguide.zidmtrip where  zguide.zisselected=1  AND CITY.ZREGIONTYPE = CITYREGIONTYPE.ZIDMTRIP ";

            cursor = db.rawQuery( favQuery , null);

            // Without a row, none of the three fixed entries are added.
            if (cursor != null && cursor.moveToFirst()) {

                    String     onMyWay      = db.context.getString(R.string.on_my_way);
                    // On my way is checked only when there are POIs both near a later period's
                    // visits and near an earlier period's visits of the day.
                    boolean checked = (cursor.getInt(cursor.getColumnIndex("TOP_POI_PK")) > 0 && cursor.getInt(cursor.getColumnIndex("BOTTOM_POI_PK")) > 0);
                    list.add(new DownloadItem("5", onMyWay, 12111111, checked));

                    String     favorites    = db.context.getString(R.string.Favorites);
                    // FAV_COUNT holds a POI key or NULL read as 0, not a count, so the test only
                    // asks whether a favourite exists.
                    checked = cursor.getInt(cursor.getColumnIndex("FAV_COUNT")) > 0;
                    list.add(new DownloadItem("9", favorites, 12111113, checked));

                    SubjectItem subjectItem  = new SubjectItem();
                    // White and grey are parsed here, with transparent as the fallback.
                    subjectItem.color = AppUtils.parseColorOrDefault("#ffffff" , Color.TRANSPARENT);
                    subjectItem.secondaryColor = AppUtils.parseColorOrDefault("#454545" , Color.TRANSPARENT);
                    subjectItem.symbol = "J";
                    // Fixed id for this entry, since it does not come from the subject table.
                    subjectItem.subjectId = 904320;
                    subjectItem.name = db.context.getString(R.string.near_my_accommodation);
                    AppSettings settings = AppSettings.getInstance(db.context);
                    // Needs both the startingPointEnabled setting and an accommodation visit on
                    // the current day.
                    checked = settings.startingPointEnabled && cursor.getInt(cursor.getColumnIndex("HAS_STARTING_POINT")) > 0;
                    list.add(new DownloadItem(checked, subjectItem,false));

            }

            // Runs after the fixed entries so that the period subjects follow them in the list.
            addCurrentPeriodSubjects(db , list);

        } catch (Exception throwable) {
            logError(throwable , false);
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /**
     * Appends, in subject config position order, each active subject linked to the main trip's
     * current period type that has an active, visible POI in a city of the selected guide. Each is
     * added as a checked DownloadItem. Errors are logged, and the entries added so far stay in the
     * list.
     */
    private static void addCurrentPeriodSubjects(Database db , ArrayList<DownloadItem> list) {
        db.getClass().getName();
        new Diagnostics();
        Cursor cursor = null;
        try {
            String subjectQuery = " SELECT zsubject.zidmtrip,ZSUBJECTCONFITEM.zposition  ,( "
                    + LocalizedColumn.localized("SUBJECTTRANSLATION.ZNAME" , "ZSUBJECT.zname")
                    + " ) AS ZSUBJECT_TRANSLATION  ,zsubject.zcolor AS ZA_MAINCOLOR ,ZSUBJECT.ZSYMBOL AS ZSYMBOL ,ZSUBJECT.zidmtrip AS ZSUBJECT_ZIDMTRIP FROM zguide  LEFT JOIN ztrip on ztrip.zismain=1  LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  LEFT JOIN zsubject ON zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  LEFT JOIN ZPERIODTYPESUBJECT ON ZPERIODTYPESUBJECT.ZSUBJECT=zsubject.zidmtrip  LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=ZPERIODTYPESUBJECT.ZPERIODTYpe  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.subjectJoin("ZSubject.zidmtrip")
                    + " WHERE  ZGUIDE.ZISSELECTED=1  AND ZPERIODTYPE.zidmtrip=ztrip.zcurrentperiod  AND ( select zpoi.z_pk  FROM zpoi  LEFT JOIN zcity ON zcity.zidmtrip=zpoi.zcity  WHERE  zsubject.zisactive=1 AND zcity.zguide=zguide.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1 ) >0  order by  ZSUBJECTCONFITEM.zposition asc ";
            cursor = db.rawQuery(subjectQuery, null);
            while (cursor != null && cursor.moveToNext()) {
                SubjectItem item = new SubjectItem();

                // Transparent is the fallback for a missing or unreadable color.
                item.color = AppUtils.parseColorOrDefault(cursor.getString(
                        cursor.getColumnIndex("ZA_MAINCOLOR")) , Color.TRANSPARENT);
                item.secondaryColor = Color.WHITE;
                item.symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                item.subjectId = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                item.name = cursor.getString(cursor.getColumnIndex("ZSUBJECT_TRANSLATION"));
                // Each period subject enters the menu checked.
                list.add(new DownloadItem(true ,item));
            }
        } catch (Throwable throwable) {
            logError(throwable , false);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Returns the subjects offered in a filter, chosen by requestCode. Code 1 lists active
     * subjects that are not advertising or free text and have an active, visible POI in a guide
     * city. Codes 2 and 3 list screen-item subjects with different type exclusions and localized
     * columns. Any other code leaves the type condition null, which is written into the SQL as the
     * word null; that makes the WHERE clause false or NULL for every row, so the cursor is empty.
     * Null on failure.
     */
    public static Cursor querySubjectsForFilter(Database db, int requestCode) {
        try {

            if(requestCode == 1){
                // When the guide has the city filter, only its main city joins; otherwise every
                // guide city joins. A subject can therefore come back once per city that has a
                // matching POI.
                String query = " left join zguide on zguide.zisselected=1  left join ZCITY CITYGUIDE on CITYGUIDE.zguide=zguide.zidmtrip  and case when zguide.ZHASCITYFILTER=1 then CITYGUIDE.zismain=1 else 1==1 end "
                        + SqlFragments.subjectConfJoin("zsubject.zidmtrip");

                String whereCondition = new StringBuilder()
                        .append("zsubject.zisactive=1 and (ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'free_text' )")
                        .append(" AND ")
                        .append(" ( select z_pk  FROM ZPOI  WHERE ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.zisactive=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1) >0")
                        .toString();

                return db.query("ZSubject",query,
                            new String[]{"ZSubject.zidmtrip as ZSUBJECT_ZIDMTRIP",
                                         "ZSubject.ZCOLOR as ZA_MAINCOLOR",
                                         "ZSubject.ZSYMBOL as ZSYMBOL",
                                         "ZSubject.ZTYPE as ZTYPE"}, whereCondition, null,
                            " ZSUBJECTCONFITEM.ZPOSITION asc ");
            }

            // Code 2 excludes coupon, advertising, activity, tour, practical info and free text;
            // code 3 excludes only advertising, coupon and free text.
            String subjectTypeCondition = requestCode == 2
                    ? "( ZSubject.ztype != 'coupon' AND ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'activity' AND ZSubject.ztype != 'tour' AND ZSubject.ztype != 'practical_info' AND ZSubject.ztype != 'free_text' )"
                    : requestCode == 3
                    ? "(ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'coupon' AND ZSubject.ztype != 'free_text' )"
                    : null;

            String query = " left join zguide on zguide.zisselected=1  left join ZCITY CITYGUIDE on CITYGUIDE.zguide=zguide.zidmtrip  and case when zguide.ZHASCITYFILTER=1 then CITYGUIDE.zismain=1 else 1==1 end  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject AND zsubject.zisactive=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.subjectJoin("zsubject.zidmtrip")
                    + " LEFT JOIN ZANCILLARY ON ZGUIDESCREENITEM.ZANCILLARY=ZANCILLARY.ZIDMTRIP "
                    + SqlFragments.subjectConfJoin("zsubject.zidmtrip")
                    + " AND ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF ";

            // The type condition is concatenated into the WHERE text, so a null value appears
            // there as the SQL NULL keyword.
            String whereCondition = " ZGUIDESCREENITEM.ZSCREENITEMCONF=zguide.ZSCREENITEMCONF AND " + subjectTypeCondition
                    + " AND  ( select z_pk  FROM ZPOI  WHERE ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.zisactive=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1) >0";

            return   db.query("ZGUIDESCREENITEM", query,
                            LocalizedColumn.appendColumns(LocalizedColumn.subjectColumns ,
                                                          "ZGUIDESCREENITEM.ZSPECIFIC AS ZGUIDESCREENITEM_ZSPECIFIC" ,
                                                          "ZGUIDESCREENITEM.ZARTICLECATEGORY AS ZGUIDESCREENITEM_ZARTICLECATEGORY" ,
                                                          "ZGUIDESCREENITEM.ZANCILLARY AS ZGUIDESCREENITEM_ZANCILLARY") ,
                            whereCondition, null,
                            " ZGUIDESCREENITEM.ZPOSITION asc ");


        } catch (Throwable e) {
            AppUtils.logError(e , false);
        }
        return null;
    }

    /**
     * True when at least two screen items have a favourite POI under the guide's filters. The
     * query is capped at two rows, so two is all the count needs. A null cursor or an error gives
     * false.
     */
    public static boolean hasMultipleGuideItems(Database db) {
        Cursor  cursor            = null;
        boolean hasMultipleSubjects = false;
        try {
            cursor = queryFavoriteScreenItems(db , true);
            if (cursor != null) {
                hasMultipleSubjects = cursor.getCount() > 1;

            }
        } catch(Exception e1){
            logError(e1 , false);
            return false;
        }finally {
            closeCursor(cursor);
        }
        return hasMultipleSubjects;
    }

    /**
     * Returns screen items of the selected guide whose subject is active and has a favourite POI
     * that is active, visible and passes the guide's city-area, city or guide-city rule. When
     * shouldCheckMultipleSubjects is set, the selection text ends in limit 2 with no ordering;
     * otherwise it ends in an order by screen position. Because the clause is part of the
     * selection argument, the query's own ordering argument stays null.
     */
    public static Cursor queryFavoriteScreenItems(Database db , boolean shouldCheckMultipleSubjects) {
        try {
            String table = "ZGUIDESCREENITEM";
            String where = "ZGUIDESCREENITEM.ZSCREENITEMCONF=zguide.ZSCREENITEMCONF AND zsubject.zisactive=1 AND  ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN  (select ZPOI.z_pk FROM ZPOI LEFT JOIN ZCITY CITYAREA ON CITYAREA.zidmtrip=ZPOI.zcityarea WHERE  CITYAREA.zparentregion=CITYGUIDE.zidmtrip  AND zsubject.zisactive=1 AND zpoi.zsubject=zsubject.zidmtrip AND ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.ZFAVORITE=1 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (  CITYAREA.zismain=1 OR ZPOI.ZCITYAREA<1 OR ZPOI.ZCITYAREA is null) LIMIT 1  )>0  ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN  (select ZPOI.z_pk FROM ZPOI WHERE  ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.ZFAVORITE=1 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zisactive=1 AND (CITYGUIDE.zismain=1 OR ZPOI.ZCITY<1 OR ZPOI.ZCITY is null) LIMIT 1 )>0  ELSE  (select z_pk FROM ZPOI WHERE  ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.ZFAVORITE=1 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1 ) >0  END  END) ";
            if (shouldCheckMultipleSubjects) {
                where += " limit 2 ";
            } else {
                where += " order by ZGUIDESCREENITEM.ZPOSITION asc ";
            }

            return db.query(table ,
                    " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubject=zsubject.zidmtrip "
                            + SqlFragments.subjectJoin("zsubject.zidmtrip")
                            + " LEFT JOIN ZANCILLARY ON ZGUIDESCREENITEM.ZANCILLARY=ZANCILLARY.ZIDMTRIP  left join ZCITY CITYGUIDE on CITYGUIDE.zguide=zguide.zidmtrip ",
                    LocalizedColumn.appendColumns(LocalizedColumn.subjectColumns ,
                                                  "ZGUIDESCREENITEM.ZSPECIFIC AS ZGUIDESCREENITEM_ZSPECIFIC" ,
                                                  "ZGUIDESCREENITEM.ZARTICLECATEGORY AS ZGUIDESCREENITEM_ZARTICLECATEGORY" ,
                                                  "ZGUIDESCREENITEM.ZANCILLARY AS ZGUIDESCREENITEM_ZANCILLARY" ,
                                                  "ZSUBJECT.ZISSELECTEDBYUSER AS ZIS_SELECTED_BY_USER") ,
                    where, null, null);
        } catch (Throwable throwable) {
            logError(throwable , false);
            return null;
        }
    }

    /**
     * Returns the subject's default sort key, or the guide's default key when the subject's
     * sort-key config has none. Returns popularityRank when the query gives no row or fails. A row
     * whose key is NULL gives null rather than the default.
     */
    public static String getSortKey(Database db, int subjectId){
        String          key = "popularityRank";
        Cursor          sortKeyCursor = null;
        try{
             // The ON clause of the sort-key join uses the subject's default entry when it exists
             // and the guide's default entry otherwise. DISTINCT collapses repeated keys.
             sortKeyCursor = db.rawQuery(" SELECT distinct zsortkey.zsortkey FROM ZSORTKEYCONFITEM  LEFT JOIN zguide ON zguide.zisselected=1  LEFT JOIN ZSORTKEYCONFITEM SORTKEYCONFITEMDEFAULT ON SORTKEYCONFITEMDEFAULT.ZSORTKEYCONF=zguide.ZSORTKEYCONF AND SORTKEYCONFITEMDEFAULT.ZDEFAULTKEY=1  LEFT JOIN zsubject ON zsubject.zidmtrip="
                     + subjectId
                     + " LEFT JOIN ZSORTKEYCONFITEM SUBJECTSORTKEYCONFITEM ON SUBJECTSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF AND SUBJECTSORTKEYCONFITEM.ZDEFAULTKEY=1  LEFT JOIN zsortkey ON CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = '' THEN zsortkey.zidmtrip=SORTKEYCONFITEMDEFAULT.ZSORTKEY ELSE zsortkey.zidmtrip=SUBJECTSORTKEYCONFITEM.ZSORTKEY END ",
                     null);

            if (sortKeyCursor != null && sortKeyCursor.moveToFirst()) {
                key = sortKeyCursor.getString(0);
            }
        } catch (Throwable throwable) {
            logError(throwable , false);
        } finally {
            closeCursor(sortKeyCursor);
        }

        return key;
    }

    /**
     * Returns the sort keys to offer, or null when none match or the query fails; an empty cursor
     * is closed before null is returned. Ids of 0 or less read the guide's sort-key config. 900001
     * reads the same config but tests city areas only among favourite POIs. Any other id reads the
     * subject's config, or the guide's when the subject has none. The cityArea.name key is kept
     * only when the city-area subquery found a POI.
     */
    public static Cursor querySortKeys(Database db , int subjectId) {
        try {
            Cursor cursor;
            if(subjectId <= 0){
                cursor =  db.rawQuery(" SELECT zsortkey.zidmtrip, "
                        + LocalizedColumn.localized("SORTKEYTRANSLATION.zname", "zsortkey.zname")
                        + "ZCATEGORY_ZNAME,zsortkey.zsortkey  ,  (            SELECT zpoi.z_pk              FROM zpoi         LEFT JOIN        zcity city ON city.zguide = zguide.zidmtrip                    LEFT JOIN                   zregiontype CITYAREAregiontype ON CITYAREAregiontype.zsku = 'city_area'                   LEFT JOIN                   ZCITY CITYAREA ON CITYAREA.zidmtrip = zpoi.zcityarea AND                                      CITYAREA.ZREGIONTYPE = CITYAREAregiontype.ZIDMTRIP             WHERE city.zidmtrip = zpoi.zcity AND                    zpoi.zcityarea > 0 AND                    CITYAREA.zidmtrip > 0             LIMIT 1        )        AS has_cityarea  ,ZSORTKEYCONFITEM.ZASCEND as ZSORTKEYCONFITEM_ZASCEND   from zguide LEFT JOIN        ZSORTKEYCONFITEM ON  ZSORTKEYCONFITEM.ZSORTKEYCONF = zguide.ZSORTKEYCONF     LEFT JOIN        zsortkey ON zsortkey.zidmtrip = ZSORTKEYCONFITEM.zsortkey  LEFT JOIN        ZLANGUAGECONFITEM ON ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF AND                             ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE = 1        LEFT JOIN        ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE        LEFT JOIN        ZLANGUAGE LANGUAGE ON CASE WHEN (                                            SELECT ZUSERLANGUAGE                                              FROM zlanguage                                             WHERE ZUSERLANGUAGE = 1                                             LIMIT 1                                        )  ==                               1 THEN LANGUAGE.ZUSERLANGUAGE = 1 ELSE LANGUAGE.zidmtrip = LANGUAGEDEFAULT.ZIDMTRIP END   LEFT JOIN        ZTRANSLATION SORTKEYTRANSLATION ON SORTKEYTRANSLATION.ZMODELTYPE = 'sort_key' AND                                            ZSORTKEY.zidmtrip = SORTKEYTRANSLATION.ZMODELID AND                                            SORTKEYTRANSLATION.zlanguage = LANGUAGE.ZCODE  where zguide.zisselected = 1  AND  CASE WHEN zsortkey.zsortkey='cityArea.name' THEN has_cityarea>0 else 1==1 END  order by ZCATEGORY_ZNAME",
                        null);
            }else if(subjectId == 900001){
                cursor =  db.rawQuery(" SELECT zsortkey.zidmtrip, "
                        + LocalizedColumn.localized("SORTKEYTRANSLATION.zname", "zsortkey.zname")
                        + "ZCATEGORY_ZNAME,zsortkey.zsortkey  ,  (            SELECT zpoi.z_pk              FROM zpoi         LEFT JOIN        zcity city ON city.zguide = zguide.zidmtrip                    LEFT JOIN                   zregiontype CITYAREAregiontype ON CITYAREAregiontype.zsku = 'city_area'                   LEFT JOIN                   ZCITY CITYAREA ON CITYAREA.zidmtrip = zpoi.zcityarea AND                                      CITYAREA.ZREGIONTYPE = CITYAREAregiontype.ZIDMTRIP             WHERE city.zidmtrip = zpoi.zcity AND                    zpoi.zfavorite=1 AND                    zpoi.zcityarea > 0 AND                    CITYAREA.zidmtrip > 0             LIMIT 1        )        AS has_cityarea  ,ZSORTKEYCONFITEM.ZASCEND as ZSORTKEYCONFITEM_ZASCEND   from zguide LEFT JOIN        ZSORTKEYCONFITEM ON  ZSORTKEYCONFITEM.ZSORTKEYCONF = zguide.ZSORTKEYCONF     LEFT JOIN        zsortkey ON zsortkey.zidmtrip = ZSORTKEYCONFITEM.zsortkey  LEFT JOIN        ZLANGUAGECONFITEM ON ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF AND                             ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE = 1        LEFT JOIN        ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE        LEFT JOIN        ZLANGUAGE LANGUAGE ON CASE WHEN (                                            SELECT ZUSERLANGUAGE                                              FROM zlanguage                                             WHERE ZUSERLANGUAGE = 1                                             LIMIT 1                                        )  ==                               1 THEN LANGUAGE.ZUSERLANGUAGE = 1 ELSE LANGUAGE.zidmtrip = LANGUAGEDEFAULT.ZIDMTRIP END   LEFT JOIN        ZTRANSLATION SORTKEYTRANSLATION ON SORTKEYTRANSLATION.ZMODELTYPE = 'sort_key' AND                                            ZSORTKEY.zidmtrip = SORTKEYTRANSLATION.ZMODELID AND                                            SORTKEYTRANSLATION.zlanguage = LANGUAGE.ZCODE  where zguide.zisselected = 1  AND  CASE WHEN zsortkey.zsortkey='cityArea.name' THEN has_cityarea>0 else 1==1 END  order by ZCATEGORY_ZNAME",
                        null);
            } else {
                // In this branch the city-area key also needs a guide without the city-area
                // filter. Other keys need only the subject id, which is bound twice, once for each
                // branch of the CASE.
                cursor = db.rawQuery(" SELECT zsortkey.zidmtrip, "
                        + LocalizedColumn.localized("SORTKEYTRANSLATION.zname", "zsortkey.zname")
                        + "ZCATEGORY_ZNAME,zsortkey.zsortkey , (select zpoi.z_pk FROM zpoi"
                        + SqlFragments.cityAreaJoin("zpoi.zcityarea")
                        + " WHERE  city.zidmtrip=zpoi.zcity AND zpoi.ZSUBJECT=ZSUBJECT.zidmtrip AND zpoi.zcityarea>0 AND CITYAREA.zidmtrip >0 LIMIT 1 ) AS has_cityarea ,ZSORTKEYCONFITEM.ZASCEND as ZSORTKEYCONFITEM_ZASCEND  FROM zsubject  left join zguide on zguide.zisselected=1  LEFT JOIN zcity city ON city.zguide = zguide.zidmtrip and   case when zguide.ZHASCITYFILTER=1 then city.zismain=1 else  1==1 end  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZSORTKEYCONFITEM on CASE WHEN ZSUBJECT.ZSORTKEYCONF <1 OR ifnull( ZSUBJECT.ZSORTKEYCONF , '') = '' THEN ZSORTKEYCONFITEM.ZSORTKEYCONF=zguide.ZSORTKEYCONF ELSE ZSUBJECT.ZSORTKEYCONF=ZSORTKEYCONFITEM.ZSORTKEYCONF END  LEFT JOIN zsortkey ON zsortkey.zidmtrip=ZSORTKEYCONFITEM.zsortkey  left join ZTRANSLATION SORTKEYTRANSLATION on SORTKEYTRANSLATION.ZMODELTYPE='sort_key'  and ZSORTKEY.zidmtrip=SORTKEYTRANSLATION.ZMODELID  and SORTKEYTRANSLATION.zlanguage=LANGUAGE.ZCODE  WHERE  CASE WHEN zsortkey.zsortkey='cityArea.name' THEN has_cityarea>0 AND ZGUIDE.ZHASCITYAREAFILTER !=1  AND ZSUBJECT.zidmtrip= ? ELSE ZSUBJECT.zidmtrip= ? END  order by ZCATEGORY_ZNAME",
                        new String[]{
                                String.valueOf(subjectId) ,String.valueOf(subjectId)});
            }
            // The caller owns a returned cursor.
            if (cursor != null && cursor.getCount() > 0) {
                return cursor;
            }
            closeCursor(cursor);
        } catch (Throwable throwable) {
            logError(throwable , false);
        }
        return null;
    }

    /**
     * Returns the sort keys of subjects of the given type in the selected guide's subject config,
     * using each subject's own sort-key config or the guide's when it has none. An empty result is
     * closed and null returned. The query has no DISTINCT, so several subjects of one type can add
     * the same key more than once.
     */
    public static Cursor querySortKeysByType(Database db , String type) {
        try {
            Cursor cursor = db.rawQuery(" SELECT zsortkey.zidmtrip, "
                    + LocalizedColumn.localized("SORTKEYTRANSLATION.zname", "zsortkey.zname")
                    + "ZCATEGORY_ZNAME,zsortkey.zsortkey ,ZSORTKEYCONFITEM.ZASCEND as ZSORTKEYCONFITEM_ZASCEND  FROM zsubject  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.subjectConfJoin("zsubject.zidmtrip")
                    + " LEFT JOIN ZSORTKEYCONFITEM on CASE WHEN ZSUBJECT.ZSORTKEYCONF <1 OR ifnull( ZSUBJECT.ZSORTKEYCONF , '') = '' THEN ZSORTKEYCONFITEM.ZSORTKEYCONF=zguide.ZSORTKEYCONF ELSE ZSUBJECT.ZSORTKEYCONF=ZSORTKEYCONFITEM.ZSORTKEYCONF END  LEFT JOIN zsortkey ON zsortkey.zidmtrip=ZSORTKEYCONFITEM.zsortkey  left join ZTRANSLATION SORTKEYTRANSLATION on SORTKEYTRANSLATION.ZMODELTYPE='sort_key'  and ZSORTKEY.zidmtrip=SORTKEYTRANSLATION.ZMODELID  and SORTKEYTRANSLATION.zlanguage=LANGUAGE.ZCODE  WHERE  zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf AND zsubject.zisactive=1  AND ZSUBJECT.ztype= ? order by ZCATEGORY_ZNAME",
                    new String[]{type});
            if (cursor != null && cursor.getCount() > 0) {
                return cursor;
            }
            closeCursor(cursor);
        } catch (Throwable throwable) {
            logError(throwable , false);
        }
        return null;
    }

    /**
     * Sets the user-selection flag on every subject row. The statement has no WHERE clause, so
     * subjects of every guide change. Failures are only logged.
     */
    public static void setAllSubjectsSelected(boolean isSelected , Database db) {
        try {
            int    selected;
            String whereClause;

            selected = isSelected ? 1 : 0;
            whereClause = " update zsubject set ZISSELECTEDBYUSER=" + selected;

            db.execSQL(whereClause);

        } catch (Exception et) {
            logError(et ,false);
        }

    }

    /**
     * Same flag for one subject id. The id is concatenated, so an id with no row changes nothing
     * and gives no error.
     */
    public static void setSubjectSelected(boolean isSelected , int selectedSubjectId , Database db) {
        String whereClause;
        try {
            whereClause =
                    "update zsubject set ZISSELECTEDBYUSER=" + ((isSelected) ? 1 : 0) +
                            " where zidmtrip=" +
                            selectedSubjectId;
            db.execSQL(whereClause);
        } catch (Exception et) {
            logError(et ,false);
        }
    }

    /**
     * True when the selected guide has an active, visible POI of this subject in one of its
     * cities; false on no match or on error.
     */
    public static boolean hasPoiInSubject(Database db , int filter_id) {
        Cursor  cursor = null;
        boolean hasPoi = false;
        try {
            String query = " SELECT ZPOI.z_pk FROM zsubject left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  WHERE zguide.zisselected=1 AND zsubject.zidmtrip="
                    + filter_id
                    + " AND zpoi.zsubject=zsubject.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 LIMIT 1";

            cursor = db.rawQuery( query , null);
            if (cursor != null && cursor.moveToFirst()) {
                hasPoi = true;
            }
        } catch (Throwable throwable) {
            logError(throwable, false);
            return false;
        } finally {
            closeCursor(cursor);
        }
        return hasPoi;
    }

    /**
     * Returns the id of an active subject of the given type in the selected guide's subject
     * config, or -1. There is no ORDER BY, so when several subjects share the type the one
     * returned is whichever SQLite gives first.
     */
    public static int getSubjectIdByType(Database db , String type) {
        Cursor cursor    = null;
        int    subjectId = -1;
        try {
            String query = " SELECT zsubject.zidmtrip  FROM zsubject  LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubject=zsubject.zidmtrip LEFT JOIN zguide ON zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf WHERE  zguide.zisselected=1  AND zsubject.zisactive=1 AND zsubject.ztype=?";

            cursor = db.rawQuery( query , new String[]{String.valueOf(type)});
            if (cursor != null && cursor.moveToFirst()) {
                subjectId = cursor.getInt(0);
            }
        } catch (Throwable throwable) {
            logError(throwable , false);
        } finally {
            closeCursor(cursor);
        }

        return subjectId;
    }

    /**
     * Looks for the most popular active, visible tour POI of the selected guide that has a
     * picture, is related to an active, visible POI of the given subject in the guide's city, and
     * carries the tag chosen by the TAG_ID subquery. Returns null for ids of 0 or less, for no
     * match and on error; otherwise returns the three-element array built below.
     */
    public static Object[] getSubjectPicture(Database db , int idMtripAncillaryTag) {
        Cursor   cursor  = null;
        Object[] pictureItem;
        if (idMtripAncillaryTag <= 0) {
            return null;
        }
        try {
            // TAG_ID depends only on which of two ancillary rows is active. When neither is active
            // the subquery returns no row, TAG_ID is NULL, and no POI can match the tag test. Rows
            // are sorted by popularity rank descending so the first row is used.
            String query = " SELECT ZPOI.z_pk  ,ZPOI.zidmtrip  ,PICTUREMTRIP.zimagefilename  ,PICTURELOCAL.zimagefilename  , PICTURESHARE.zimagefilename ,  ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  as TAG_ID  FROM zsubject "
                    + SqlFragments.subjectConfJoin("zsubject.zidmtrip")
                    + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join ZPOI on zpoi.zcity= city.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + SqlFragments.poiTagJoin("zpoi.zidmtrip") + SqlFragments.poiShareJoin("zpoi.zidshare")
                    + " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  WHERE  zguide.zisselected=1  AND zsubject.ztype='tour'  AND zsubject.zisactive=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zisactive=1 AND ( ifnull(PICTUREMTRIP.zimagefilename,'')!=''  OR ifnull(PICTURELOCAL.zimagefilename,'')!=''  OR ifnull(PICTURESHARE.zimagefilename,'')!='')  AND ZPOIRELATION.ztopoi not null AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject= "
                    + idMtripAncillaryTag
                    + " AND TOPOIRELATION.ZISACTIVE=1 AND ifnull(TOPOIRELATION.ZHIDDEN,0)!=1 ) AND (modeltagpoimtrip.ztag =TAG_ID  OR modeltagpoishare.ztag =TAG_ID ) order by  ZPOI.zpopularityrank desc LIMIT 1 ";


            cursor = db.rawQuery( query , null);
                if (cursor != null && cursor.moveToFirst()) {

                    String imagefilename = cursor.getString(2);
                    String mImage = cursor.getString(3);
                    String sImage = cursor.getString(4);
                    pictureItem = new Object[3];
                    // Element 0 is a Boolean that is true when the POI key is positive.
                    pictureItem[0] = cursor.getInt(0) > 0;
                    // Element 1 is the file name: the directly linked picture first, then the
                    // share picture, then the local one.
                    pictureItem[1] = StringUtils.isBlank(imagefilename) ?
                            (StringUtils.isBlank(sImage) ? mImage : sImage) : imagefilename;
                    // Element 2 is the POI's id, boxed as an Integer.
                    pictureItem[2] = cursor.getInt(1);

                    return pictureItem;

                }

        } catch (Throwable throwable) {
            logError(throwable, false);

        } finally {
            closeCursor(cursor);
        }
        return  null;
    }

    /**
     * Returns display settings for a subject's list and caches them per id in the shared
     * AppSettings subjectConfigs map. A cached entry is returned without touching the database.
     * Ids of 0 or less get a fresh empty Itinerary that is not cached, and 900001 gets sorting and
     * pictures switched on without a query. The result is cached under info.subjectId, which is
     * the queried id when a row was found and otherwise whatever a new Itinerary holds.
     */
    public static Itinerary getSubjectConfig(Database db , int subjectId) {
        Cursor cursor       = null;
        Itinerary info;
        db.getClass().getName();
        new Diagnostics();
        info = new Itinerary();
        if(subjectId <= 0){
            return info;
        }
        Context          context  = db.context;

        // Cached entries win over the database, so later database changes for this id are not seen
        // until the entry is replaced.
        Itinerary poiSubjectConfig =  AppSettings.getInstance(context).subjectConfigs.get(subjectId);
        if(poiSubjectConfig != null){
            return poiSubjectConfig;
        }

        try {
            if(subjectId == 900001){
                info.subjectId = subjectId;
                info.showSort = true;
                info.showPicture = true;
            } else {
                // ZSORT_COUNT is the number of keys in the subject's sort-key config, or the
                // guide's count when the subject's is 0. ZCATEGORY_TAG adds the distinct tags
                // found through the POI id to those found through the share id, so one tag reached
                // both ways counts twice. ZDESCRIPTION_PK is set only for a description in the
                // resolved language with non-empty HTML.
                String query = " SELECT  ZSubject.zidmtrip AS ZSUBJECT_ZIDMTRIP ,zsubject.zcolor AS ZA_MAINCOLOR,  ZSubject.ZSYMBOL AS ZSYMBOL,  ZSubject.ZTYPE AS ZTYPE,  ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING, (select count( distinct zcategory.zidmtrip) FROM ZPOI  LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=zpoi.ZCATEGORY  WHERE  city.zidmtrip=zpoi.zcity  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpoi.zsubject=ZSUBJECT.zidmtrip)  AS ZCATEGORY_COUNT , (select count(distinct modeltagparent.ztag)+count(distinct modeltagparentbyidshare.ztag) FROM ZPOI  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN zmodeltag modeltagparent ON modeltagparent.zmodelid=zpoi.zidmtrip  AND modeltagparent.zmodeltype='poi'  LEFT JOIN zmodeltag modeltagparentbyidshare ON modeltagparentbyidshare.ZMODELIDSHARE=zpoi.zidshare  AND modeltagparentbyidshare.zmodeltype='poi'  WHERE  city.zidmtrip=zpoi.zcity  AND zpoi.zsubject=ZSUBJECT.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  ) AS ZCATEGORY_TAG , "
                        + LocalizedColumn.localized("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.zname")
                        + " AS ZSUBJECT_TRANSLATION , zsubject.zcolor AS ZA_MAINCOLOR , (  SELECT CASE WHEN SORTKEYCOUNT>0 THEN SORTKEYCOUNT ELSE (  SELECT count(ZSORTKEYCONFITEM.ZSORTKEY) AS SORTKEYCOUNT  FROM zguide  left join ZSORTKEYCONFITEM ON ZSORTKEYCONFITEM.ZSORTKEYCONF=zguide.ZSORTKEYCONF  WHERE zguide.zisselected=1  ) END FROM (  SELECT count(ZSORTKEYCONFITEM.ZSORTKEY) AS SORTKEYCOUNT FROM ZSORTKEYCONFITEM  WHERE ZSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF ) ) AS ZSORT_COUNT , ZSUBJECTCONFITEM.ZSHOW_PICTURE AS ZSHOW_PICTURE,zdescription.z_pk AS ZDESCRIPTION_PK FROM zsubject  left join zguide on zguide.zisselected=1  left join zcity city on city.zguide=zguide.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                        + SqlFragments.subjectJoin("ZSUBJECT.ZIDMTRIP") + SqlFragments.subjectConfJoin("zsubject.zidmtrip")
                        + " left join zarticle on zarticle.zsubject=ZSUBJECT.ZIDMTRIP AND zarticle.zcity=city.zidmtrip  left join ZDESCRIPTION on zdescription.zarticle=zarticle.zidmtrip  AND zdescription.zlanguage=LANGUAGE.ZCODE AND ifnull(zdescription.ZTEXTHTML, '') != ''  WHERE ZSUBJECT.zidmtrip="
                        + subjectId;

                cursor = db.rawQuery(  query , null);
                if (cursor != null && cursor.moveToFirst()) {
                    info.subjectId = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                    info.categoryCount = cursor.getInt(cursor.getColumnIndex("ZCATEGORY_COUNT"));
                    // Sum of the two distinct tag counts: 2 tags by id plus 1 by share id gives 3.
                    info.tagCount = cursor.getInt(cursor.getColumnIndex("ZCATEGORY_TAG"));
                    info.type = cursor.getString(cursor.getColumnIndex("ZTYPE"));
                    // Pictures are shown only when ZSHOW_PICTURE is exactly 1; NULL reads as 0.
                    info.showPicture = cursor.getInt(cursor.getColumnIndex("ZSHOW_PICTURE")) ==
                            1;
                    // Sorting is offered with two or more keys, or whenever isSortableType holds.
                    // A subject with 0 own keys and 3 guide keys gets 3 and shows sorting; with
                    // exactly 1 key the type decides.
                    info.showSort = cursor.getInt(cursor.getColumnIndex("ZSORT_COUNT")) > 1  || info.isSortableType();
                    info.showRating = cursor.getInt(cursor.getColumnIndex("ZSHOW_RATING")) ==
                            1;
                    info.name = cursor.getString(cursor.getColumnIndex("ZSUBJECT_TRANSLATION"));
                    // Positive only when a description row with non-empty HTML was joined.
                    info.hasDescription = cursor.getInt(cursor.getColumnIndex("ZDESCRIPTION_PK")) >
                            0;
                    info.symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                    // Transparent is the fallback for a missing or unreadable color.
                    info.color = parseColorOrDefault(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")) , Color.TRANSPARENT);
                }
            }

        } catch (Throwable throwable) {
            logError(throwable , false);
        } finally {
            closeCursor(cursor);
        }

        // Also runs after a logged failure, so a partly filled info can be cached and returned on
        // later calls.
        AppSettings.getInstance(context).subjectConfigs.put(info.subjectId , info);

        return info;
    }

    /**
     * Compares subjectId only; name, color and the other fields play no part.
     */
    @Override
    public boolean equals(Object obj) {
        // Null and objects of other types are never equal, since instanceof is false for them.
        if(!(obj instanceof SubjectItem)){
            return false;
        }
        return this.subjectId == ((SubjectItem)obj).subjectId;
    }
}
