package com.velbevik.osm.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKBoundingBox;
import com.velbevik.database.Database;
import com.velbevik.tools.AppUtils;

import org.json.JSONObject;
import org.mapsforge.core.GeoPoint;

import java.util.List;

/**
 * A latitude/longitude rectangle: the map area of the selected guide and of its cities and city
 * areas, as stored in ZBOUNDINGBOX, or a box built around points.
 */
public final class BoundingBox {

    private static final double EARTH_RADIUS_METERS = 6371000.0;

    /** Boxes of the selected guide: city areas, cities or the guide itself, as its filter says. */
    private static final String GUIDE_BOXES = " FROM ZBOUNDINGBOX left join zguide on zguide.zisselected=1 "
            + " left join ZCITY CITY on CITY.zidmtrip=ZBOUNDINGBOX.ZMODELID "
            + " WHERE ZBOUNDINGBOX.ZMODELID>0 and ZBOUNDINGBOX.ZMAXLATITUDE NOT NULL and ZBOUNDINGBOX.ZMAXLONGITUDE NOT NULL and ( "
            + " CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN ZBOUNDINGBOX.zmodeltype='city_area' "
            + " ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN ZBOUNDINGBOX.zmodeltype='city' ELSE ZBOUNDINGBOX.zmodeltype='guide' END END) ";

    private static final String COLUMNS = " SELECT ZBOUNDINGBOX.ZMODELID, ZBOUNDINGBOX.ZMODELTYPE, ZBOUNDINGBOX.ZMINLATITUDE, "
            + " ZBOUNDINGBOX.ZMAXLATITUDE, ZBOUNDINGBOX.ZMINLONGITUDE, ZBOUNDINGBOX.ZMAXLONGITUDE, CITY.ZNAME, CITY.ZPARENTREGION ";

    private static BoundingBox current;

    public double minLat;
    public double maxLat;
    public double minLon;
    public double maxLon;

    /** ZMODELID of the stored box: the guide, city or city area it belongs to. */
    public int id;
    /** The parent city of a city area, else the id itself. */
    public int cityId;
    public boolean isCityArea;
    public int mapId;
    public String name;

    public int zoomMin;
    public int zoomMax;
    public int zoomLevel;

    public BoundingBox(double minLat, double maxLat, double minLon, double maxLon) {
        this.minLat = Math.min(minLat, maxLat);
        this.maxLat = Math.max(minLat, maxLat);
        this.minLon = Math.min(minLon, maxLon);
        this.maxLon = Math.max(minLon, maxLon);
        computeZoom();
    }

    /** A Skobbler package box: {"latMin", "latMax", "longMin", "longMax"}. */
    public BoundingBox(JSONObject json) {
        this(json.optDouble("latMin"), json.optDouble("latMax"), json.optDouble("longMin"), json.optDouble("longMax"));
    }

    public BoundingBox(SKBoundingBox box) {
        this(box.getBottomRight().getLatitude(), box.getTopLeft().getLatitude(),
                box.getTopLeft().getLongitude(), box.getBottomRight().getLongitude());
    }

    /**
     * Zoom levels from the box size: the level that fits the larger side on a 256-pixel tile, the
     * level just wider, and the closest street level.
     */
    private void computeZoom() {
        final double span = Math.max(maxLat - minLat, maxLon - minLon);
        int level = span > 0 ? (int) Math.floor(Math.log(360.0 / span) / Math.log(2)) : 18;
        level = Math.max(1, Math.min(18, level));
        zoomLevel = level;
        zoomMin = Math.max(1, level - 1);
        zoomMax = 18;
    }

    /** The smallest map box holding every coordinate, null for none. */
    public static SKBoundingBox fromCoordinates(List<SKCoordinate> points) {
        if (points == null || points.isEmpty()) {
            return null;
        }
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (SKCoordinate point : points) {
            minLat = Math.min(minLat, point.getLatitude());
            maxLat = Math.max(maxLat, point.getLatitude());
            minLon = Math.min(minLon, point.getLongitude());
            maxLon = Math.max(maxLon, point.getLongitude());
        }
        return new BoundingBox(minLat, maxLat, minLon, maxLon).toSkBox();
    }

