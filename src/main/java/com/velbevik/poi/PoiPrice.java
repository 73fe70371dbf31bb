/*
 * Looks up one price for a poi from zpoipricecategory, taking the row with the highest stored
 * price and, for a booked poi when the selected guide's sku is budapest or prague, multiplying it
 * by the rate of the currency of that guide's city.
 */
package com.velbevik.poi;

import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.tools.AppUtils;

/**
 * Price information for a POI (Point of Interest).
 */
public final class PoiPrice {

    double price;
    String label;

    /**
     * Returns the highest price category of the poi, converted with the city's currency rate
     * for booked pois of some guides, or -1 if there is none.
     */
    public static double getPrice(Database db, int poiId) {
        double price;
        Cursor cursor = null;
        try {
            // Ordering by raw zprice DESC LIMIT 1 picks the highest category before conversion; a
            // price of 20 with rate 0.5 gives 10 for a booked poi.
            cursor = db.rawQuery(" SELECT "
                    + " CASE WHEN zpoipricecategory.zprice>0  AND ZPOI.zbookingid>0  AND (zguide.zsku='budapest'  OR zguide.zsku='prague') "
                    + " THEN zpoipricecategory.zprice*zcurrency.zrate "
                    + " ELSE zpoipricecategory.zprice END "
                    + " FROM zpoipricecategory "
                    + " LEFT JOIN zguide ON zguide.zisselected=1 "
                    + " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
                    + " LEFT JOIN zcurrency ON zcurrency.zidmtrip=zcity.zcurrency "
                    + " LEFT JOIN ZPOI ON ZPOI.zidmtrip=ZPOIpricecategory.ZPOI "
                    + " WHERE  ZPOIpricecategory.ZPOI= " + poiId +
                    " order by zpoipricecategory.zprice  DESC limit 1", null);
            if (cursor != null && cursor.moveToNext()) {
                // A SQL NULL result, such as a NULL price or a NULL rate when conversion applies,
                // reads as null here and becomes -1.
                if (cursor.getString(0) != null) {
                    price = cursor.getDouble(0);
                } else {
                    price = -1.0D;
                }
            } else {
                price = -1.0D;
            }
        } catch (Throwable error) {
            AppUtils.logError(error, false);
            price = -1.0D;
        } finally {
            // Closes the cursor on every path, including errors.
            AppUtils.closeCursor(cursor);
        }
        return price;
    }
}
