package com.velbevik.poi;

import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TimeUtils;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds the fields of one ZPOI row. loadPoiJson sends a subset of them.
 */
public class Poi extends org.mapsforge.a.a.a_2 {
    public final HashMap<Date, Boolean> dateFlags = new HashMap<>();
    public float rating = 1.0F;
    public int numberOfVotes;
    public int mtripId;
    public int shareId;
    public int poiId;
    public String name;
    public int subjectId;
    public String phone;
    public String address;
    public String homepage;
    public String picture;
    public boolean favorite;
    public String fax;
    public String categoryName;
    public String zip;
    public String municipality;
    public String email;
    public boolean usedInTrip;
    public String description;
    public String street;
    public String houseNumber;
    public int categoryId;
    public long createdAt;
    public boolean isPrivate;
    public boolean alreadySuggested;
    public boolean manuallyDeletedFromTrip;
    public String idLocal;
    public int cityId;
    public boolean active;
    public int zoomLevel;
    public String description2;
    public boolean hasReview;
    public int cityAreaId;
    public int cityId2;

    public static final class DateFlag {
        final boolean flag;
        final Date date;

        public DateFlag(boolean flag, Date date) {
            this.flag = flag;
            this.date = date;
        }
    }

    /**
     * Returns null when the query throws, so callers must check the result before using it. A
     * non-null cursor is owned and closed by the caller.
     */
    public static Cursor querySubjectPois(String filter, org.mapsforge.a.a.a_2 location, Database db) {
        try {
            String tables = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join zcity city on zguide.zidmtrip=city.zguide  left join zpoi on zpoi.zcity=city.zidmtrip and zpoi.zsubject=zsubject.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.joinOnPoiId("ZPOI.zidmtrip")
                    + " LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + SqlFragments.joinCategory("ZPOI.ZCATEGORY") + SqlFragments.joinCityArea("ZPOI.ZCITYAREA")
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";
            String columns = LocalizedColumn.localize(location, LocalizedColumn.COLUMNS_SUBJECT);
            // The text from subjectFilter is appended after AND, so it must be a complete SQL
            // condition. POIs are excluded when inactive or hidden. A null ZHIDDEN counts as not
            // hidden. GROUP BY _id collapses the extra rows that the three picture joins can
            // produce for one POI.
            String selection = " zguide.zisselected=1  AND  zsubject.ZISACTIVE=1  AND zsubject.ztype != 'advertising'  AND zsubject.ztype != 'coupon'  AND zsubject.ztype != 'free_text' AND zsubject.ztype != 'activity'  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND "
                    + SqlFragments.subjectFilter(filter) + " GROUP BY _id";
            return db.queryWithJoins("zsubject", tables, columns, selection, new String[0], null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    // JSON of the local POIs that were never shared, or changed since they were shared.
    public static org.a.a_2 loadPoiJsonArray(Database db) {
        org.a.a_2 poiJsonArray = new org.a.a_2();
        // Rows are picked when the POI has no mtrip id (null or 0), its city belongs to the
        // selected guide and its subject has an mtrip id. A shared POI counts as changed only when
        // zupdatedAt is positive and later than zsharedAt.
        try (Cursor c = db.queryWithJoins("ZPOI",
                " left join zguide on zguide.zisselected=1  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + SqlFragments.leftJoinCityArea("ZPOI.zcityarea") + SqlFragments.joinCity("ZPOI.ZCITY")
                + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ztrip on ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join ZDESCRIPTION on ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL and zdescription.zlanguage=LANGUAGE.ZCODE  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ",
                LocalizedColumn.COLUMNS_POI,
                "ifnull(ZPOI.zidmtrip,0)=0 and CITY.zguide=zguide.zidmtrip AND ZSUBJECT.ZIDMTRIP>0 AND ((ZPOI.zidShare is null OR ZPOI.zidShare <1) OR (ZPOI.zidShare >0 AND ZPOI.zupdatedAt >0 AND ZPOI.zupdatedAt > ZPOI.zsharedAt))",
                new String[0], "ZPOI.z_pk")) {
            // The user id is read once, before the loop, and goes into the "user_id" field of
            // every POI in the array.
            int applicationUserId = AppPreferences.getInstance(db.applicationContext).loadUserInfo(db.applicationContext).userId;
            // The null check stops the loop when the query returned no cursor.
            while (c != null && c.moveToNext()) {
                Poi poi = new Poi(Database.getInt(c, "_id"));
                poi.mtripId = Database.getInt(c, "ZA_ZIDMTRIP");
                poi.setLatitude(DbColumns.getDoubleColumn(c, "ZA_ZLATITUDE"));
                poi.setLongitude(DbColumns.getDoubleColumn(c, "ZA_ZLONGITUDE"));
                poi.zip = Database.getString(c, "ZA_ZZIP");
                poi.street = Database.getString(c, "ZA_ZSTREET");
                poi.houseNumber = Database.getString(c, "ZA_ZHOUSE_NUMBER");
                poi.phone = Database.getString(c, "ZA_ZPHONE");
                poi.rating = DbColumns.getFloatColumn(c, "ZA_ZRATING");
                poi.name = Database.getString(c, "ZA_ZNAME");
                poi.picture = Database.getString(c, "ZA_ZPICTURE");
                poi.favorite = Database.getInt(c, "ZA_ZFAVORITE") == 1;
                poi.fax = Database.getString(c, "ZA_ZFAX");
                poi.categoryId = Database.getInt(c, "ZA_ZCATEGORY_ZIDMTRIP");
                poi.subjectId = Database.getInt(c, "ZSUBJECT_ZIDMTRIP");
                poi.zip = Database.getString(c, "ZA_ZZIP");
                poi.municipality = Database.getString(c, "ZA_ZMUNICIPALITY");
                poi.categoryName = Database.getString(c, "ZCATEGORY_ZNAME");
                poi.cityAreaId = Database.getInt(c, "ZA_ZCITYAREA");
                poi.cityId = Database.getInt(c, "ZA_ZCITY");
                poi.email = Database.getString(c, "ZA_ZEMAIL");
                poi.usedInTrip = Database.getInt(c, "ZA_ZUSEDINTRIP") == 1;
                poi.homepage = Database.getString(c, "ZA_ZHOMEPAGE");
                poi.numberOfVotes = Database.getInt(c, "ZA_ZNUMBEROFVOTES");
                poi.description = Database.getString(c, "ZDESCRIPTION_ZTEXTHTML");
                // Without a city of its own, the POI keeps the current guide's city, or 1 when there is none
                if (poi.cityId <= 0) {
                    BoundingBox guideCity = BoundingBox.loadBounds(db);
                    poi.cityId2 = guideCity != null ? guideCity.id : 1;
                }
                poi.idLocal = Database.getString(c, "ZA_ZIDLOCAL");
                poi.manuallyDeletedFromTrip = Database.getInt(c, "ZA_ZMANUALLYDELETEDFROMTRIP") == 1;
                poi.isPrivate = Database.getInt(c, "ZA_ZISPRIVATE") == 1;
                poi.shareId = Database.getInt(c, "ZA_ZIDSHARE");
                poi.alreadySuggested = Database.getInt(c, "ZA_ZALREADYSUGGESTED") == 1;
                org.a.c_2 poiJson = poi.loadPoiJson(applicationUserId);
                org.a.a_2 pictures = MapFileNames.loadPictures(db);
                // The "pictures" key is always present, as an empty array when nothing was loaded.
                if (pictures.a.size() > 0) {
                    poiJson.put("pictures", pictures);
                } else {
                    poiJson.put("pictures", new org.a.a_2());
                }
                poiJsonArray.a(poiJson);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        // Never null. It is empty when no rows match or the first row fails.
        return poiJsonArray;
    }

    /**
     * Returns null if any put fails. The caller then calls put on that null, and the resulting
     * exception stops the whole loop.
     */
    private org.a.c_2 loadPoiJson(int applicationUserId) {
        org.a.c_2 json = new org.a.c_2();
        try {
            json.put("id_local", idLocal);
            // Only shared POIs carry "id". An unshared POI is identified by "id_local" alone.
            if (shareId > 0) {
                json.put("id", shareId);
            }
            json.put("subject_id", subjectId);
            json.put("category_id", categoryId);
            // A missing creation time is replaced by the current time in seconds, not
            // milliseconds. For example, 5432100 ms is sent as 5432.
            json.put("created_at", createdAt > 0L ? createdAt : TimeUtils.currentMillis() / 1000L);
            json.put("city_id", cityId);
            json.put("name", name);
            json.put("latitude", getLatitude());
            json.put("longitude", getLongitude());
            json.put("house_number", houseNumber);
            json.put("street", street);
            json.put("zip", zip);
            json.put("phone", phone);
            json.put("email", email);
            json.put("isPrivate", isPrivate);
            json.put("usedInTrip", usedInTrip);
            json.put("alreadySuggested", alreadySuggested);
            json.put("manuallyDeletedFromTrip", manuallyDeletedFromTrip);
            json.put("description", description);
            json.put("user_id", applicationUserId);
            return json;
        } catch (org.a.b_2 ignored) {
            return null;
        }
    }

    /**
     * Maps source type name to URL. A non-positive id returns an empty map without querying. If
     * one type name comes back with two URLs, the later row replaces the earlier one.
     */
    public static HashMap<String, String> getSourceUrls(int poiId, Database db) {
        HashMap<String, String> sources = new HashMap<>();
        if (poiId <= 0) return sources;
        try (Cursor c = db.rawQuery(" SELECT distinct(ZSOURCETYPE.ZNAME),ZSOURCE.zurl FROM zsource "
                + " LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP"
                + " LEFT JOIN zguide ON zguide.zisselected=1 "
                + " LEFT JOIN ZSOURCECONFITEM ON ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF "
                + " WHERE  ZSOURCETYPE.ZISACTIVE=1 "
                + " AND ZSOURCECONFITEM.zvisible=1 "
                + " AND ( ZSOURCE.ZMODELTYPE='poi' "
                + " AND ZSOURCE.ZMODELID= " + poiId + ")", (String[]) null)) {
            while (c != null && c.moveToNext()) {
                sources.put(c.getString(0), c.getString(1));
            }
            sources.containsKey("mTrip");
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return sources;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public static Cursor queryFavorites(Database db) {
        return db.query("ZPOI", LocalizedColumn.COLUMNS_FAVORITE, "zfavorite=1", null, null);
    }

    /**
     * True when some POI of an active tour subject in the selected guide points to poiId through
     * ZPOIRELATION and carries tag 202. Non-positive ids and query errors give false.
     */
    public static boolean hasRelatedPoiTag(Database db, int poiId) {
        if (poiId <= 0) {
            return false;
        }

        try (Cursor c = db.rawQuery(" SELECT ZPOI.z_pk FROM zsubject "
                + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                + " left join zpoi on zpoi.zcity=city.zidmtrip "
                + " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip"
                + " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"
                + " WHERE  zguide.zisselected=1 "
                + " AND zsubject.zisactive=1"
                + " AND zsubject.ztype='tour'"
                + " AND zpoi.zsubject=zsubject.zidmtrip"
                + " AND ZPOIRELATION.ztopoi =" + poiId
                + " AND zmodeltag.ztag=202"
                + " order by ZPOI.zpopularityrank desc LIMIT 1 ", (String[]) null)) {
            // The query returns no row at all when nothing matches, which falls through to false.
            if (c != null && c.moveToFirst()) {
                return c.getInt(0) > 0;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }

        return false;
    }
}
