package com.velbevik.poi;

import android.location.Location;

import org.mapsforge.a.a.a_2;

public class PoiLocation
  extends a_2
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
  
  public PoiLocation(Poi poi)
  {
    super(poi);
    this.poiId = poi.id;
    this.name = poi.name;
    this.rating = poi.rating;
    this.category = poi.category;
    this.priority = poi.priority;
    this.imageUrl = poi.imageUrl;
    this.reviewable = poi.reviewable;
    this.notes = poi.notes;
  }
  
  public final void a(Location location)
  {
    if (location == null) {
      return;
    }
    setLatitude(location.getLatitude());
    setLongitude(location.getLongitude());
  }
}
