/*
 * Stand-in for the map view of the app's mapsforge fork (org.mapsforge.android.maps.MapView), which no registry serves.
 * The app used a customised fork of mapsforge 0.3. Plain stand-in: no map is drawn; it keeps the
 * centre and zoom the app sets and reads.
 */
package org.mapsforge.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final MapViewPosition mapViewPosition = new MapViewPosition();
    private final OverlayController overlayController = new OverlayController(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapViewPosition getMapViewPosition() {
        return mapViewPosition;
    }

    public OverlayController getOverlayController() {
        return overlayController;
    }
}
