/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKMapSurfaceView (the GL map surface), which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx.map;

import android.content.Context;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SKMapSurfaceView extends View {
    private final LinkedHashMap<Integer, SKAnnotation> annotations = new LinkedHashMap<>();
    private final List<SKPolyline> polylines = new ArrayList<>();
    private SKCoordinate center = new SKCoordinate();
    private float zoomLevel;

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
    }

    public void setZoom(float zoom) {
        zoomLevel = zoom;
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
    }

    /** Centres on the middle of the box; paddings only matter on a drawn map. */
    public void fitBoundingBox(SKBoundingBox box, int left, int top, int right, int bottom) {
        SKCoordinate topLeft = box.getTopLeft();
        SKCoordinate bottomRight = box.getBottomRight();
        center = new SKCoordinate((topLeft.getLatitude() + bottomRight.getLatitude()) / 2,
                (topLeft.getLongitude() + bottomRight.getLongitude()) / 2);
    }

    /** Without a drawn map the visible box is unknown; the region's centre stands for it. */
    public SKBoundingBox getBoundingBoxForRegion(SKCoordinateRegion region) {
        SKCoordinate c = region.getCenter();
        return new SKBoundingBox(c, c);
    }
}
