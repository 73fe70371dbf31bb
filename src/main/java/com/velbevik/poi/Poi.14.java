package com.velbevik.poi;

import android.content.Context;
import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.LocationUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import org.mapsforge.a.a.a_2;

public class Poi extends a_2 {

    public int poiId;

    public String phone;

    public String address2;



    public String homepage;



    public String name;

    public double distance;
    public String distanceText;

    public boolean active;

    public final HashMap<Date, Boolean> dateFlags = new HashMap<>();

    /**
     * The distance is stored even when it is -1 or below, but the text then stays empty.
     */
    public final void updateDistance(Context context, double distance, boolean alwaysMeters) {
        this.distanceText = "";
        this.distance = distance;
        if (distance > -1) {
            this.distanceText = LocationUtils.formatDistance(context, distance, alwaysMeters);
        }
    }

    public static final class DateFlag {
        public DateFlag(boolean fl, Date date) {
            this.flag = fl;
            this.date = date;
        }

        final boolean flag;
        final Date date;
    }

    /**
     * The POI row is matched by the first positive id in the order translationId, modelId,
     * shareId, and otherwise by localId. Translation rows are always matched by translationId,
     * whatever id matched the POI.
     */
    public static boolean deletePoi(int modelId, int translationId, int shareId, String localId, Database db) {
        try {
            // the POI row is matched by the first identifier that is set
            boolean poiDeleted = translationId > 0
                    ? db.delete("ZPOI", "ZPOI.zidmtrip=" + translationId, null)
                    : modelId > 0
                    ? db.delete("ZPOI", "ZPOI.z_pk=" + modelId, null)
                    : shareId > 0
                    ? db.delete("ZPOI", "ZPOI.zidshare=" + shareId, null)
                    : db.delete("ZPOI", "ZPOI.zidlocal=?", new String[]{String.valueOf(localId)});
            // Translation rows are deleted only after the POI delete returns true. The result is
            // true only when both deletes return true. Any Throwable is logged and gives false.
            return poiDeleted &&
                    db.delete("ZTRANSLATION", "ZTRANSLATION.ZMODELTYPE='poi' AND ZMODELID=" + translationId, null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
    }




    public static ArrayList<Poi> loadPois(int categoryId, Database db) {
        ArrayList<Poi> pois = new ArrayList<>();
        // Visits are matched by the same id order as deletePoi: zidmtrip, then zidshare, then
        // zidlocal.
        String join =
                " left join zcity city on city.zguide=zguide.zidmtrip "
                        + " left join zpoi on zpoi.zcity=city.zidmtrip "
                        + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                        + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                        SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                        + " left join ztrip on ztrip.zismain=1 "
                        + " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip "
                        + " and case when ZPOI.zidmtrip>0 "
                        + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                        + " else case when ZPOI.zidshare>0 "
                        + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                        + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";

        // active, visible, unvisited, unrated and non-favourite POIs of the category
        String where = " zguide.zisselected=1 "
                + " AND ZPOI.ZISACTIVE=1 "
                + " AND ifnull(zpoi.ZHIDDEN,0) !=1"
                + " AND ZCATEGORY.zidmtrip= " + categoryId
                + " AND ZVISIT.z_pk is null "
                + " AND (ZA_ZFAVORITE <> 1 "
                + " OR ZA_ZFAVORITE IS NULL) "
                + " AND (ZPOI.zmanuallydeletedfromtrip=0 "
                + " OR ZPOI.zmanuallydeletedfromtrip is Null) "
                + " AND ZA_ZRATING =0 "
                + " LIMIT 0, 50";

        // On an error, the rows read before the failure are still returned, so the list may be
        // partial. A null cursor gives an empty list.
        try (Cursor cursor = db.query("zguide", join, LocalizedColumn.POI_COLUMNS, where, new String[0], null)) {
            while (cursor != null && cursor.moveToNext()) {
                pois.add(fromCursor(cursor));
            }
        } catch (Throwable throwable) {
            AppUtils.logError(throwable, false);
        }

        return pois;
    }

    public static Poi getPoi(int state, Database db) {
        return findPoi(state, db);
    }




}
