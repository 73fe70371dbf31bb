package com.velbevik.poi;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import androidx.fragment.app.FragmentActivity;
import com.velbevik.database.Database;
import com.velbevik.database.IndexImporter;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.dao.model.PoiPicture;
import com.velbevik.dao.model.PoiRecord;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.osm.area.BoundingBox;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventBuilder;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.Marker2;
import java.util.Date;
import java.util.HashMap;

/**
 * Poi entity object representing sight
 */
public class Poi extends org.mapsforge.a.a.a_2 
{

    public String picture;
    public int poiId;
    public String name;
    public int subjectId;
    public int mtripId;
    public int shareId;
    public String description2;
    public int categoryId;
    public String phone;
    public boolean isPrivate;
    public boolean alreadySuggested;
    public String description;
    public int numberOfVotes;
    public String address2;
    public String localId;
    public boolean isFavorite;
    public int priceRange;
    public int cityId;
    public int cityAreaId;
    public int userId;
    public String email;
    public String houseNo;
    public boolean isHidden;
    public String municipality;
    public String zip;
    public String street;
    public PoiPicture[] pictures;
	public boolean active;
	public String homepage;
    public final HashMap<Date, Boolean> dateFlags = new HashMap<Date, Boolean>();
    private boolean fromCruise;
    public boolean hasReview;
    public boolean favorite;

    public static final class DateFlag {
        final boolean flag;
        final Date date;

        public DateFlag(boolean flag, Date date) {
            this.flag = flag;
            this.date = date;
        }
    }

    public static SparseArray<CategoryStat> loadCategories(final Database db) {

        final SparseArray<CategoryStat> categoryStats = new SparseArray<>();
        Cursor mtripCategories = null;
        try {
            // The category set is limited to categories of the selected guide's subject
            // configuration flagged ZIS_IN_GENIUS, and, by the final subquery, to categories with
            // at least one active, non-hidden poi in the guide's city. SUM_DO_REGENERATE totals
            // the durations of favorite pois not manually deleted from the trip.
            // SUM_DO_NOT_REGENERATE totals the same pois but only those with no matching ZVISIT
            // row. A visit is matched by mtrip id when it is positive, else by share id when
            // positive, else by local id.
            mtripCategories = db.rawQuery(" SELECT  zcategory.zname," +
                    "zcategory.zidmtrip," +
                    "ZSUBJECTCONFCATEGORYITEM.ZMAX_NUM_GENIUS," +
                    "ZSUBJECTCONFCATEGORYITEM.ZDURATION," +
                    "ZSUBJECTCONFCATEGORYITEM.ZINTENSITY_WEIGHT," +
                    "(select sum(ZPOI.ZDURATION) from ZPOI  WHERE  zpoi.zcity=city.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpoi.ZCATEGORY=zcategory.zidmtrip AND ZPOI.zfavorite=1 AND (ZPOI.zmanuallydeletedfromtrip=0  OR ZPOI.zmanuallydeletedfromtrip is Null)) as SUM_DO_REGENERATE, " +

                    "(select sum(ZPOI.ZDURATION) from ZPOI  " +
                    "LEFT JOIN ZVISIT ON " +
                    "case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI" +
                    " else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end end " +
                    " where zpoi.zcity=city.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zfavorite=1  AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null) " +
                    " AND ZPOI.ZCATEGORY=zcategory.zidmtrip  AND ZVISIT.z_pk is null ) as SUM_DO_NOT_REGENERATE " +
                    " FROM zcategory " +
                    " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.zcategory=zcategory.zidmtrip " +
                    "LEFT JOIN zguide ON zguide.zsubjectconf=ZSUBJECTCONFCATEGORYITEM.zsubjectconf " +
                    " left join zcity city on city.zguide=zguide.zidmtrip " +
                    " WHERE zguide.zisselected=1 AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1  " +
                    " AND         (            SELECT ZPOI.z_pk              FROM ZPOI             WHERE zpoi.zcity = city.zidmtrip AND                    ZPOI.ZCATEGORY = ZCATEGORY.ZIDMTRIP AND                    ZPOI.zisactive = 1 AND                    ifnull(zpoi.ZHIDDEN, 0) != 1             LIMIT 1        ) >      0 ", null);

            while (mtripCategories != null && mtripCategories.moveToNext()) {
                CategoryStat categoryStat = new CategoryStat();
                categoryStat.categoryName = mtripCategories.getString(0);
                categoryStat.id = mtripCategories.getInt(1);
                categoryStat.title = AppPreferences.getIntensity(db.context, categoryStat.id);
                categoryStat.maxNumGenius = mtripCategories.getInt(2);
                categoryStat.duration = mtripCategories.getInt(3);
                categoryStat.intensityWeight = mtripCategories.getInt(4);
                categoryStat.sumDoRegenerate = mtripCategories.getInt(5);
                categoryStat.sumDoNotRegenerate = mtripCategories.getInt(6);

                // Keyed by category id, so a later row with the same id replaces an earlier one.
                categoryStats.put(categoryStat.id, categoryStat);
            }
        } catch (Throwable e) {
            // Errors are logged, not thrown; the caller gets whatever was collected before the
            // failure, possibly an empty array.
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(mtripCategories);
        }
        return categoryStats;
    }

