/*
 * Runs when the GoogleMap is ready: it installs the tap listener, lets the fragment finish map
 * setup through addMapView, and only then starts the day load through reloadContent.
 */
package com.velbevik.view.fragment.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

final class MapReadyListener implements OnMapReadyCallback
{
    private final JournalMapFragment fragment;

    public MapReadyListener(JournalMapFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onMapReady(GoogleMap map)
    {
        map.setOnMapClickListener(new MapClickListener(this.fragment));
        this.fragment.addMapView();
        this.fragment.reloadContent();
    }
}
