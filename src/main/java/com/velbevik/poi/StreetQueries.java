package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import org.mapsforge.core.GeoPoint;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Street queries and binary street navigation file readers
 * (name_to_nodes_dat.PNG, coord_streets_node_dat.PNG).
 */
public final class StreetQueries {

    /**
     * Returns the street name for a given street key.
     *
     * @param keyStreetName index of the street name to look up
     * @return street name, or empty string if not found
     */
    public static String getStreetName(int keyStreetName, Database db) {
        Cursor cursor = null;
        try {
            // The key is an int, so putting it straight into the SQL needs no quoting. Streets
            // match a city of the selected guide by that city's zsku.
            cursor = db.query(" SELECT ZSTREETNAME.ZNAME  FROM ZSTREETNAME  left join zguide on zguide.zisselected=1  WHERE  ZSTREETNAME.ZKEY= "+keyStreetName+" AND ZSTREETNAME.zcity in (select zcity.zsku from zcity where zcity.zguide=zguide.zidmtrip) " , null);
            if((cursor != null) && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        finally {
            AppUtils.closeCursor(cursor);
        }
        return "";
    }

    /**
     * Searches streets by name within the currently selected guide.
     *
     * <p>Applies city area and city filtering based on the selected guide's settings.</p>
     *
     * @param inKeywords search keywords (single-quote escaped internally)
     * @return cursor with columns {@code _id} and {@code ZA_ZNAME}, or null on error
     */
    public static Cursor searchStreets(String inKeywords, Database db) {
        try {
            StringBuilder request = new StringBuilder();
            // With the city-area filter on, only streets of main cities pass, unless the main
            // city's id is below 1. With only the city filter on, coalesce turns "no main city"
            // into -1, so every street passes. Otherwise any city of the selected guide is
            // accepted.
            request.append(" SELECT ZSTREETNAME.zkey AS _id, ZSTREETNAME.ZNAME AS ZA_ZNAME FROM ZSTREETNAME  left join zguide on zguide.zisselected=1  WHERE    ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN ( ZSTREETNAME.zcity in ( select cityarea.zsku ")
            .append(" from zcity cityarea  where  cityarea.zismain = 1   )  or  (   select cityarea.zidmtrip  from zcity cityarea  where cityarea.zismain = 1 ")
            .append(" limit 1   )  < 1)  ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN ( ZSTREETNAME.zcity in (  select zcity.zsku from zcity where zcity.zguide=zguide.zidmtrip and zcity.zismain=1     )")
            .append(" or  ( coalesce((select zidmtrip from zcity  where  zcity.zguide=zguide.zidmtrip  and zcity.zismain=1  limit 1 ),-1")
            .append(")) <1 )  ELSE  ZSTREETNAME.zcity in (select zcity.zsku from zcity where zcity.zguide=zguide.zidmtrip)  END  END ) ")
            .append(" AND ");

            StringBuilder sbWhere = new StringBuilder();
            // Quotes are doubled because the term goes inside a SQL string literal. Lowercasing
            // matches lower(ZNAME) in the LIKE tests.
            String searchTermWithoutAccents = inKeywords.replaceAll("'", "''").toLowerCase();
            String keywords        = searchTermWithoutAccents;
            // The escaped form is always tried. The raw form is added as an OR only when escaping
            // changed the text.
            String keywordsWithoutAccents = StringUtils.escapeLike(searchTermWithoutAccents);
            sbWhere.append("( lower(ZSTREETNAME.ZNAME) like '%").append(keywordsWithoutAccents).append("%'");
            if (!keywords.equalsIgnoreCase(keywordsWithoutAccents)) {
                sbWhere.append(" OR lower(ZSTREETNAME.ZNAME) like '%").append(keywords).append("%'");
            }
            sbWhere.append(") ");
            request.append(sbWhere.toString());
            request.append(" order by ZA_ZNAME asc ");
            // The caller owns the returned cursor and must close it.
            Cursor c = db.query(request.toString(), null);
            return c;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
       return null;
    }

    /**
     * Reads a street path from the navigation files bundled in the guide.
     *
     * <p>Reads name_to_nodes_dat.PNG (name index → node id list),
     * then reads coord_streets_node_dat.PNG (node id → coordinates).
     * A node value of -2 separates disconnected sub-paths, -1 ends the path.</p>
     *
     * @param keyStreet index of the street name to look up
     * @return list of sub-paths, each a list of points
     */
    public static ArrayList<ArrayList<GeoPoint>> loadStreetPath(int keyStreet, Database db) {
        ArrayList<ArrayList<GeoPoint>> locs = new ArrayList<>();
        try {
            String pathToStreetLocations = StoragePaths.getDir(db.context).getGuideDir(db);
            try (DataInputStream dis = new DataInputStream(new FileInputStream(pathToStreetLocations + "/name_to_nodes_dat.PNG"))) {
                // Slot keyStreet+1 holds the street's first slot in this same file. Each slot is a
                // 4-byte big-endian int; for example, key 3 skips 16 bytes and reads bytes 16 to
                // 19.
                dis.skipBytes((keyStreet + 1) * 4);
                int node = dis.readInt();
                ArrayList<GeoPoint> sousPath = new ArrayList<>();
                do {
                    /**
                     * On découpe le résultat en sources plus petites si un node = -2
                     */
                    int nextNode = readNodeIndex(node, pathToStreetLocations);
                    // The sub-path in progress is not lost here; it is added after the loop.
                    if(nextNode == -1) {
                        break;
                    }
                    // Two -2 markers in a row add an empty sub-path.
                    if(nextNode == -2) {
                        locs.add(sousPath);
                        sousPath = new ArrayList<>();
                    } else {
                        // The file holds the longitude first; the constructor takes the latitude
                        // first.
                        double[] geoCoords = readNodeCoordinate(nextNode, pathToStreetLocations);
                        sousPath.add(new GeoPoint(geoCoords[1], geoCoords[0]));
                    }
                    node++;
                } while (true);
                // Once the index file opens and the end marker is reached, the result holds at
                // least one list, which may be empty.
                locs.add(sousPath);
            }
        } catch (Throwable e) {
            // On error, the sub-paths collected so far are returned, possibly none.
            AppUtils.logError(e, false);
        }
        return locs;
    }

    /** Reads a node index from name_to_nodes_dat.PNG at the given position. */
    private static int readNodeIndex(int nodeIndex, String guideDirPath) throws IOException {
        try (DataInputStream dis = new DataInputStream(new FileInputStream(guideDirPath + "/name_to_nodes_dat.PNG"))) {
            // Slot n starts at n × 4 bytes; for example, slot 10 is at offset 40.
            dis.skipBytes(nodeIndex * 4);
            return dis.readInt();
        }
    }

    /** Reads a node's two coordinates from coord_streets_node_dat.PNG. */
    private static double[] readNodeCoordinate(int nodeIndex, String guideDirPath) throws IOException {
        try (DataInputStream dis = new DataInputStream(new FileInputStream(guideDirPath + "/coord_streets_node_dat.PNG"))) {
            // Each node record is 16 bytes, two 8-byte big-endian doubles. Node 5 starts at offset
            // 80.
            dis.skipBytes(nodeIndex * 16);
            double lon = dis.readDouble();
            double lat = dis.readDouble();
            return new double[]{lon, lat};
        }
    }

    /**
     * Returns the download URLs of the transport data files, or null on error:
     * <ul>
     *   <li>{@code transportNameStreet.json.zip}</li>
     *   <li>{@code transportNameStation.json.zip}</li>
     * </ul>
     */
    public static String[] getTransportDataUrls(Database db, String citySku) {
        Cursor sc = null;
        try {
            // DISTINCT folds several cities sharing one sku into a single row. A guide with no
            // city still gives one row whose URLs are null, because concatenating NULL gives NULL.
            sc = db.query("SELECT distinct " +
                                "'https://content.example/Guides_data_android/'||zcity.zsku||'/transportNameStreet.json.zip' " +
                                ",'https://content.example/Guides_data_android/'||zcity.zsku||'/transportNameStation.json.zip'" +
                                "  FROM zguide  " +
                                "LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip " +
                                "WHERE  zguide.zsku= ? ", new String[]{citySku});
            if((sc != null) && sc.moveToFirst()) {
                // Only a single distinct row is used. No matching guide, or cities with different
                // skus, fall through to URLs built from citySku.
                if(sc.getCount()==1 && !sc.isNull(0)) {
                    String streetUri = sc.getString(0);
                    String stationUri= sc.getString(1);
                    return new String[]{streetUri, stationUri};
                }
            }
            return new String[]{"https://content.example/Guides_data_android/" + citySku + "/transportNameStreet.json.zip",
                                "https://content.example/Guides_data_android/" + citySku + "/transportNameStation.json.zip"};
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(sc);
        }
        // Reached only when an exception was thrown.
        return null;
    }

    /**
     * Returns the route data URL, or null on error.
     *
     * @param isStreetOrTrain true for the street routes, false for the metro routes
     */
    public static String getRouteDataUrl(Database db, String citySku, boolean isStreetOrTrain) {
        Cursor sc = null;
        try {
            sc = db.query(
                          "SELECT distinct " +
                          "'https://content.example/Guides_data_android/'||zcity.zsku||'/route_" + (isStreetOrTrain ? "street" : "metro") + ".zip'" +
                          "  FROM zguide  " +
                          "LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip " +
                          "WHERE  zguide.zsku= ? ", new String[]{citySku});
            if((sc != null) && sc.moveToFirst()) {
                // Same rule as the transport URLs: a single row, otherwise the citySku fallback.
                if(sc.getCount()==1 && !sc.isNull(0)) {
                    String uri = sc.getString(0);
                    return uri;
                }
            }
            return "https://content.example/Guides_data_android/" + citySku + "/route_" + (isStreetOrTrain ? "street" : "metro") + ".zip";
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        finally {
            AppUtils.closeCursor(sc);
        }
        return null;
    }
}
