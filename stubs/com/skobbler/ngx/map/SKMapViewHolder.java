/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKMapViewHolder, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.skobbler.ngx.map.maplistener.SKAnnotationListener;
import com.skobbler.ngx.map.maplistener.SKCompassListener;
import com.skobbler.ngx.map.maplistener.SKCurrentPositionSelectedListener;
import com.skobbler.ngx.map.maplistener.SKMapInternationalisationListener;
import com.skobbler.ngx.map.maplistener.SKMapRegionChangedListener;
import com.skobbler.ngx.map.maplistener.SKMapSurfaceCreatedListener;
import com.skobbler.ngx.map.maplistener.SKMapTapListener;
import com.skobbler.ngx.map.maplistener.SKObjectSelectedListener;
import com.skobbler.ngx.map.maplistener.SKPanListener;
import com.skobbler.ngx.map.maplistener.SKZoomListener;

public class SKMapViewHolder extends FrameLayout {
    private SKMapSurfaceView mapSurfaceView;
    private SKCalloutView calloutView;
    private SKMapSurfaceCreatedListener surfaceCreatedListener;
    private SKAnnotationListener annotationListener;
    private SKMapTapListener tapListener;
    private SKCompassListener compassListener;
    private SKPanListener panListener;
    private SKZoomListener zoomListener;
    private SKMapRegionChangedListener regionChangedListener;
    private SKCurrentPositionSelectedListener currentPositionSelectedListener;
    private SKObjectSelectedListener objectSelectedListener;
    private SKMapInternationalisationListener internationalisationListener;

    public SKMapViewHolder(Context context) {
        super(context);
    }

    public SKMapViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SKMapSurfaceView getMapSurfaceView() {
        if (mapSurfaceView == null) {
            mapSurfaceView = new SKMapSurfaceView(getContext());
            mapSurfaceView.regionListener = regionChangedListener;
            addView(mapSurfaceView);
        }
        return mapSurfaceView;
    }

    public SKCalloutView getCalloutView() {
        if (calloutView == null) {
            calloutView = new SKCalloutView(getContext());
            addView(calloutView);
        }
        return calloutView;
    }

    /** The surface exists as soon as the holder is attached; the listener hears of it then. */
    public void setMapSurfaceCreatedListener(SKMapSurfaceCreatedListener listener) {
        surfaceCreatedListener = listener;
        if (listener != null && isAttachedToWindow()) {
            listener.onSurfaceCreated(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getMapSurfaceView();
        if (surfaceCreatedListener != null) {
            surfaceCreatedListener.onSurfaceCreated(this);
        }
    }

    /**
     * In this stub the annotation, tap, compass, pan, zoom, current-position, object and
     * internationalisation listeners set below are only stored and never called, since nothing is
     * drawn or touched. The SDK reports map gestures and selections to them.
     */
    public void setMapAnnotationListener(SKAnnotationListener listener) {
        annotationListener = listener;
    }

    public void setMapTapListener(SKMapTapListener listener) {
        tapListener = listener;
    }

    public void setCompassListener(SKCompassListener listener) {
        compassListener = listener;
    }

    public void setPanListener(SKPanListener listener) {
        panListener = listener;
    }

    public void setZoomListener(SKZoomListener listener) {
        zoomListener = listener;
    }

    public void setMapRegionChangedListener(SKMapRegionChangedListener listener) {
        regionChangedListener = listener;
        getMapSurfaceView().regionListener = listener;
    }

    public void setCurrentPositionSelectedListener(SKCurrentPositionSelectedListener listener) {
        currentPositionSelectedListener = listener;
    }

    public void setObjectSelectedListener(SKObjectSelectedListener listener) {
        objectSelectedListener = listener;
    }

    public void setInternationalisationListener(SKMapInternationalisationListener listener) {
        internationalisationListener = listener;
    }
}
