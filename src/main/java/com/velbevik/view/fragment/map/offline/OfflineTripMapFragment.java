package com.velbevik.view.fragment.map.offline;

import com.velbevik.guides.R;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.map.AbstractMapFragment;
import com.skobbler.ngx.map.SKAnnotation;

/**
 * Trip map of the phones, drawn offline by Skobbler. The host shows the visits of the day and
 * selects the one whose marker is tapped.
 */
public class OfflineTripMapFragment extends AbstractMapFragment<SKMapSurfaceViewIMap> {

    @Override
    public int getLayoutId() {
        return R.layout.map_view;
    }

    /**
     * The map is positioned: the host loads its rows.
     */
    @Override
    public void onMapPositioned() {
        MapViewFragment.MapFragmentHost host = getMapHost();
        if (host != null) {
            host.onMapFragmentReady();
        }
    }

    @Override
    public void onAnnotationSelected(SKAnnotation annotation) {
        MapViewFragment.MapFragmentHost host = getMapHost();
        if (host != null && annotation != null && annotation.getUniqueID() > 0) {
            host.onItemSelected(annotation.getUniqueID());
        }
    }

    private MapViewFragment.MapFragmentHost getMapHost() {
        if (getActivity() instanceof MapViewFragment.MapFragmentHost) {
            return (MapViewFragment.MapFragmentHost) getActivity();
        }
        if (getParentFragment() instanceof MapViewFragment.MapFragmentHost) {
            return (MapViewFragment.MapFragmentHost) getParentFragment();
        }
        return null;
    }

    @Override
    public String getScreenName() {
        return "Map-Trip";
    }
}