    public static int[] getVoteStats(final Database db) {
        Cursor mtripCategories = null;
        try {
            mtripCategories = db.rawQuery(" select sum( ZPOI.ZNUMBEROFVOTES ) ," +
                    "count(ZPOI.z_pk) ," +
                    "(  select sum( ZPOI.ZNUMBEROFVOTES ) from zpoi poi " +
                    " where  poi.zcity=city.zidmtrip AND poi.zsubject=ZSUBJECTCONFITEM.zsubject AND poi.ZISACTIVE=1 AND ifnull(poi.ZHIDDEN,0) !=1 AND poi.ZNUMBEROFVOTES>0 ) " +
                    "from zguide " +
                    " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF " +
                    " left join ZSUBJECTCONFITEM on ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONFITEM=ZSUBJECTCONFITEM.zidmtrip " +
                    " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                    " left join zpoi on zpoi.zcity=city.zidmtrip AND ZPOI.zsubject=ZSUBJECTCONFITEM.zsubject " +

                    " where  zguide.zisselected=1  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 ", null);

            // A success returns three values from the first row: the vote sum, the poi count and
            // the subquery's vote sum for the subject. The fallback after an error or with no row
            // has only two elements.
            if (mtripCategories != null && mtripCategories.moveToFirst()) {
                return new int[]{
                        mtripCategories.getInt(0),
                        mtripCategories.getInt(1),
                        mtripCategories.getInt(2)
                };
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(mtripCategories);
        }
        return new int[]{0, 0};
    }

    public static int getSubjectId(int poiId, Database db) {

        // Negative ids return -1 without querying; zero is still queried.
        if (poiId < 0) {
            return -1;
        }
        try (Cursor cursor = db.rawQuery("select " +
                " ZPOI.zsubject " +
                " from ZPOI " +
                " where " +
                " ZPOI.z_pk=" + poiId + " LIMIT 1", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }

        // -1 also covers no matching row and any query error.
        return -1;
    }

    public static String getSubjectType(int poiId, Database db) {

        if (poiId < 0) {
            // An empty string means a negative id, no matching row, or a query error.
            return "";
        }
        try (Cursor cursor = db.rawQuery("select " +
                " zsubject.ztype " +
                " from ZPOI " +
                " left join zsubject on zsubject.zidmtrip=zpoi.zsubject where " +
                " ZPOI.z_pk=" + poiId + " LIMIT 1", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }

        return "";
    }

    public static String getLocalizedName(int poiId, Database db) {
        // Picks the display language in this order. First, a language with ZUSERLANGUAGE=1 whose
        // code appears in the selected guide's language configuration. Otherwise, the default
        // language of that configuration. Failing that, the default of the 'app' guide's
        // configuration. Only active pois match. The same join text is repeated in
        // getLocalizedNameByMtripId, so a change must be made in both.
        try (final Cursor cursor = db.query("ZPOI",
                " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                        + SqlFragments.translationJoin("ZPOI.ZIDMTRIP"),
                new String[]{LocalizedColumn.expression()}, "ZPOI.z_pk=" + poiId + " AND ZPOI.ZISACTIVE=1 ", null, null))

        {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }

        // An empty string means no active poi with this id, or a query error.
        return "";
    }

    /**
     * Same lookup as getLocalizedName, but keyed by ZPOI.zidmtrip instead of z_pk.
     */
    public static String getLocalizedNameByMtripId(int mtripId, Database db) {
        try (final Cursor c = db.query("ZPOI",
                " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                        + SqlFragments.translationJoin("ZPOI.ZIDMTRIP"),
                new String[]{LocalizedColumn.expression()}, "ZPOI.zidmtrip=" + mtripId + " AND ZPOI.ZISACTIVE=1 ", null, null)) {
            if (c != null
                    && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }
        return "";
    }

    public static boolean savePoi(Poi poi, boolean newVisit, Marker2 context, boolean duplicateCheck,
                                  Database dbHelper) {
        boolean success = true;
        try {
            // A poi without a city is placed by the bounding box containing it. A city-area box
            // supplies both the area id and its parent city id. Any other box id is taken as the
            // city id. With no box found, both ids stay as they were.
            if (poi.cityId <= 0) {
                final BoundingBox boundingBox = BoundingBox.find(poi, dbHelper);
                if (boundingBox != null) {
                    if (boundingBox.isCityArea) {
                        poi.cityAreaId = boundingBox.id;
                        poi.cityId = boundingBox.cityId;
                    } else {
                        poi.cityId = boundingBox.id;
                    }
                }
            }
            // duplicateCheck is passed through as persistRecord, and the record is always saved as
            // important. `&=` does not short-circuit, so the description and maintenance steps
            // still run after an earlier failure; only the returned flag records it.
            success &= persistPoi(poi, true, duplicateCheck, dbHelper.context
            );
            success &= Description.saveDescription(poi.description, poi.localId, dbHelper);
            String pictureName = poi.picture;
            // A maintenance entry is queued only for a new visit with a non-empty picture name,
            // starting in state 0 at the poi's coordinates.
            if (newVisit && pictureName != null && !pictureName.equalsIgnoreCase("")) {
                DatabaseMaintenance maintenance = new DatabaseMaintenance(poi);
                maintenance.localId = poi.localId;
                maintenance.fileName = pictureName;
                maintenance.setLatitude(poi.getLatitude());
                maintenance.setLongitude(poi.getLongitude());
                maintenance.state = 0;
                success &= DatabaseMaintenance.save(maintenance, false, dbHelper);
            }

            // Analytics and sync happen only when every save step succeeded and a context was
            // given. Sync additionally needs the context to be a FragmentActivity.
            if (success && context != null) {
                String category = CategoryStat.getName(poi.categoryId, dbHelper);
                new EventBuilder()
                        .put("content_type", "poi")
                        .put("item_category", category)
                        .put("item_name", poi.name)
                        .put("value", poi.isPrivate ? "create_private_place" : "create_public_place");
                AnalyticsTracker.logEvent(category, poi.isPrivate ? "create_private_place" : "create_public_place", poi.name, false,false, dbHelper.context);

                if (context instanceof FragmentActivity)
                    SyncLauncher.startSync((FragmentActivity) context, 10);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }

        return success;
    }


    /**
     * Maps the poi onto a PoiRecord and hands it to IndexImporter. Returns false if anything
     * throws.
     */
    public static boolean persistPoi(Poi poi, boolean persistImportant, boolean persistRecord, Context context) {
        try {
            final PoiRecord poiRecord = new PoiRecord();

            poiRecord.favorite=poi.isFavorite;
            poiRecord.fromCruise=poi.fromCruise;

            // Ids of zero or below are not copied, so the record keeps its own defaults for them.
            if (poi.poiId > 0)
                poiRecord.id = poi.poiId;
            if (poi.mtripId > 0)
                poiRecord.mtripId = poi.mtripId;
            if (poi.shareId > 0)
                poiRecord.shareId = poi.shareId;
            poiRecord.isPrivate = poi.isPrivate;

            // A fresh local id is generated only when the poi has no positive poiId, mtripId or
            // shareId and a blank localId. Otherwise poi.localId is kept as is.
            poiRecord.localId = (poi.poiId > 0 || poi.mtripId > 0 || poi.shareId > 0 || !AppUtils.isBlank(poi.localId)) ? poi.localId :
                    StringUtils.generateId();
            if (poi.userId > 0)
                poiRecord.userId = poi.userId;

            double latitude = poi.getLatitude();
            double longitude = poi.getLongitude();

            poiRecord.name = poi.name;
            // Maps 1..5 to the stored price labels; any other value, including 0, is stored as an
            // empty string.
            poiRecord.priceRange = poi.priceRange == 1 ? "low" :
                    poi.priceRange == 2 ? "middle"
                            : poi.priceRange == 3 ? "high" : poi.priceRange == 4 ? "very_high" : poi.priceRange == 5 ? "luxury" : "";
            poiRecord.numberOfVotes = poi.numberOfVotes;
            poiRecord.categoryId = poi.categoryId;
            poiRecord.latitude = latitude;
            poiRecord.longitude = longitude;
            poiRecord.phone = poi.phone;
            poiRecord.municipality = poi.municipality;
            poiRecord.zip = poi.zip;

            // An explicit pictures array takes precedence. Otherwise a non-empty single picture
            // name becomes a one-element array linked to the poi's mtrip, local and share ids.
            if (poi.pictures != null) {
                poiRecord.pictures = poi.pictures;
            } else if (!StringUtils.isEmpty(poi.picture)) {
                PoiPicture PoiPicture = new PoiPicture();
                PoiPicture.imageFileName = poi.picture;
                PoiPicture.poi = poi.mtripId;
                PoiPicture.localId = poi.localId;
                PoiPicture.shareId = poi.shareId;
                poiRecord.pictures = new PoiPicture[]{PoiPicture};
            }
            poiRecord.street = poi.street;
            poiRecord.email = poi.email;
            poiRecord.houseNo = poi.houseNo;
            poiRecord.important = persistImportant;

            poiRecord.isPrivate = poi.isPrivate;
            poiRecord.hidden = poi.isHidden;
            poiRecord.alreadySuggested = poi.alreadySuggested;
            poiRecord.subject = poi.subjectId;
            // Subject 900000 is never persisted as is; it is stored as 0.
            if (poiRecord.subject == 900000)
                poiRecord.subject = 0;
            poiRecord.categoryId = poi.categoryId;
            poiRecord.city = poi.cityId;
            poiRecord.cityAreaId = poi.cityAreaId;
            poiRecord.street = poi.street;
            poiRecord.homepage = poi.homepage;
            final IndexImporter instance = IndexImporter.getInstance(context);
            return instance.savePoi(poiRecord, persistRecord);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
    }


}
