/*
 * Forwards each tap on the map background to the journal fragment's onMapTapped and discards the
 * tapped coordinates.
 */
package com.velbevik.view.fragment.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

final class MapClickListener implements GoogleMap.OnMapClickListener
{
    private final JournalMapFragment fragment;

    public MapClickListener(JournalMapFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onMapClick(LatLng latLng)
    {
        fragment.onMapTapped();
    }
}
