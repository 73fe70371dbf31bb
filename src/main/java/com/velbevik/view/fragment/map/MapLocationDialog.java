/*
 * Shows a single point on a Google map inside a dialog. The show methods close any dialog already
 * under the same tag and put point, title and time into the arguments bundle, so they survive
 * recreation. onCreateView makes a bare container, onViewCreated puts a map fragment into it, and
 * onMapReady reads the bundle back to place the marker and the camera.
 */
package com.velbevik.view.fragment.map;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.guides.R;

/**
 * Dialog showing one point on a Google map, under a marker titled with the place name, or with
 * the time the point was saved (a ship location).
 */
public class MapLocationDialog extends DialogFragment implements OnMapReadyCallback {

    /** Shows the point with the title; the activity type is not shown. */
    public static void show(FragmentManager fragmentManager, double latitude, double longitude, String title, String type) {
        // The type is dropped, and time 0 means the marker gets no snippet.
        show(fragmentManager, latitude, longitude, title, 0L);
    }

    /** time (ms) > 0 is shown as the marker's snippet. */
    static void show(FragmentManager fragmentManager, double latitude, double longitude, String title, long time) {
        // Only one such dialog is kept: an earlier one under the class-name tag is closed first,
        // allowing state loss so this also works after state is saved.
        Fragment previous = fragmentManager.findFragmentByTag(MapLocationDialog.class.getName());
        if (previous instanceof DialogFragment) {
            ((DialogFragment) previous).dismissAllowingStateLoss();
        }
        MapLocationDialog dialog = new MapLocationDialog();
        Bundle args = new Bundle();
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putString("title", title);
        args.putLong("time", time);
        dialog.setArguments(args);
        dialog.show(fragmentManager, MapLocationDialog.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        // This id is how onViewCreated adds the child map fragment to the container and finds it
        // again.
        view.setId(R.id.mapLocationContainer);
        // Minimum height is half the display, e.g. 960 px on a display 1920 px tall.
        view.setMinimumHeight(getResources().getDisplayMetrics().heightPixels / 2);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SupportMapFragment map = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapLocationContainer);
        // After recreation the child manager may already hold the map fragment, so a new one is
        // added only when none is found; commitNow attaches it before getMapAsync is called.
        if (map == null) {
            map = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().add(R.id.mapLocationContainer, map).commitNow();
        }
        map.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Bundle args = getArguments();
        // The callback may arrive after the dialog has lost its context; then nothing is drawn.
        if (args == null || getContext() == null) {
            return;
        }
        LatLng point = new LatLng(args.getDouble("latitude"), args.getDouble("longitude"));
        MarkerOptions options = new MarkerOptions().position(point).title(args.getString("title"));
        long time = args.getLong("time");
        if (time > 0) {
            options.snippet(DateUtils.formatDateTime(getContext(), time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        }
        Marker marker = googleMap.addMarker(options);
        // The info window opens only with a title or snippet, so a null title with time 0 leaves a
        // bare marker.
        if (marker != null && (options.getTitle() != null || options.getSnippet() != null)) {
            marker.showInfoWindow();
        }
        // Jumps without animation to zoom level 15, centred on the point.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
    }
}
