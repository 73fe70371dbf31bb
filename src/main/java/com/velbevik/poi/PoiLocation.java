/*
 * Map point for a point of interest that keeps display and ranking data beside its coordinates. It
 * can be built empty, from raw latitude and longitude, or copied from a Poi, and moved later to a
 * device Location.
 */
package com.velbevik.poi;

import android.location.Location;

import org.mapsforge.core.GeoPoint;

public class PoiLocation
  extends GeoPoint
{
  public String address;
  public int category;
  public String imageUrl;
  public String name;
  public String notes;
  public int poiId;
  public String phone;
  public int priority;
  public int rank;
  public float rating;
  public boolean reviewable;
  
  public PoiLocation() {}
  
  public PoiLocation(double latitude, double longitude)
  {
    super(latitude, longitude);
  }
  
  /**
   * Coordinates come from super(poi); the Poi's favorite flag is stored in reviewable, and
   * address, phone and rank are left unset.
   */
  public PoiLocation(Poi poi)
  {
    super(poi);
    this.poiId = poi.id;
    this.name = poi.name;
    this.rating = poi.rating;
    this.category = poi.categoryId;
    this.priority = poi.priority;
    this.imageUrl = poi.picture;
    this.reviewable = poi.isFavorite;
    this.notes = poi.note;
  }
  
  public final void setLocation(Location location)
  {
    // A null location leaves the current coordinates unchanged.
    if (location == null) {
      return;
    }
    setLatitude(location.getLatitude());
    setLongitude(location.getLongitude());
  }
}
