/*
 * Applies a server list of excluded POIs, grouped by guide sku, to zpoi and ZEXCLUDEDPOI. For each
 * sku, updatePoiVisibility first sets zhidden from the exclusion rows already stored for that sku
 * and then deletes those rows. Only after that are the new ids from the JSON saved through
 * IndexImporter, with one flush after all skus.
 */
package com.velbevik.poi;

import com.velbevik.database.Database;
import com.velbevik.database.IndexImporter;
import com.velbevik.dao.model.ExcludedPoi;
import com.velbevik.tools.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public final class ExcludedPoiSync {
    /**
     * Each key is a guide sku mapped to an array of POI ids. A key whose value is not an array
     * still has its stored exclusions applied and cleared. An exception ends the loop, skips the
     * remaining skus and the flush, and is only logged.
     */
    public static void importExcludedPois(JSONObject excludedPoiJson, Database db) {
        try {
            Iterator<String> keys = excludedPoiJson.keys();
            IndexImporter importer = IndexImporter.getInstance(db.context);
            while (keys.hasNext()) {
                String sku = keys.next();
                updatePoiVisibility(sku, db);
                JSONArray pois = excludedPoiJson.optJSONArray(sku);
                for (int i = 0; pois != null && i < pois.length(); i++) {
                    ExcludedPoi excludedPoi = new ExcludedPoi();
                    excludedPoi.guideSku = sku;
                    excludedPoi.poiId = pois.getString(i);
                    importer.save(excludedPoi, false);
                }
            }
            importer.flush();
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    private static void updatePoiVisibility(String guideSku, Database db) {
        // quotes are doubled so the sku stays inside the SQL string literal
        String escapedSku = guideSku == null ? null : guideSku.replace("'", "''");
        // Un-hides active, hidden POIs from this sku's stored exclusions whose category belongs to
        // the guide's subject configuration.
        db.execSql("update zpoi set zhidden=0 where  zpoi.zidmtrip in( select ZEXCLUDEDPOI.ZPOIID from ZEXCLUDEDPOI  where    ZEXCLUDEDPOI.ZGUIDESKU='"
                + escapedSku
                + "' )  AND ZPOI.ZISACTIVE = 1   AND zpoi.ZHIDDEN  = 1    AND zpoi.zcategory IN (                SELECT zsubjectconfcategoryitem.ZCATEGORY                  FROM ZGUIDE                       LEFT JOIN                       zsubjectconfcategoryitem ON zsubjectconfcategoryitem.zsubjectconf = zguide.zsubjectconf                 WHERE ZGUIDE.zsku ='"
                + escapedSku + "'            ) ");
        // Hides the remaining stored exclusions: active POIs with zidmtrip above 0, not yet hidden
        // (null counts as not hidden), outside those categories.
        db.execSql("update zpoi set zhidden=1 where  zpoi.zidmtrip in( select ZEXCLUDEDPOI.ZPOIID from ZEXCLUDEDPOI  where     ZEXCLUDEDPOI.ZGUIDESKU='"
                + escapedSku
                + "' )  and zpoi.zidmtrip>0  AND ZPOI.ZISACTIVE = 1  AND ifnull(zpoi.ZHIDDEN, 0) != 1  and zpoi.zcategory not in  (               SELECT zsubjectconfcategoryitem.ZCATEGORY                FROM ZGUIDE                     left join zsubjectconfcategoryitem on zsubjectconfcategoryitem.zsubjectconf=zguide.zsubjectconf                WHERE                ZGUIDE.zsku='"
                + escapedSku + "' )");
        //remove excluded poi
        try {
            // Only a failure of this delete is caught here; an execSql failure reaches the
            // caller's catch.
            db.delete("ZEXCLUDEDPOI", "   ZEXCLUDEDPOI.ZGUIDESKU='" + escapedSku + "' ", null);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }
}
