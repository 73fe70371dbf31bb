package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.guides.R;
import com.velbevik.image.ImageUrls;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.EventBuilder;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMainMtripActivity;
import java.util.Date;
import java.util.HashMap;

/**
 * Whatever a_2 contributes is kept; this class only adds POI fields and static queries that return
 * cursors or single values, and most of them return null or false on any failure.
 */
public class Poi extends org.mapsforge.a.a.a_2 {
    public static final class DateFlag {
        final boolean flag;
        final Date date;

        /**
         * Plain holder for a date and a flag; nothing here checks either value.
         */
        public DateFlag(boolean flag, Date date) {
            this.flag = flag;
            this.date = date;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Data">

    public final HashMap<Date, Boolean> dateFlags = new HashMap<>();
    public int poiId;
    public String name;
    public String description2;
    public String address2;
    public String phone;
    public boolean active;
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Database access">

    public static Cursor querySuggestedPois(final String skuMainCity, final Database dataSource) {
        // Any failure is logged and turns into null, so callers must check the cursor for null.
        try {
            String mainQry = SqlFragments.cityJoin("zpoi.zcity");

            final String[] projars = new String[]{
                    "distinct(ZPOI.Z_PK) AS " + BaseColumns._ID,
                    "ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER",
                    "ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL",
                    "ZPOI.ZLATITUDE AS ZA_ZLATITUDE",
                    "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE",
                    "ZPOI.ZEMAIL AS ZA_ZEMAIL",
                    "ZPOI.ZSTREET AS ZA_ZSTREET",
                    "ZPOI.ZNAME AS ZA_ZNAME",
                    SqlFragments.pictureColumn() + " AS ZA_ZPICTURE",
                    "ZPOI.ZZIP AS ZA_ZZIP",
                    "ZDESCRIPTION.ZTEXTHTML AS ZDESCRIPTION_ZTEXTHTML",
                    "ZPOI.ZPHONE AS ZA_ZPHONE",
                    "ZCATEGORY.ZIDMTRIP AS ZCATEGORY_ZIDMTRIP",
                    "ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP",
                    "ZPOI.ZSUBJECT AS ZA_ZSUBJECT",
                    "ZPOI.ZFAX AS ZA_ZFAX"};

            // The city join is read from mainQry here, before mainQry is reused for the WHERE text
            // below; swapping the two steps would put the filter into the joins.
            final String tables = " left join zguide on zguide.zisselected=1 "
                    // LANGUAGE
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null "
                    + " and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF "
                    + " from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1 "
                    + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "

                    // CATEGORY + DESCRIPTION
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + " LEFT JOIN zsubject ON ZCATEGORY.zsubject=zsubject.zidmtrip"
                    + " left join ZDESCRIPTION on ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL and zdescription.zlanguage=LANGUAGE.ZCODE "

                    // MEDIA
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + mainQry;

            // String.valueOf turns a null SKU into the text "null", and doubling quotes keeps the
            // value inside the SQL literal; for example, O'Hare becomes 'O''Hare'.
            mainQry = "("
                    + "city.ZSKU is null OR city.ZSKU=0 OR city.ZSKU = '" + String.valueOf(skuMainCity).replace("'", "''") + "')"
                    + " AND (ZPOI.zalreadysuggested=0 OR ZPOI.zalreadysuggested is null)"
                    + " AND (ZPOI.zidmtrip=0 OR ZPOI.zidmtrip is null)"
                    + " AND (ZPOI.zisprivate=0 OR ZPOI.zisprivate is null)";

            return dataSource.query("ZPOI", tables, projars, mainQry, null, null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * Returns one row per distinct municipality of active, visible POIs in the selected guide,
     * restricted by subjectId through SqlFragments.subjectFilter.
     */
    public static Cursor queryMunicipalities(final Database dataSource, final int subjectId) {
        // A NULL municipality is shown as the localized _none_ text, with quotes doubled for the
        // SQL literal.
        final String[] fKey = new String[]{
                " distinct( ifnull( ZPOI.zmunicipality , '" + dataSource.context.getString(R.string._none_).replace("'", "''") + "')  ) AS ZA_ZMUNICIPALITY"
        };
        final String tables = " left join zcity city on city.zguide=zguide.zidmtrip"
                + " left join zpoi on zpoi.zcity=city.zidmtrip "
                + " left join zsubject on zsubject.zidmtrip=zpoi.zsubject ";
        // limitation
        String mainQry = " zguide.zisselected=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ";

        mainQry += SqlFragments.subjectFilter(subjectId, "ZPOI.zsubject");

        final String[] groupbyStr = new String[]{};
        // Sorting uses the raw column, so rows shown as _none_ come first, because SQLite orders
        // NULL before other values.
        final String sortOrder = " ZPOI.ZMUNICIPALITY asc ";

        return dataSource.query("zguide", tables, fKey, mainQry, groupbyStr, sortOrder, false);
    }

    /**
     * Looks up an active POI by its zidmtrip and returns {z_pk, zsubject}. A negative id, no row,
     * or an error gives null; 0 is still queried.
     */
    public static Integer[] getPoiIdAndSubject(Database dataSource, int poiIdShare) {
        if (poiIdShare < 0) {
            return null;
        }
        try (Cursor c = dataSource.rawQuery(" SELECT " +
                " ZPOI.z_pk " + "," + "zpoi.zsubject" +
                " FROM ZPOI " +
                " WHERE  ZPOI.zisactive=1" +
                " AND ZPOI.zidmtrip=" + poiIdShare + " LIMIT 1", null)) {
            if (c == null) {
                return null;
            }
            if (c.moveToFirst()) {
                return new Integer[]{c.getInt(0), c.getInt(1)};
            }
            return null;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * With no LIMIT, only the first matching row is used. A negative id, no row, or an error gives
     * null.
     */
    public static String getPoiPictureFileName(Database dataSource, int poiIdCMS) {
        if (poiIdCMS < 0) {
            return null;
        }
        try (Cursor c = dataSource.rawQuery(" SELECT " +
                " ZPICTURE.ZIDMTRIP" + "," + "zpicture.zimagefilename" +
                " FROM ZPOI " +
                " LEFT JOIN zpicture ON zpicture.zidmtrip=zpoi.zpicture" +
                " WHERE  ZPOI.zidmtrip=" + poiIdCMS, null)) {
            if (c == null) {
                return null;
            }
            if (c.moveToFirst()) {
                return ImageUrls.buildImageUrl(c.getInt(0), c.getString(1));
            }
            return null;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * The argument is compared with ZPOI.zidmtrip. The WHERE test on zsubject.ztype drops rows
     * that have no subject, so the result is true only if that POI's subject has type 'coupon'. A
     * value of 0 or below gives false.
     */
    public static boolean hasCouponSubject(final Database dataSource, final int subjectIdShareMode) {
        if (subjectIdShareMode <= 0) {
            return false;
        }
        try (Cursor c = dataSource.rawQuery("SELECT zsubject.ztype " +
                " FROM ZPOI " +
                " LEFT JOIN zsubject ON zsubject.zidmtrip=ZPOI.zsubject" +
                " WHERE  ZPOI.zidmtrip=" + subjectIdShareMode +
                " AND zsubject.ztype = 'coupon' ", null)) {
            if (c == null) {
                return false;
            }
            return c.moveToFirst();
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    /**
     * Returns at most 4 POIs related from poiIdCMS in the selected guide, highest zpopularityrank
     * first; 0 or below gives null.
     */
    public static Cursor queryTopRelatedPois(final Database dataSource, final int poiIdCMS) {
        if (poiIdCMS <= 0) {
            return null;
        }
        try {
            final String[] selar = new String[]{
                    LocalizedColumn.toSelection(LocalizedColumn.POI_LIST_COLUMNS)
            };

            /*
                LEFT JOIN ZPOIRELATION to ensure that it is a related POI
            */
            String fKey = " left join zcity city on city.zguide=zguide.zidmtrip"
                    + " LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF"
                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                    + " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=" + poiIdCMS // UNDER THIS POI TO TAKE RELATED POIs RELATION
                    + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1"
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null "
                    + " and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                        + " select ZLANGUAGECONFITEM.ZLANGUAGE"
                        + " from ZLANGUAGECONFITEM "
                        + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1"
                        + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= (  select ZGUIDE.ZLANGUAGECONF "
                        + " from zguide "
                        + " where  zguide.zguidetype = 'app'"
                        + " limit 1 )"
                        + " limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when "
                        + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                            + " AND ul. zcode == ( "
                            + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                            + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF "
                            + " and ul.zcode=zlanguage.zcode  ) LIMIT 1  ) ==1 "
                        + " then LANGUAGE.ZUSERLANGUAGE =1 else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "

                    + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                    + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")

                    //STATUS
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk"

                    //OPERATION HOURS
                    + " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
                    + SqlFragments.poiIdJoin("ZPOI.ZIDMTRIP")

                    // MEDIA
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip"
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL"
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE"
                    + " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'";

            // fKey first holds only the joins and is now wrapped into the full statement; the join
            // text must be complete before this step.
            fKey = " SELECT "
                    + selar[0]
                    + " FROM zguide "
                    + fKey
                    // LIMITATION
                    + " WHERE zguide.zisselected=1 "
                    + " AND zpoi.zcity=city.zidmtrip"
                    // zpoirelation.ztopoi - related POI
                    + " AND ZPOIRELATION.ztopoi =ZPOI.zidmtrip"

                    // Exclude POIs tagged with the tag picked by the active ancillary, or with tag 202
                    + " AND ZPOI.zidmtrip not in("
                    + " select ZPOI.zidmtrip FROM ZPOI "
                    + " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' "
                    + " WHERE (zmodeltag.ztag= ( "
                    + " SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END "
                    + " FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
                    + " OR zmodeltag.ztag=202) )"

                    + " GROUP BY " + "ZPOI" + ".Z_PK"
                    + " order by " + "ZPOI" + ".zpopularityrank DESC LIMIT 4";

            return dataSource.rawQuery(fKey, null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * Reviews for the POI whose z_pk equals poiIdCMS. Errors are logged and null is returned.
     */
    public static Cursor queryReviews(final Database dataSource, final int poiIdCMS) {
        Cursor cursor = null;
        try {
            final String fKey = " SELECT "
                    + "ZREVIEW.Z_PK AS " + BaseColumns._ID
                    + " ,ZREVIEW.ZNAME AS ZREVIEW_ZNAME"
                    + " ,ZREVIEW.ZIDMTRIP AS ZREVIEW_ZIDMTRIP"
                    + ",ZREVIEW.ZTEXT AS ZREVIEW_ZTEXT"
                    + ",ZREVIEW.ZIDSHARE AS ZIDSHARE"
                    + ",ZREVIEW.ZCREATEDAT AS ZCREATEDAT"
                    + ",zsource.zsourcetype AS ZSOURCETYPE_ZIDMTRIP";

            String tableName = " FROM zpoi "
                    + " LEFT JOIN ZREVIEW ON zpoi.zidmtrip=zreview.zpoi"
                    + " LEFT JOIN zsource ON (ZSOURCE.ZMODELTYPE='review' AND ZSOURCE.ZMODELID=ZREVIEW.zidmtrip) "

                    //LANGUAGES
                    + " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1"
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null "
                    + " and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE"
                    + " from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( "
                    + " select ZGUIDE.ZLANGUAGECONF "
                    + " from zguide "
                    + " where  zguide.zguidetype = 'app' limit 1 ) limit 1 )"
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 AND ul. zcode == ( "
                    + "     SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + "     LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode  ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1 "
                    + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  ";


            // A NULL ZREVIEW.zname fails the != test, so such reviews are dropped too, and a POI
            // without reviews gives an empty cursor. Reviews named with the localized "me" text
            // are left out.
            String mainQry = " WHERE zpoi.z_pk=" + poiIdCMS + " AND ZREVIEW.zname!='" + dataSource.context.getString(R.string.me).replace("'", "''") + "'";
            /* ORDER BY field */
            final String sortOrder = " order by (CASE WHEN ZREVIEW.ZLANGUAGE= LANGUAGE.ZCODE THEN 0 else 1 END) DESC ,ZREVIEW.zupdatedat DESC ";

            cursor = dataSource.rawQuery(fKey + tableName + mainQry + sortOrder, null);

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return cursor;
    }

    /**
     * The same values, zalreadysuggested=1, are written to both tables, so zpicture must also have
     * that column. A null or empty file name skips the picture update.
     */
    public static boolean markPoiSuggested(final Database dataSource, final int poiId, final String imgFileName) {
        int nbAffectedRows = 0;
        try {
            final ContentValues initialValues = new ContentValues();
            initialValues.put("zalreadysuggested", "1");
            // Mark POI as suggested
            if (!StringUtils.isEmpty(imgFileName)) {
                dataSource.update("zpicture", "ZIMAGEFILENAME = '" + imgFileName.replace("'", "''") + "'", initialValues);
            }
            nbAffectedRows = dataSource.update("ZPOI", "z_pk=" + poiId, initialValues);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
        // Only the ZPOI update decides the result; the number of picture rows changed is ignored.
        return (nbAffectedRows > 0);
    }

    /**
     * Sends two screen views for a POI in the selected guide: a full path and a subject-only path.
     * With no selected guide no row matches and nothing is sent.
     */
    static public void trackPoiView(final Database dataSource, final int mtripIdPoi, final BaseMainMtripActivity activity) {
        final String logTag = dataSource.getClass().getName();
        final Diagnostics diag = new Diagnostics();
        Cursor cursor = null;

        // The cursor is still null here, so this call closes nothing.
        if (mtripIdPoi <= 0) {
            AppUtils.closeCursor(cursor);
            return;
        }

        try {
            final String query = "" +
                    " SELECT " +
                    " zguide.zname " +
                    "," + "zsubject.zname" +
                    "," + "zcategory.zname" +
                    "," + "zpoi.zname" +
                    "," + "zpoi.zidmtrip" +
                    " FROM zpoi " +
                    " left join zguide on zguide.zisselected=1 " +
                    " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                    " LEFT JOIN zcategory ON zcategory.zidmtrip=zpoi.zcategory" +
                    " WHERE " +
                    " zguide.zisselected=1" +
                    " AND zpoi.z_pk=" + mtripIdPoi;

            cursor = dataSource.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Returning inside try still runs finally, so the cursor is closed.
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                final String gdName = cursor.getString(0);
                final String subjName = cursor.getString(1);
                final String catName = cursor.getString(2);
                final String poiName = cursor.getString(3);
                final int poiId = cursor.getInt(4);

                new EventBuilder()
                        .put("item_id", poiId)
                        .put("item_category", catName)
                        .put("item_name", poiName);

                // Null names appear as "null" in these paths through Java string concatenation.
                AnalyticsTracker.trackScreen(gdName + "/Poi_View/" + subjName + "/" + catName + "/" + poiName, false, true, dataSource.context);
                AnalyticsTracker.trackScreen("/Poi_View/" + subjName, true, false, dataSource.context);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }
    // </editor-fold>

}
