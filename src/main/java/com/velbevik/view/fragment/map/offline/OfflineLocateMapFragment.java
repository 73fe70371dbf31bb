package com.velbevik.view.fragment.map.offline;

import com.velbevik.guides.R;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.view.map.AbstractMapFragment;
import com.skobbler.ngx.map.SKAnnotation;

/**
 * Map of the phones on which a place is located, drawn offline by Skobbler: the place is the
 * centre of the map, under the pin of the layout.
 */
public class OfflineLocateMapFragment extends AbstractMapFragment<SKMapSurfaceViewIMap> {

    @Override
    public int getLayoutId() {
        return R.layout.map_view;
    }

    /**
     * A tapped marker becomes the centre, so its place is the one picked.
     */
    @Override
    public void onAnnotationSelected(SKAnnotation annotation) {
        if (annotation != null && annotation.getLocation() != null) {
            centerOn(org.mapsforge.core.GeoPoint.toLocation(annotation.getLocation()));
        }
    }

    @Override
    public String getScreenName() {
        return "Map-Locate";
    }
}
