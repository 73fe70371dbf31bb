package com.velbevik.view.fragment.map.google.overlay;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * One marker of an overlay of the Google maps, before it is put on the map.
 */
public final class MapOverlayState {

    public final MarkerOptions options;
    /**
     * Comma-separated data of the marker; its first field is the id of the item.
     */
    public final String snippet;

    public MapOverlayState(MarkerOptions options) {
        this.options = options;
        this.snippet = options.getSnippet();
    }
}
