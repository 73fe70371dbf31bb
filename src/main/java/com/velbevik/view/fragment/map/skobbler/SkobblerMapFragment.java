package com.velbevik.view.fragment.map.skobbler;

import com.velbevik.guides.R;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.map.AbstractMapFragment;
import com.skobbler.ngx.map.SKAnnotation;

/**
 * Explorer map drawn by Skobbler: the POIs of the visible region; a tapped POI opens its detail, or
 * goes to the hosting screen when it is a MapFragmentHost.
 */
public class SkobblerMapFragment extends AbstractMapFragment<SKMapSurfaceViewIMap> {

    @Override
    public int getLayoutId() {
        return R.layout.map_view;
    }

    @Override
    public void onAnnotationSelected(SKAnnotation annotation) {
        // Area and search markers have ids of 0 or below and open nothing.
        // A hosting screen (the browse maps) shows the tapped POI itself, as with the Google maps.
        if (annotation != null && annotation.getUniqueID() > 0 && getActivity() instanceof MapFragmentHost) {
            ((MapFragmentHost) getActivity()).onItemSelected(annotation.getUniqueID());
        } else if (annotation != null && annotation.getUniqueID() > 0 && !isUnavailable()) {
            PoiDialogFragment.showPoi(getChildFragmentManager(), 21000, annotation.getUniqueID(), com.velbevik.poi.Poi.getSubjectId(annotation.getUniqueID(), com.velbevik.database.SharePostDao.getInstance(getContext())), false, 0);
        }
    }

    @Override
    public String getScreenName() {
        return "Map-SK";
    }
}
