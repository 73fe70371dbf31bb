/*
 * Raw SQL queries over the current user's POI reviews within the main voyage, the one with
 * zismain=1. getPoiReviewCursor returns one POI with its translated name and the user's review if
 * any. hasUnreviewedPoi runs only while today falls inside the main voyage's dates and asks
 * whether any reviewable POI visited on that voyage still lacks review text.
 * getUnreviewedPoiCursor lists all such POIs by name. The returned cursors belong to the caller,
 * who must close them.
 */
package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.deeplink.ItineraryDay;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

import java.util.Date;

public final class ReviewQueries {

    /**
     * Returns null on a query error. The row appears only when the POI's z_pk matches and
     * zreviewable is 1; otherwise the cursor is empty.
     */
    public static Cursor getPoiReviewCursor(Database db, int poiId) {
        try {
            // The name is the translation if one exists, else the POI's own zname. The translation
            // language is the one flagged ZUSERLANGUAGE=1 when any such row exists, else the city
            // guide's default language. A review matches on the share id when the POI's ZIDSHARE
            // is positive, or on zidmtrip when that is positive.
            return db.rawQuery("select coalesce(POITRANSLATION.zname,zpoi.zname) as ZA_ZNAME_TRADUCTION,zpoi.zidshare as ZA_ZIDSHARE,ZUserReview.zrating as ZA_ZRATING,ZUserReview.ztext as ZA_USER_REVIEW "+
                          ",ZUSERREVIEW.ZUSERID as ZR_ZIDSHARE "+
                          "from zpoi "+
                          " left join zvoyage on zvoyage.zismain=1 "+//main voyage
                          " left join ZUserReview on zvoyage.zidmtrip=ZUserReview.zvoyageid and ZUserReview.ZUSERID=" +AppPreferences.getUserId(db.context) +
                          " and ( ZPOI.ZIDSHARE>0 and ZUserReview.ZPOIIDSHARE=ZPOI.ZIDSHARE or ZPOI.ZIDMTRIP>0 and ZUserReview.ZPOI=ZPOI.ZIDMTRIP) "+//user review
                          " left join zcity on zcity.zidmtrip=zpoi.zcity " +
                          " left join zguide on zcity.zguide=zguide.zidmtrip "+//id of city guide
                          " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF  and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " + //id of default language city
                          " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                          " left join ZLANGUAGE LANGUAGE on case  when  (select ZUSERLANGUAGE  from zlanguage  where ZUSERLANGUAGE=1  limit 1)==1 then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP  end " +//default language of user
                          " left join ZTRANSLATION POITRANSLATION on POITRANSLATION.zlanguage=LANGUAGE.ZCODE and POITRANSLATION.ZMODELTYPE='poi' and (ZPOI.ZIDMTRIP = POITRANSLATION.ZMODELID or ZPOI.ZIDshare = POITRANSLATION.ZMODELIDshare) "+
                          " where  zpoi.z_pk=" + poiId + " and ZPOI.zreviewable=1 ", null);
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
            return null;
        }
    }


