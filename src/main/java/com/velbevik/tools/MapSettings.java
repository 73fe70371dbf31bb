package com.velbevik.tools;

import android.content.res.Resources;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.skobbler.ngx.map.SKPolyline;

import java.util.ArrayList;
import java.util.List;

/**
 * Map drawing settings.
 */
public final class MapSettings {

    private MapSettings() {
    }

    /** The map follows the app's configured offline mode. */
    public static void apply(SKMapSurfaceViewIMap mapView) {
        applyMapMode(mapView, AppConfig.isOfflineMode(mapView.getContext()));
    }

    /** Offline, the map is drawn from the installed map packages only; otherwise it loads from the network. */
    public static void applyMapMode(SKMapSurfaceViewIMap mapView, boolean offline) {
        SKMaps.getInstance().setConnectivityMode(offline ? SKMaps.CONNECTIVITY_MODE_OFFLINE : SKMaps.CONNECTIVITY_MODE_ONLINE);
    }

    /**
     * A route line through a copy of the points (callers reuse their list for the next segment).
     * The map SDK in this build draws lines in its own style, so the resources are not read.
     */
    public static SKPolyline buildPolyline(int id, List<SKCoordinate> points, Resources resources) {
        final SKPolyline polyline = new SKPolyline();
        polyline.setIdentifier(id);
        polyline.setNodes(new ArrayList<>(points));
        return polyline;
    }
}
