/*
 * Stand-in for the geographic point of the app's mapsforge fork (obfuscated there as org.mapsforge.a.a.a_2), which no registry serves.
 * The app used a customised fork of mapsforge 0.3; only the members the app calls are here.
 */
package org.mapsforge.core;

import android.location.Location;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.maps.model.LatLng;
import com.skobbler.ngx.SKCoordinate;

/** A mutable latitude/longitude pair in degrees. */
public class GeoPoint {
    private double latitude;
    private double longitude;

    public GeoPoint() {
    }

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoPoint(GeoPoint other) {
        this(other.latitude, other.longitude);
    }

    public GeoPoint(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    /** The GPS position stored in a photo; without one both values are NaN, so isValid() is false. */
    public GeoPoint(ExifInterface exif) {
        double[] latLong = exif.getLatLong();
        latitude = latLong != null ? latLong[0] : Double.NaN;
        longitude = latLong != null ? latLong[1] : Double.NaN;
    }

    /** Reads the form written by serialize(), "latitude,longitude". */
    public GeoPoint(String serialized) {
        String[] parts = serialized.split(",");
        latitude = Double.parseDouble(parts[0]);
        longitude = Double.parseDouble(parts[1]);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** True when both values are numbers inside the ranges of latitude and longitude. */
    public boolean isValid() {
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }

    public String serialize() {
        return latitude + "," + longitude;
    }

    public Location toLocation() {
        return toLocation(latitude, longitude);
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    public static Location toLocation(double latitude, double longitude) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public static Location toLocation(SKCoordinate coordinate) {
        return toLocation(coordinate.getLatitude(), coordinate.getLongitude());
    }

    public static SKCoordinate toCoordinate(double latitude, double longitude) {
        return new SKCoordinate(latitude, longitude);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GeoPoint)) {
            return false;
        }
        GeoPoint other = (GeoPoint) o;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return serialize();
    }
}