    /**
     * False when there is no main voyage, it has no dates, TimeUtils.isBetween puts today outside
     * dates[0] to dates[1], no row is found, or any error occurs; dates must hold at least two
     * entries.
     */
    public static boolean hasUnreviewedPoi(Database db) {
        Cursor cursor = null;
        try {
            ItineraryDay voyage = VoyageQueries.getMainVoyageDetails(db);
            if(voyage == null)
                return false;

            Date[] dates = voyage.dates;
            if( dates == null)
                return false;
            if (TimeUtils.isBetween(dates[0], dates[1], new Date())) {
                // Uses the same visit and review joins as getUnreviewedPoiCursor but without
                // translations and with one row at most. A POI counts as unreviewed when the
                // matched review has null or empty text and a share id that is null or below 1,
                // which includes the case where no review row matches at all.
                cursor = db.rawQuery(" select zpoi.z_pk " +
                                         " from zvoyage " +
                                         "  left join ztrip on ztrip.zidshare=zvoyage.zmaintrip " +
                                         " left join zvisit on zvisit.ztrip=ztrip.z_pk" +
                                         "  left join zpoi on (zvisit.zpoiidshare>0 and zpoi.zidshare=zvisit.zpoiidshare " +
                                         " or zvisit.zpoi>0 and zpoi.zidmtrip=zvisit.zpoi )  " +

                                         " left join zUserReview on zvoyage.zidmtrip=zUserReview.zvoyageid " +
                                         " and ZUserReview.ZUSERID=" + AppPreferences.getInstance(db.context).loadUserInfo(db.context).userId +
                                         " and (ZPOI.ZIDSHARE>0 and zUserReview.ZPOIIDSHARE=ZPOI.ZIDSHARE or ZPOI.ZIDMTRIP>0 and zUserReview.ZPOI=ZPOI.ZIDMTRIP) " +

                                         " where zvoyage.zismain = 1 " +
                                         "   and ZPOI.zreviewable=1 and ifnull(zUserReview.ztext,'')=='' " +
                                         " and (zUserReview.zidshare <1 or zUserReview.zidshare is null ) limit 1 ", null);
                // A row found with a positive z_pk means at least one POI still needs a review.
                return cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
            }
            return false;
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
            return false;
        } finally {
            // Runs on every path, including early returns and errors; cursor is still null when
            // the voyage or date checks return early.
            AppUtils.closeCursor(cursor);
        }
    }


    /**
     * Grouping by the POI primary key, aliased _id, lists a POI visited several times only once,
     * and rows are sorted by the resolved name. Returns null on error, and the caller closes the
     * cursor.
     */
    public static Cursor getUnreviewedPoiCursor(Database db) {
        try {
            // The review match and the language choice follow the same rules as
            // getPoiReviewCursor, so the names shown here match that single-POI view.
            return db.rawQuery("select zpoi.z_pk as _id, coalesce(POITRANSLATION.zname,zpoi.zname) as ZA_ZNAME_TRADUCTION "+
                                      "from zvoyage  "+
                                      " left join ztrip on ztrip.zidshare=zvoyage.zmaintrip "+
                                      " left join zvisit on zvisit.ztrip=ztrip.z_pk "+
                                      " left join zpoi on (zvisit.zpoiidshare>0 and zpoi.zidshare=zvisit.zpoiidshare or zvisit.zpoi>0 and zpoi.zidmtrip=zvisit.zpoi ) "+
                                      " left join zUserReview on zvoyage.zidmtrip=zUserReview.zvoyageid and ZUserReview.ZUSERID="+AppPreferences.getUserId(db.context) +
                                                                " and (ZPOI.ZIDSHARE>0 and zUserReview.ZPOIIDSHARE=ZPOI.ZIDSHARE or ZPOI.ZIDMTRIP>0 "+
                                                                "and zUserReview.ZPOI=ZPOI.ZIDMTRIP) "+
                                      " left join zcity on zcity.zidmtrip=zpoi.zcity "+
                                      " left join zguide on zcity.zguide=zguide.zidmtrip "+
                                      " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF  and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "+ //id of default language city
                                      " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "+
                                      " left join ZLANGUAGE LANGUAGE on case  when  (select ZUSERLANGUAGE  from zlanguage  where ZUSERLANGUAGE=1  limit 1)==1 then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP  end " +
                                      " left join ZTRANSLATION POITRANSLATION on POITRANSLATION.zlanguage=LANGUAGE.ZCODE and POITRANSLATION.ZMODELTYPE='poi' and (ZPOI.ZIDMTRIP = POITRANSLATION.ZMODELID or ZPOI.ZIDshare = POITRANSLATION.ZMODELIDshare) "+
                                      " where zvoyage.zismain = 1 "+
                                      "   and ZPOI.zreviewable=1 and ifnull(zUserReview.ztext,'')=='' "+
                                      " and (zUserReview.zidshare <1 or zUserReview.zidshare is null ) "+
                                      " group by _id "+
                                      " order by ZA_ZNAME_TRADUCTION", null);
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
            return null;
        }
    }

}
