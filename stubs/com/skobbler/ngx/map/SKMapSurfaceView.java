/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKMapSurfaceView (the GL map surface), which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads. As the SDK does, a
 * camera change (centre, zoom, fitted box) is reported once to the region listener after it settles,
 * and the visible box is the view's size at the zoom (256-pixel tiles).
 */
package com.skobbler.ngx.map;

import android.content.Context;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.maplistener.SKMapRegionChangedListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SKMapSurfaceView extends View {
    private final LinkedHashMap<Integer, SKAnnotation> annotations = new LinkedHashMap<>();
    private final List<SKPolyline> polylines = new ArrayList<>();
    private SKCoordinate center = new SKCoordinate();
    private float zoomLevel;
    SKMapRegionChangedListener regionListener;
    private boolean regionChangePending;

    public SKMapSurfaceView(Context context) {
        super(context);
    }

    public void addAnnotation(SKAnnotation annotation, SKAnimationSettings animation) {
        annotations.put(annotation.getUniqueID(), annotation);
    }

    public void deleteAnnotation(int uniqueID) {
        annotations.remove(uniqueID);
    }

    public void deleteAllAnnotationsAndCustomPOIs() {
        annotations.clear();
    }

    public List<SKAnnotation> getAllAnnotations() {
        return new ArrayList<>(annotations.values());
    }

    public void addPolyline(SKPolyline polyline) {
        polylines.add(polyline);
    }

    public void clearAllOverlays() {
        polylines.clear();
    }

    public void centerMapOnPosition(SKCoordinate position) {
        center = position;
        regionChanged();
    }

    public void setZoom(float zoom) {
        zoomLevel = zoom;
        regionChanged();
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public SKCoordinateRegion getCurrentMapRegion() {
        return new SKCoordinateRegion(center, zoomLevel);
    }

    /** One zoom level closer; nothing is drawn, so the point is not used. */
    public void zoomInAt(SKScreenPoint point) {
        zoomLevel += 1;
        regionChanged();
    }

    /** Centres on the middle of the box, at the closest whole zoom that shows it inside the paddings. */
    public void fitBoundingBox(SKBoundingBox box, int left, int top, int right, int bottom) {
        SKCoordinate topLeft = box.getTopLeft();
        SKCoordinate bottomRight = box.getBottomRight();
        center = new SKCoordinate((topLeft.getLatitude() + bottomRight.getLatitude()) / 2,
                (topLeft.getLongitude() + bottomRight.getLongitude()) / 2);
        double lonPerPixel = Math.max(Math.abs(bottomRight.getLongitude() - topLeft.getLongitude())
                / Math.max(1, widthPx() - left - right), Math.abs(topLeft.getLatitude() - bottomRight.getLatitude())
                / latitudeScale(center) / Math.max(1, heightPx() - top - bottom));
        zoomLevel = lonPerPixel <= 0 ? 17 : (float) Math.min(17, Math.floor(Math.log(360 / (256 * lonPerPixel)) / Math.log(2)));
        regionChanged();
    }

    public SKBoundingBox getBoundingBoxForRegion(SKCoordinateRegion region) {
        SKCoordinate c = region.getCenter();
        double lonPerPixel = 360 / (256 * Math.pow(2, region.getZoomLevel()));
        double halfLon = widthPx() / 2.0 * lonPerPixel;
        double halfLat = heightPx() / 2.0 * lonPerPixel * latitudeScale(c);
        return new SKBoundingBox(new SKCoordinate(c.getLatitude() + halfLat, c.getLongitude() - halfLon),
                new SKCoordinate(c.getLatitude() - halfLat, c.getLongitude() + halfLon));
    }

    private int widthPx() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    private int heightPx() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    /** Degrees of latitude per degree of longitude on screen, near the point. */
    private static double latitudeScale(SKCoordinate point) {
        return Math.cos(Math.toRadians(point.getLatitude()));
    }

    /** Changes made together (centre then zoom) are reported once, on the main thread. */
    private void regionChanged() {
        if (regionChangePending) {
            return;
        }
        regionChangePending = true;
        post(new Runnable() {
            @Override
            public void run() {
                regionChangePending = false;
                SKMapRegionChangedListener listener = regionListener;
                if (listener != null) {
                    SKCoordinateRegion region = getCurrentMapRegion();
                    listener.onMapRegionChangeStarted(region);
                    listener.onMapRegionChanged(region);
                    listener.onMapRegionChangeEnded(region);
                }
            }
        });
    }
}
