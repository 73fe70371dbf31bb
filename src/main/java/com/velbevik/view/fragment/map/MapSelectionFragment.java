package com.velbevik.view.fragment.map;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.location.LocationProvider;
import com.velbevik.mode.CoordinateMode;
import com.velbevik.mode.MapMode;

/**
 * Screenless fragment that sends the user to a map. Without a point of interest it lets the user
 * pick a point on the map and tells it to the host (parent fragment, else activity) as a
 * {@link MapSelectionListener}; with one it opens the map on that point.
 */
public class MapSelectionFragment extends Fragment {

    private static final String KEY_POI = "map_selection_poi";
    private static final String KEY_DIRECTION = "map_selection_direction";
    private static final String KEY_MODE = "map_selection_mode";

    /** Sentinels LocateOnMapActivity reads as "no center" and "no zoom". */
    private static final double NO_LOCATION = -500;
    private static final int NO_ZOOM = -100;

    public interface MapSelectionListener {
        void onCustomLocationChosen(double latitude, double longitude);
    }

    /** Lets the user pick a point on the map. */
    public static void show(FragmentManager fragmentManager) {
        add(fragmentManager, new Bundle());
    }

    /**
     * Opens the map in the mode on the point of interest, with direction as the end of the route
     * (-1 for none).
     */
    public static void show(FragmentManager fragmentManager, int poiId, int direction, MapMode mode, boolean useKm, int selection) {
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_POI, poiId);
        arguments.putInt(KEY_DIRECTION, direction);
        arguments.putString(KEY_MODE, mode.name());
        add(fragmentManager, arguments);
    }

    private static void add(FragmentManager fragmentManager, Bundle arguments) {
        MapSelectionFragment fragment = new MapSelectionFragment();
        fragment.setArguments(arguments);
        fragmentManager.beginTransaction().add(fragment, MapSelectionFragment.class.getName()).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Bundle arguments = getArguments();
        if (arguments.containsKey(KEY_MODE)) {
            AppNavigator.saveMapSettings(arguments.getInt(KEY_DIRECTION), arguments.getInt(KEY_POI),
                    MapMode.valueOf(arguments.getString(KEY_MODE)), requireActivity());
            remove();
            return;
        }
        Location location = LocationProvider.getInstance().getLastLocation();
        AppNavigator.openLocateOnMapForFragment(CoordinateMode.FOR_ROUTAGE_TRIP,
                location != null ? location.getLatitude() : NO_LOCATION,
                location != null ? location.getLongitude() : NO_LOCATION, NO_ZOOM, this, -1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 923 is the request code of openLocateOnMapForFragment.
        if (requestCode != 923) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("start_lat")) {
            double latitude = data.getDoubleExtra("start_lat", 0);
            double longitude = data.getDoubleExtra("start_lon", 0);
            if (getParentFragment() instanceof MapSelectionListener) {
                ((MapSelectionListener) getParentFragment()).onCustomLocationChosen(latitude, longitude);
            } else if (getActivity() instanceof MapSelectionListener) {
                ((MapSelectionListener) getActivity()).onCustomLocationChosen(latitude, longitude);
            }
        }
        remove();
    }

    private void remove() {
        if (isAdded()) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
