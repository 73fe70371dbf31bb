package com.velbevik.map;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.velbevik.guides.R;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.osm.views.balloon.BalloonViewFactory;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKMapViewHolder;

import java.util.List;

/**
 * The Skobbler map view of the layouts (id glSurface): the Skobbler holder plus the map definition
 * of the guide, the annotation helpers and the marker views.
 */
public class SKMapSurfaceViewIMap extends SKMapViewHolder implements MapView {

    /**
     * Zoom level used when the map definition gives none.
     */
    private static final byte DEFAULT_MIN_ZOOM = 10;

    /**
     * Area marker views, cached per model id.
     */
    public SparseArray<View> areaViews = new SparseArray<View>();
    /**
     * Size of an area marker, -1 until the first one is measured.
     */
    public int areaMarkerSize = -1;

    private BoundingBox mapDef;
    private boolean myLocationEnabled;

    public SKMapSurfaceViewIMap(Context context) {
        super(context);
    }

    public SKMapSurfaceViewIMap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoundingBox getMapDef() {
        return mapDef;
    }

    public void setMapDef(BoundingBox mapDef) {
        this.mapDef = mapDef;
    }

    public void setEnableMyLocation(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setCenter(Location location, byte zoomLevel) {
        getMapSurfaceView().centerMapOnPosition(new SKCoordinate(location.getLatitude(), location.getLongitude()));
        getMapSurfaceView().setZoom(zoomLevel);
    }

    @Override
    public void centerOn(Location location, byte zoomLevel) {
        setCenter(location, zoomLevel);
    }

    @Override
    public byte getZoomLevel() {
        return (byte) getMapSurfaceView().getZoomLevel();
    }

    /**
     * The lowest zoom of the map definition.
     */
    public byte getZoomLevelMin() {
        return mapDef != null && mapDef.zoomMin > 0 ? (byte) mapDef.zoomMin : DEFAULT_MIN_ZOOM;
    }

    @Override
    public org.mapsforge.core.GeoPoint getCenter() {
        SKCoordinate center = getMapSurfaceView().getCurrentMapRegion().getCenter();
        return center == null ? null : new org.mapsforge.core.GeoPoint(center.getLatitude(), center.getLongitude());
    }

    public void addAnnotation(SKAnnotation annotation) {
        addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
    }

    public void addAnnotation(SKAnnotation annotation, SKAnimationSettings animation) {
        getMapSurfaceView().addAnnotation(annotation, animation);
    }

    public void removeAnnotation(int uniqueId) {
        getMapSurfaceView().deleteAnnotation(uniqueId);
    }

    public List<SKAnnotation> getAllAnnotations() {
        return getMapSurfaceView().getAllAnnotations();
    }

    public void clearAnnotations() {
        getMapSurfaceView().deleteAllAnnotationsAndCustomPOIs();
    }

    public void clearOverlays() {
        getMapSurfaceView().clearAllOverlays();
    }

    /**
     * Centres the map on the annotation with this id, keeping the zoom; nothing happens when no
     * annotation has it.
     */
    public void centerOnItem(int uniqueId) {
        for (SKAnnotation annotation : getAllAnnotations()) {
            if (annotation.getUniqueID() == uniqueId && annotation.getLocation() != null) {
                getMapSurfaceView().centerMapOnPosition(annotation.getLocation());
                return;
            }
        }
    }

    public View createMarkerView(int subjectId, int color, String symbol) {
        return BalloonViewFactory.createMarkerView(color, symbol, getContext(), null, R.layout.marker_layout);
    }

    public View createSelectedMarkerView(int subjectId, int color, String symbol) {
        return BalloonViewFactory.createMarkerView(color, symbol, getContext(), null, R.layout.marker_big_layout);
    }
}
