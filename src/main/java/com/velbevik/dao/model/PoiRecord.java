/*
 * Maps a user POI to one ZPOI row. Jackson fills the annotated fields from server JSON, or app
 * code fills them before the row is handed to the importer. bindValues then fills the 30
 * positional parameters of getInsertSql, whose insert-or-replace reuses the Z_PK of any stored row
 * that shares a known id. Field order and parameter numbers must be changed together in both
 * methods.
 */
package com.velbevik.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;
import com.velbevik.database.ContentLoader;

/**
 * One ZPOI row written through the importer: a user POI sent by the server (journal and trip
 * sync) or a POI saved from the app (Poi.persistPoi). Ids of 0 or below are unknown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PoiRecord extends ContentNode {

    /** Z_PK */
    @JsonIgnore
    public int id;
    /**
     * ZIDMTRIP, read from the JSON "poi_id"; a value above 0 is one of the keys that finds the
     * stored row.
     */
    @JsonProperty("poi_id")
    public int mtripId;
    /** ZIDSHARE; the server's "id" of a user POI. */
    @JsonProperty("id")
    public int shareId;
    /**
     * ZIDLOCAL; null or empty is skipped as a lookup key because the SQL tests ifnull(?4,'').
     */
    @JsonProperty("id_local")
    public String localId;
    @JsonProperty("user_id")
    public int userId;
    @JsonProperty("name")
    public String name;
    @JsonProperty("description")
    public String description;
    @JsonProperty("latitude")
    public double latitude;
    @JsonProperty("longitude")
    public double longitude;
    @JsonProperty("category_id")
    public int categoryId;
    @JsonProperty("subject_id")
    public int subject;
    @JsonProperty("city_id")
    public int city;
    public int cityAreaId;
    @JsonProperty("phone")
    public String phone;
    @JsonProperty("email")
    public String email;
    @JsonProperty("street")
    public String street;
    @JsonProperty("house_no")
    public String houseNo;
    @JsonProperty("zip")
    public String zip;
    public String municipality;
    @JsonProperty("website")
    public String homepage;
    /** "low", "middle", "high", "very_high", "luxury" or "". */
    public String priceRange;
    public int numberOfVotes;
    public boolean favorite;
    @JsonProperty("from_cruise")
    public boolean fromCruise;
    public boolean isPrivate;
    public boolean hidden;
    public boolean alreadySuggested;
    public boolean important;
    /**
     * Not part of the ZPOI row: bindValues writes no picture, and each picture is a ZPICTURE row
     * of its own.
     */
    @JsonProperty("pictures")
    public PoiPicture[] pictures;

    /**
     * parentId and contentLoader are ignored. Parameter 1 is used only in the Z_PK lookup, and the
     * Z_PK column takes the subselect's result.
     */
    @Override
    public void bindValues(ParamBinder stmt, int parentId, ContentLoader contentLoader) throws Exception {
        stmt.bindInt(1, id);
        stmt.bindInt(2, mtripId);
        stmt.bindInt(3, shareId);
        stmt.bindString(4, localId);
        stmt.bindInt(5, userId);
        stmt.bindString(6, name);
        stmt.bindDouble(7, latitude);
        stmt.bindDouble(8, longitude);
        // Precomputed for the distance expression of GuideUtils.buildGeoExpression.
        stmt.bindDouble(9, Math.sin(Math.toRadians(latitude)));
        // For latitude 60 these give sin 0.866 and cos 0.5; longitude is handled the same way in
        // parameters 11 and 12.
        stmt.bindDouble(10, Math.cos(Math.toRadians(latitude)));
        stmt.bindDouble(11, Math.sin(Math.toRadians(longitude)));
        stmt.bindDouble(12, Math.cos(Math.toRadians(longitude)));
        stmt.bindInt(13, categoryId);
        stmt.bindInt(14, subject);
        stmt.bindInt(15, city);
        stmt.bindInt(16, cityAreaId);
        stmt.bindString(17, phone);
        stmt.bindString(18, email);
        stmt.bindString(19, street);
        stmt.bindString(20, houseNo);
        stmt.bindString(21, zip);
        stmt.bindString(22, municipality);
        stmt.bindString(23, homepage);
        stmt.bindString(24, priceRange);
        stmt.bindInt(25, numberOfVotes);
        // Booleans are stored as 1 or 0.
        stmt.bindInt(26, favorite ? 1 : 0);
        stmt.bindInt(27, isPrivate ? 1 : 0);
        stmt.bindInt(28, hidden ? 1 : 0);
        stmt.bindInt(29, alreadySuggested ? 1 : 0);
        // ZUPDATEDAT is the save time in milliseconds, not a server time.
        stmt.bindLong(30, System.currentTimeMillis());
    }

    /**
     * The stored row is found by the first known id (Z_PK, ZIDMTRIP, ZIDSHARE, then ZIDLOCAL) and
     * keeps its Z_PK.
     */
    @Override
    public String getInsertSql() {
        // When every id is 0 or below and localId is empty, the subselect yields null and SQLite
        // assigns a new Z_PK. For example, id 0, mtripId 0 and shareId 42 replace the row whose
        // ZIDSHARE is 42 and keep its Z_PK. ZISACTIVE is always written as 1.
        return "insert or replace into ZPOI (Z_PK, ZIDMTRIP, ZIDSHARE, ZIDLOCAL, ZUSERID, ZNAME, ZLATITUDE, ZLONGITUDE,"
                + " ZSINLAT, ZCOSLAT, ZSINLON, ZCOSLON, ZCATEGORY, ZSUBJECT, ZCITY, ZCITYAREA, ZPHONE, ZEMAIL, ZSTREET,"
                + " ZHOUSENO, ZZIP, ZMUNICIPALITY, ZHOMEPAGE, ZPRICERANGE, ZNUMBEROFVOTES, ZFAVORITE, ZISPRIVATE, ZHIDDEN,"
                + " ZALREADYSUGGESTED, ZISACTIVE, ZUPDATEDAT)"
                + " select (select Z_PK from ZPOI where (cast(?1 as integer)>0 and Z_PK=?1)"
                + " or (cast(?2 as integer)>0 and ZIDMTRIP=?2) or (cast(?3 as integer)>0 and ZIDSHARE=?3)"
                + " or (ifnull(?4,'')!='' and ZIDLOCAL=?4) limit 1),"
                + " ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14, ?15, ?16, ?17, ?18, ?19, ?20, ?21, ?22, ?23,"
                + " ?24, ?25, ?26, ?27, ?28, ?29, 1, ?30";
    }
}
