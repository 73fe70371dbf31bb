package com.velbevik.view.fragment.map.child;

import com.velbevik.guides.R;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.view.map.AbstractMapFragment;
import com.skobbler.ngx.map.SKAnnotation;

/**
 * Skobbler map shown inside another screen. Its selected marker stays on the map when the
 * selection is cleared.
 */
public class ChildMapFragment extends AbstractMapFragment<SKMapSurfaceViewIMap> {

    @Override
    public int getLayoutId() {
        return R.layout.map_view;
    }

    @Override
    public void onAnnotationSelected(SKAnnotation annotation) {
        selectedAnnotation = annotation;
    }
}
