package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.PlistParser;

import java.io.FileInputStream;
import java.util.HashMap;

import org.xml.sax.InputSource;

/**
 * Transit station name queries and the bundled metro line number mapping.
 */
public final class StationQueries {

    /**
     * Shared cache for every caller. It stays null until a read succeeds, so a failed load is
     * tried again on the next call.
     */
    public static HashMap<String, String> metroLineMap = null;

    /**
     * Returns the station name for a given station (transit) key,
     * scoped to the currently selected guide.
     *
     * @param keyStationName primary key value of the ZSTATIONNAME record
     * @return station name, or empty string if not found
     */
    public static String getStationName(int keyStationName, Database db) {
        Cursor cursor = null;
        try {
            // The WHERE test on city.zidmtrip drops rows that the LEFT JOINs padded with nulls.
            // With no selected guide, or a station in another city, nothing matches and "" is
            // returned.
            cursor = db.query(" SELECT ZSTATIONNAME.zname" +
                              " FROM ZSTATIONNAME" +
                              " LEFT JOIN zguide ON zguide.zisselected=1" +
                              " LEFT JOIN zcity city ON zguide.zidmtrip=city.zguide" +
                              " WHERE " +
                              " city.zidmtrip=ZSTATIONNAME.zcity" +
                              "  AND ZSTATIONNAME.ZKEY = ?" , new String[]{String.valueOf(keyStationName)});
            if((cursor != null) && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Throwable e) {
            // Any failure, including a query error, ends in the empty-string result below.
            AppUtils.logError(e, false);
        }
        finally {
            AppUtils.closeCursor(cursor);
        }
        return "";
    }

    /**
     * Checks whether a guide (identified by its SKU) has at least one station
     * with a non-empty name.
     *
     * @param sku guide SKU (zguide.zsku)
     * @return true if the guide has named stations
     */
    public static boolean hasNamedStations(String sku, Database db) {
        Cursor cursor = null;
        try {
            boolean result = false;
            // Only whether one row exists matters, so LIMIT 1 stops at the first station with a
            // name. Null names count as empty.
            cursor = db.query(" select zstationname.z_pk  " +
                              "from zguide " +
                              "left join zcity city on city.zguide=zguide.zidmtrip  " +
                              "left join zstationname on zstationname.zcity=city.zidmtrip " +
                              " where " +
                              " zguide.zsku =?" +
                              "  AND ifnull( zstationname.zname , '') != ''  " +
                              "LIMIT 1 ", new String[] {sku});
            if ((cursor != null) && cursor.moveToFirst()) {
                // A row whose key reads as 0 or below counts as no named station.
                result = cursor.getInt(0) > 0;
            }
            return result;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Loads the bundled metro line number mapping (metro_num_to_line.plist)
     * into a lazily-initialized in-memory HashMap.
     *
     * @return map built from the plist's key/string entries, or null if it could not be read
     */
    public static HashMap<String, String> loadMetroLineMap(Database db) {
        // The file is read only while the cache is empty. After that the same map is returned
        // whatever db is passed, so a later change of guide directory is not picked up.
        if (metroLineMap == null) {
            try {
                PlistParser parser = new PlistParser(new InputSource(new
                                             FileInputStream(StoragePaths.getDir(db.context).getGuideDir(db) +
                                                             "/metro_num_to_line.plist")),
                             "key", "string");
                metroLineMap = parser.dictionary;
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }
        return metroLineMap;
    }
}
