package com.velbevik.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.view.View;

import com.velbevik.geo.GeoUtils;
import com.velbevik.osm.model.BoundingBox;

import org.mapsforge.core.GeoPoint;

import java.util.Locale;

/**
 * Distances, areas and location checks.
 */
public final class LocationUtils {

    private static final double METERS_PER_DEGREE = 111195.0;
    private static final double METERS_PER_MILE = 1609.344;
    private static final double WALKING_METERS_PER_MINUTE = 5000.0 / 60.0;

    private LocationUtils() {
    }

    /** Folder of the offline map (Skobbler) resources, with a trailing slash. */
    public static String getBasePath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/SKMaps/";
    }

    /** Great-circle distance in metres. */
    public static float distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        final float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    /** The box reaching radiusMeters north, south, east and west of center. */
    public static BoundingBox getBoundingBox(GeoPoint center, double radiusMeters) {
        final double dLat = radiusMeters / METERS_PER_DEGREE;
        final double cos = Math.cos(Math.toRadians(center.getLatitude()));
        final double dLon = cos > 1e-6 ? dLat / cos : 180.0;
        return new BoundingBox(center.getLatitude() - dLat, center.getLatitude() + dLat,
                center.getLongitude() - dLon, center.getLongitude() + dLon);
    }

    /** Results are ordered by distance only around a real coordinate. */
    public static boolean useDistanceOrder(GeoPoint coordinate) {
        return coordinate != null && GeoUtils.isValidCoordinate(coordinate.getLatitude(), coordinate.getLongitude());
    }

    /**
     * Metres from a ZA_ZDISTANCE column, which holds the squared distance in degrees (SQLite has
     * no square root); negative values mean no distance.
     */
    public static double convertDistance(double squaredDegrees) {
        return squaredDegrees < 0 ? -1 : Math.sqrt(squaredDegrees) * METERS_PER_DEGREE;
    }

    /**
     * The map zoom (256-pixel Mercator tiles) at which the box fits the map view: whole inside it,
     * or filling it (the smaller side of the box fits, the other is cut). Never below 0.
     */
    public static double[] computeZoomLevel(View mapView, double minLat, double maxLat, double minLon, double maxLon,
                                            boolean fill) {
        int width = mapView.getWidth() > 0 ? mapView.getWidth() : mapView.getResources().getDisplayMetrics().widthPixels;
        int height = mapView.getHeight() > 0 ? mapView.getHeight() : mapView.getResources().getDisplayMetrics().heightPixels;
        double lonFraction = Math.max(maxLon - minLon, 1e-9) / 360.0;
        double latFraction = Math.max(mercatorY(maxLat) - mercatorY(minLat), 1e-9) / (2 * Math.PI);
        double zoomX = Math.log(width / 256.0 / lonFraction) / Math.log(2);
        double zoomY = Math.log(height / 256.0 / latFraction) / Math.log(2);
        return new double[]{Math.max(0, fill ? Math.max(zoomX, zoomY) : Math.min(zoomX, zoomY))};
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    public static boolean isValid(Location location) {
        return location != null && GeoUtils.isValidCoordinate(location.getLatitude(), location.getLongitude());
    }

    public static boolean isValid(GeoPoint point) {
        return point != null && GeoUtils.isValidCoordinate(point.getLatitude(), point.getLongitude());
    }

    /** True when both locations exist and have the same coordinates. */
    public static boolean isSameLocation(Location a, Location b) {
        return a != null && b != null && a.getLatitude() == b.getLatitude() && a.getLongitude() == b.getLongitude();
    }

    /** Minutes needed to walk the distance at 5 km/h. */
    public static double toWalkingTime(double meters) {
        return meters / WALKING_METERS_PER_MINUTE;
    }

    /**
     * Distance text: metres below 1 km ("850 m") then kilometres with one decimal ("1.2 km"); in
     * imperial units feet below a tenth of a mile, then miles.
     */
    public static String formatDistance(Context context, double meters, boolean metric) {
        if (metric) {
            return meters < 1000 ? String.format(Locale.getDefault(), "%d m", Math.round(meters))
                    : String.format(Locale.getDefault(), "%.1f km", meters / 1000.0);
        }
        final double miles = meters / METERS_PER_MILE;
        return miles < 0.1 ? String.format(Locale.getDefault(), "%d ft", Math.round(meters * 3.28084))
                : String.format(Locale.getDefault(), "%.1f mi", miles);
    }

    /** A copy of the marker background with the text drawn bold in its middle. */
    public static Bitmap drawLabel(Bitmap background, String text, int textSizePx) {
        return drawStyledLabel(background, text, textSizePx, Typeface.DEFAULT_BOLD);
    }

    /** A copy of the marker background with the text drawn in its middle with the typeface. */
    public static Bitmap drawStyledLabel(Bitmap background, String text, int textSizePx, Typeface typeface) {
        final Bitmap bitmap = background.copy(Bitmap.Config.ARGB_8888, true);
        if (text == null || text.isEmpty()) {
            return bitmap;
        }
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSizePx);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        final Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f + bounds.height() / 2f, paint);
        return bitmap;
    }
}
