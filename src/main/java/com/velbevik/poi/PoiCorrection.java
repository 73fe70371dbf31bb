package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

/**
 * POI suggestion and correction features.
 */
public final class PoiCorrection {

    /**
     * Loads all corrections / info provided by the user (pricing, contacts, transport...)
     *
     * @return the corrections, one object per row
     */
    public static org.json.JSONArray loadPoiCorrectionsJson(Database db) {
        Cursor cursor = null;
        org.json.JSONArray json = new org.json.JSONArray();
        PoiCorrection correction;
        try {
            // The order of the nine columns must match the getString/getInt indices in the loop
            // below.
            cursor = db.query("select "+//0+1+2+3+4+5+6+7+8
                              " ZSUGGESTPOICORRECTION.zpricinginfos ,"+
                              "ZSUGGESTPOICORRECTION.zcontactinfos,"+
                              "ZSUGGESTPOICORRECTION.ztransportinfos,"+
                              "ZSUGGESTPOICORRECTION.zidpoiiphone,"+
                              "ZSUGGESTPOICORRECTION.zopeninghours,"+
                              "ZSUGGESTPOICORRECTION.zidmtrip,"+
                              "ZSUGGESTPOICORRECTION.ztype,"+
                              "ZSUGGESTPOICORRECTION.zinfo,"+
                              "zcity.zsku "+
                              " from " +
                              " ZSUGGESTPOICORRECTION "+
                              " left join zpoi on zpoi.zidmtrip=ZSUGGESTPOICORRECTION.zidmtrip "+
                              " left join zcity on zcity.zidmtrip=zpoi.zcity "
                              , null);
            // Every stored correction is loaded, with no filter. A correction whose POI or city is
            // missing still appears, with an empty city_sku.
            while ((cursor != null) && cursor.moveToNext()) {
                correction = new PoiCorrection();
                correction.pricingInfos = StringUtils.nullToEmpty(cursor.getString(0));
                correction.contactInfos = StringUtils.nullToEmpty(cursor.getString(1));
                correction.transportInfos = StringUtils.nullToEmpty(cursor.getString(2));
                // The field starts null, but a loaded correction always gets at least "".
                correction.iphonePoiId = StringUtils.nullToEmpty(cursor.getString(3));
                correction.openingHours = StringUtils.nullToEmpty(cursor.getString(4));
                correction.poiId = cursor.getInt(5);
                correction.type = StringUtils.nullToEmpty(cursor.getString(6));
                correction.info  = StringUtils.nullToEmpty(cursor.getString(7));
                correction.citySku = StringUtils.nullToEmpty(cursor.getString(8));
                // Each row becomes one entry, parsed back from the string toJson built.
                json.put(new org.json.JSONObject(correction.toJson()));
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        finally {
            AppUtils.closeCursor(cursor);
        }
        return json;
    }

    /**
     * The keys are the names written to the JSON. Null is returned if any put throws.
     */
    private String toJson() {
        org.json.JSONObject json = new org.json.JSONObject();
        try {
            json.put("pricing_infos", pricingInfos);
            json.put("contact_infos", contactInfos);
            json.put("transport_infos", transportInfos);
            json.put("iphone_poi_id", iphonePoiId);
            json.put("opening_hours", openingHours);
            json.put("poi_id", poiId);
            json.put("type", type);
            json.put("info", info);
            json.put("city_sku", citySku);
        } catch (org.json.JSONException e) {
            return null;
        }
        return json.toString();
    }

    public String pricingInfos="";
    public String contactInfos="";
    public String transportInfos="";
    public String iphonePoiId;
    public String openingHours="";
    public String type="";
    public String info="";
    public String citySku="";
    public int poiId;


/**
 * Queries all pictures marked for suggestion but not yet suggested.
 *
 * @return cursor with columns: [0] poi_id, [1] filename, [2] image_id, [3] city_sku
 */
public static Cursor queryPicturesToSuggest(Database db) {
    try {
        // Pictures flagged for suggestion whose sent flag is 0 or null, tied to a positive POI id.
        // The caller must close the cursor.
        return db.query(
                "select  ZPOI.zidmtrip  , zpicture.ZIMAGEFILENAME  , zpicture.z_pk  , zcity.zsku  from zpicture   " +
                "LEFT JOIN ZPOI ON ZPOI.ZIDMTRIP=ZPICTURE.ZPOI   left join zcity on zcity.zidmtrip=zpoi.zcity " +
                " where  " +
                " (zpicture.ZALREADYSUGGESTED=0 OR zpicture.ZALREADYSUGGESTED is null) " +
                " AND zpicture.ZISSUGGEST=1  " +
                " AND zpicture.ZPOI>0  " +
                " AND ZPOI.zidmtrip>0 ", null);
    } catch (Throwable e) {
        AppUtils.logError(e, false);
        return null;
    }
}

/**
 * Setting the flag drops the picture from queryPicturesToSuggest. Returns false when no row has
 * that z_pk or on error.
 */
public static boolean markPictureSuggested(Database db, int imageId) {
    try {
        ContentValues values = new ContentValues();
        values.put("ZALREADYSUGGESTED",1);
        int updated = db.update("zpicture", "z_pk=?" , values, new String[]{String.valueOf(imageId)});
        return updated > 0;
    } catch (Throwable e) {
        AppUtils.logError(e, false);
    }
    return false;
}

    /**
     * Saves a POI correction suggestion.
     *
     * <p>If {@code iphonePoiIdResId} names a column, that column of ZSUGGESTPOICORRECTION
     * is set to {@code iphonePoiId}. Otherwise ZTYPE and ZINFO are set.
     *
     * @param poiId     POI id
     * @param iphonePoiId  value stored in the named column
     * @param iphonePoiIdResId string resource id of the column name, or 0
     * @return true if the insert succeeded (rowid > 0)
     */
    public static boolean saveSuggestion(int poiId, String iphonePoiId,
                                         int iphonePoiIdResId, String optionalType, String optionalInfo, Database db) {
        // A non-positive id is rejected before any database work.
        if(poiId <= 0) {
            return false;
        }
        try {
            String suggestion = iphonePoiId;
            // A resource id of 0 or below means no column name, so type and info are stored
            // instead.
            String columnName = (iphonePoiIdResId <= 0) ? null : db.context.getString(iphonePoiIdResId);
            return insertSuggestion(poiId, suggestion, columnName, optionalType, optionalInfo, db);
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    /**
     * Inserts one POI suggestion row into ZSUGGESTPOICORRECTION.
     *
     * @param poiId        POI id
     * @param iphonePoiId  value stored in the named column
     * @param iphonePoiIdResIdString column name to set (empty or null if using type+info pair)
     * @param optionalType type string (for type+info pair)
     * @param optionalInfo type info text
     * @return true if the insert produced a valid row (rowid > 0)
     */
    private static boolean insertSuggestion(int poiId, String iphonePoiId,
                                            String iphonePoiIdResIdString, String optionalType, String optionalInfo, Database db) {
        boolean ok = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("ZIDMTRIP", poiId);
            if(!StringUtils.isEmpty(iphonePoiIdResIdString)) {
                // The resource text is used as the column key as it stands, so it must name a
                // column of ZSUGGESTPOICORRECTION.
                cv.put(iphonePoiIdResIdString, iphonePoiId);
            } else {
                cv.put("ztype", optionalType);
                cv.put("zinfo",optionalInfo);
            }
            cv.put("ZCREATEDAT", StringUtils.currentTimestamp());
            long resp = db.insert("ZSUGGESTPOICORRECTION", cv);
            ok = resp > 0;
            // The sync flag is raised even when the insert returned 0 or below; only an exception
            // skips it.
            AppPreferences.enableUserAskSync(db.context);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return ok;
    }


}
