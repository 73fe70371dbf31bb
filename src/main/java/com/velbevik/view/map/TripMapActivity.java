/*
 * Shows a trip's places both in a gallery list and on a map, keeping the two in step.
 * createMapFragment attaches a Google map on tablets or an offline trip map otherwise, and reuses
 * one already tagged in the fragment manager. Loaders 0 and 3 fill or refresh the gallery rows and
 * then restart loader 4, whose cursor is handed to the map. selectItemById finds a POI's row in
 * the adapter cursor and selects it in the gallery on the UI thread.
 */
package com.velbevik.view.map;

import android.database.Cursor;
import android.location.Location;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;

import com.velbevik.guides.R;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.fragment.map.google.GoogleMapFragment;
import com.velbevik.view.fragment.map.offline.OfflineTripMapFragment;
import com.velbevik.tools.AppUtils;

public class TripMapActivity extends BaseTripMapActivity<MapViewFragment> {
    
    @Override
    protected final MapViewFragment createMapFragment() {
        Fragment trgtFragment = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (trgtFragment == null) {
            AppSettings.getInstance();
            if (AppUtils.isTabletScreen(getResources())) {
                // On a tablet without Play services no fragment is created and null is returned,
                // so callers get no map.
                if (!checkPlayServicesAvailable()) {
                    return null;
                }
                trgtFragment = new GoogleMapFragment();
            } else {
                trgtFragment = new OfflineTripMapFragment();
            }
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (!trgtFragment.isAdded()) {
            fragmentTransaction.add(R.id.map_fragment_container, trgtFragment, "CURRENT_FRAGMENT_MAP");
        } else {
            fragmentTransaction.show(trgtFragment);
        }
        fragmentTransaction.commit();
        getSupportFragmentManager().executePendingTransactions();
        return (MapViewFragment) trgtFragment;
    }
    
    @Override
    public final boolean selectItemById(final int poiId) {
        if (isFinishing()) {
            return false;
        }
        final TripRowAdapter adapter = (TripRowAdapter) gallery.getAdapter();
        int pos = -1;
        // A non-positive id skips the search and leaves pos at -1.
        if (poiId > 0) {
            Cursor c = adapter.dataCursor;
            if (c != null) {
                adapter.savePosition();
                c.moveToPosition(-1);
                int adpCount = adapter.getCount();
                // Linear scan over the adapter's id column; for example, poiId 17 in the fourth
                // row gives pos 3.
                for (int i = 0; i < adpCount; i++) {
                    c.moveToPosition(i);
                    if (c.getInt(adapter.idColumn) == poiId) {
                        pos = c.getPosition();
                        break;
                    }
                }
                // The cursor position is restored only when no row matches
                if (pos < 0) {
                    adapter.restorePosition();
                }
            }
        }
        if (pos >= 0) {
            // view changes must be done on UI thread
            final int newPos = pos;
            // suppressMapUpdate is set and the gallery selection changed in the same UI-thread
            // task.
            runOnUiThread(() -> {
                suppressMapUpdate = true;
                gallery.setSelection(newPos);
            });
        }
        // Returns true even when no row matched; it returns false only while finishing.
        return true;
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.trip_map_activity;
    }
    
    @Override
    public final void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        if (isFinishing()) {
            return;
        }
        // Loader 0 shows the rows and loader 3 refreshes them, and both then restart loader 4, so
        // the map gets its cursor after the list is updated.
        if (loader.getId() == 0) {
            showRows(cursor);
            getSupportLoaderManager().restartLoader(4, null, this);
        }
        if (loader.getId() == 3) {
            refreshRows(cursor);
            getSupportLoaderManager().restartLoader(4, null, this);
        }
        if (loader.getId() == 4) {
            if (isFinishing()) {
                return;
            }
            mapFragment.onCursorReady(cursor);
        }
    }
    
    @Override
    public final void onLocationResult(final int placeType, final int placeId, final Location location) {
    }
}
