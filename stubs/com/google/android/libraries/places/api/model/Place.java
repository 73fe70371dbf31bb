/*
 * Stand-in for Place of the Google Places SDK (com.google.android.libraries.places:places), which no registry serves.
 * Only the Places service makes instances; the stand-in has no service.
 */
package com.google.android.libraries.places.api.model;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

public abstract class Place {
    public abstract String getName();

    public abstract String getAddress();

    public abstract LatLng getLatLng();

    public abstract Integer getUtcOffsetMinutes();

    public abstract String getPhoneNumber();

    public abstract Uri getWebsiteUri();
}
