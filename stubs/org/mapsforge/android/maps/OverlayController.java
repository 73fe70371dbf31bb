/*
 * Stand-in for the overlay controller of the app's mapsforge fork, which no registry serves.
 * The app used a customised fork of mapsforge 0.3. Plain stand-in: no map is drawn; it keeps the
 * centre and zoom the app sets and reads.
 */
package org.mapsforge.android.maps;

/** Redraws the overlays of a map view. */
public class OverlayController {
    private final MapView mapView;

    OverlayController(MapView mapView) {
        this.mapView = mapView;
    }

    public void redrawOverlays() {
        mapView.postInvalidate();
    }
}