    // ---------------------------------------------------------------- stored boxes

    /** The selected guide's map area, read once and kept until reset; null when none is stored. */
    public static synchronized BoundingBox load(Database db) {
        if (current == null) {
            current = union(db, GUIDE_BOXES, null);
        }
        return current;
    }

    /** Forgets the cached map area; the next load reads it again. */
    public static synchronized void reset(Database db) {
        current = null;
    }

    /**
     * Stores a 'guide' box around all points of interest of the selected guide, for guides that
     * came without one.
     */
    public static synchronized void create(Database db) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT zguide.zidmtrip, min(ZPOI.ZLATITUDE), max(ZPOI.ZLATITUDE), min(ZPOI.ZLONGITUDE), max(ZPOI.ZLONGITUDE) "
                    + " FROM zguide left join ZCITY on ZCITY.zguide=zguide.zidmtrip left join ZPOI on ZPOI.zcity=ZCITY.zidmtrip "
                    + " WHERE zguide.zisselected=1 and ZPOI.ZLATITUDE between -90 and 90 and ZPOI.ZLONGITUDE between -180 and 180 "
                    + " and not (ZPOI.ZLATITUDE=0 and ZPOI.ZLONGITUDE=0)", null);
            if (c != null && c.moveToFirst() && !c.isNull(1)) {
                final BoundingBox box = new BoundingBox(c.getDouble(1), c.getDouble(2), c.getDouble(3), c.getDouble(4));
                box.id = c.getInt(0);
                save(db, box, "guide", box.id, null);
                current = null;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
    }

    /** The area stored under a model type, such as an airport's "jfk_airport"; null when none. */
    public static BoundingBox load(String modelType, Database db) {
        return union(db, " FROM ZBOUNDINGBOX left join ZCITY CITY on CITY.zidmtrip=ZBOUNDINGBOX.ZMODELID "
                + " WHERE ZBOUNDINGBOX.zmodeltype=? and ZBOUNDINGBOX.ZMAXLATITUDE NOT NULL ", new String[]{modelType});
    }

    /** The smallest box of the selected guide holding the point, null when none does. */
    public static BoundingBox fromLatLong(GeoPoint point, Database db) {
        if (point == null) {
            return null;
        }
        Cursor c = null;
        try {
            final String lat = String.valueOf(point.getLatitude());
            final String lon = String.valueOf(point.getLongitude());
            c = db.rawQuery(COLUMNS + GUIDE_BOXES + " and ? between ZBOUNDINGBOX.ZMINLATITUDE and ZBOUNDINGBOX.ZMAXLATITUDE "
                    + " and ? between ZBOUNDINGBOX.ZMINLONGITUDE and ZBOUNDINGBOX.ZMAXLONGITUDE "
                    + " order by (ZBOUNDINGBOX.ZMAXLATITUDE-ZBOUNDINGBOX.ZMINLATITUDE)*(ZBOUNDINGBOX.ZMAXLONGITUDE-ZBOUNDINGBOX.ZMINLONGITUDE) asc limit 1",
                    new String[]{lat, lon});
            return c != null && c.moveToFirst() ? read(c) : null;
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return null;
        } finally {
            AppUtils.closeCursor(c);
        }
    }

    /** Name of the city or city area of the guide holding the point, null when none. */
    public static String reverseGeocode(double latitude, double longitude, Database db) {
        final BoundingBox box = fromLatLong(new GeoPoint(latitude, longitude), db);
        return box != null ? box.name : null;
    }

    /** True when the selected guide's map area holds the location. */
    public static boolean containsLocation(Database db, Location location) {
        final BoundingBox box = load(db);
        return box != null && box.contains(location);
    }

    /** Stores a Skobbler package's box for a destination (a trip's remote id). */
    public static void savePackage(BoundingBox box, String packageName, int destinationId, Database db) {
        save(db, box, "package", destinationId, packageName);
    }

    /** Stores the box of a whole destination. */
    public static void saveForDestination(BoundingBox box, int destinationId, Database db) {
        save(db, box, "destination", destinationId, null);
    }

    /** True when the box of the Skobbler package is stored for the destination. */
    public static boolean containsPackage(String packageName, int destinationId, Database db) {
        return db.exists("ZBOUNDINGBOX", "zmodeltype='package' and ZMODELID=? and ZNAME=?",
                new String[]{String.valueOf(destinationId), packageName});
    }

    private static void save(Database db, BoundingBox box, String modelType, int modelId, String name) {
        db.delete("ZBOUNDINGBOX", "zmodeltype=? and ZMODELID=? and ifnull(ZNAME,'')=?",
                new String[]{modelType, String.valueOf(modelId), name == null ? "" : name});
        final ContentValues values = new ContentValues();
        values.put("ZMODELTYPE", modelType);
        values.put("ZMODELID", modelId);
        values.put("ZNAME", name);
        values.put("ZMINLATITUDE", box.minLat);
        values.put("ZMAXLATITUDE", box.maxLat);
        values.put("ZMINLONGITUDE", box.minLon);
        values.put("ZMAXLONGITUDE", box.maxLon);
        final GeoPoint center = box.getCenter();
        values.put("ZCENTERLATITUDE", center.getLatitude());
        values.put("ZCENTERLONGITUDE", center.getLongitude());
        db.insert("ZBOUNDINGBOX", values);
    }

    /** The box holding every stored box matched by the query, with the first row's identity. */
    private static BoundingBox union(Database db, String fromWhere, String[] args) {
        Cursor c = null;
        try {
            c = db.rawQuery(COLUMNS + fromWhere, args);
            BoundingBox result = null;
            while (c != null && c.moveToNext()) {
                final BoundingBox box = read(c);
                if (result == null) {
                    result = box;
                } else {
                    final int id = result.id, cityId = result.cityId, mapId = result.mapId;
                    final boolean isCityArea = result.isCityArea;
                    final String name = result.name;
                    result = new BoundingBox(Math.min(result.minLat, box.minLat), Math.max(result.maxLat, box.maxLat),
                            Math.min(result.minLon, box.minLon), Math.max(result.maxLon, box.maxLon));
                    result.id = id;
                    result.cityId = cityId;
                    result.mapId = mapId;
                    result.isCityArea = isCityArea;
                    result.name = name;
                }
            }
            return result;
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return null;
        } finally {
            AppUtils.closeCursor(c);
        }
    }

    private static BoundingBox read(Cursor c) {
        final BoundingBox box = new BoundingBox(c.getDouble(2), c.getDouble(3), c.getDouble(4), c.getDouble(5));
        box.id = c.getInt(0);
        box.mapId = box.id;
        box.isCityArea = "city_area".equalsIgnoreCase(c.getString(1));
        box.name = c.getString(6);
        box.cityId = box.isCityArea && !c.isNull(7) ? c.getInt(7) : box.id;
        return box;
    }

    // ---------------------------------------------------------------- geometry

    public GeoPoint getCenter() {
        return new GeoPoint((minLat + maxLat) / 2.0, (minLon + maxLon) / 2.0);
    }

    public String getName() {
        return name;
    }

    /** Half the diagonal, in metres. */
    public double radius() {
        final double lat1 = Math.toRadians(minLat), lat2 = Math.toRadians(maxLat);
        final double dLat = lat2 - lat1, dLon = Math.toRadians(maxLon - minLon);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return EARTH_RADIUS_METERS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) / 2.0;
    }

    public boolean contains(double latitude, double longitude) {
        return latitude >= minLat && latitude <= maxLat && longitude >= minLon && longitude <= maxLon;
    }

    public boolean contains(Location location) {
        return location != null && contains(location.getLatitude(), location.getLongitude());
    }

    public boolean contains(GeoPoint point) {
        return point != null && contains(point.getLatitude(), point.getLongitude());
    }

    /** The box for Skobbler: top-left (north-west) and bottom-right (south-east) corners. */
    public SKBoundingBox toSkBox() {
        return new SKBoundingBox(new SKCoordinate(maxLat, minLon), new SKCoordinate(minLat, maxLon));
    }
}
