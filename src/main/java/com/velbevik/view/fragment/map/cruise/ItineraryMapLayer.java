/*
 * Draws a trip's destinations on the map as day-numbered markers joined by route polylines, and
 * builds a detail item for each destination. A background load task reads destination rows from
 * the local database and clears the inherited map view. It then adds one marker per usable row and
 * cuts the connecting line wherever a leg changes hemisphere across the 180° or 0° meridian,
 * before fitting the camera. Back on the UI thread it hands the collected items to the inherited
 * item map and opens the balloon of the first marker.
 */
package com.velbevik.view.fragment.map.cruise;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;

import com.velbevik.database.SharePostDao;
import com.velbevik.geo.GeoUtils;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.poi.MapAnnotation;
import com.velbevik.poi.StyledPoint;
import com.velbevik.poi.TripQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.MapSettings;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.travel.adapter.GuideVoyageAdapter;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKMapSurfaceView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Overrides only the screen name and the load-task factory of CruiseMapFragment.
 */
public final class ItineraryMapLayer extends CruiseMapFragment {

    @Override
    public final String getScreenName() {
        return "Map-Travel-Iti";
    }

    @Override
    public final MapViewFragment.MapLoadTask createPoiLoadTask(BoundingBox boundingBox, boolean taskFlag, boolean secondFlag, boolean thirdFlag) {
        return new MapViewFragment.MapLoadTask(boundingBox, false, taskFlag) {
            // Filled in doInBackground and read only in onPostExecute, which AsyncTask runs after
            // the background work has finished, so no locking is involved.
            private final HashMap<Integer, StyledPoint> loadedItems = new HashMap<Integer, StyledPoint>();

            @Override
            protected final Object doInBackground(Object[] objects) {
                return this.loadItinerary();
            }

            @Override
            protected final void onPostExecute(Object o) {
                ArrayList arrayList = (ArrayList)o;
                // The fragment's item map is replaced only when it already holds one; if it is
                // null it stays null.
                if (ItineraryMapLayer.this.itemsById != null) {
                    ItineraryMapLayer.this.itemsById = loadedItems;
                }
                // The parent receives the list, which holds at most one annotation, before the
                // balloon for that first marker is opened.
                super.onPostExecute(arrayList);
                if (arrayList != null && arrayList.size() > 0) {
                    SKAnnotation skAnnotation = (SKAnnotation)arrayList.get(0);
                    if (skAnnotation != null) {
                        ItineraryMapLayer.this.showBalloon(skAnnotation);
                    }
                }
            }

            // Clears overlays and the item cache first so that a reload does not leave duplicates.
            // The list returned holds only the first annotation; all of them go on the map.
            private ArrayList<MapAnnotation> loadItinerary() {
                ArrayList<MapAnnotation> annotations = new ArrayList<>();
                Cursor cursor = null;
                // Set to the box of the first closed segment once a meridian cut happens; it stays
                // null for a route that never wraps, and then the last segment alone is used for
                // fitting.
                SKBoundingBox boundingBox = null;
                try {
                    Context context = ItineraryMapLayer.this.getContext();
                    ((SKMapSurfaceViewIMap)ItineraryMapLayer.this.mapView).clearOverlays();
                    loadedItems.clear();
                    ArrayList<SKCoordinate> coordinates = new ArrayList<>();
                    cursor = TripQueries.loadDestinations(SharePostDao.getInstance(ItineraryMapLayer.this.getContext()));
                    DateFormat dateFormat = AppUtils.getDayMonthFormat(context);
                    if (cursor != null) {
                        // Rewinds the cursor so the moveToNext loop starts at the first row.
                        cursor.moveToPosition(-1);
                    }
                    Typeface typeface = FontUtils.getTypeface();
                    SKMapSurfaceView mapSurfaceView = ((SKMapSurfaceViewIMap)ItineraryMapLayer.this.mapView).getMapSurfaceView();
                    // Each closed segment takes the next id and the final one takes polylineIndex
                    // + 1, so an unsplit route draws one polyline with id 11, and a route cut once
                    // draws ids 11 and 12.
                    int polylineIndex = 10;
                    SKCoordinate previousCoordinate = null;
                    MapAnnotation firstAnnotation = null;
                    while (cursor != null && cursor.moveToNext()) {
                        String geoPoint = cursor.getString(cursor.getColumnIndex("ZDESTINATION_GEOPOINT"));
                        // Rows with a blank value, a value that is not exactly two parts split by
                        // ";", or an invalid coordinate get no marker and no item.
                        if (StringUtils.isBlank(geoPoint)) continue;
                        String[] parts = geoPoint.split(";");
                        if (parts.length != 2) continue;
                        // Bad number text throws NumberFormatException, which ends the whole load
                        // in the catch below. Markers and closed segments already drawn stay, but
                        // the open segment is not drawn.
                        double latitude = Double.valueOf(parts[0]);
                        double longitude = Double.valueOf(parts[1]);
                        if (!GeoUtils.isValidCoordinate(latitude, longitude)) continue;
                        SKCoordinate coordinate = org.mapsforge.core.GeoPoint.toCoordinate(latitude, longitude);
                        if (previousCoordinate != null) {
                            // When the leg wraps around the map, the current polyline is closed at the
                            // computed crossing point and a new one is started on the opposite side.
                            double previousLongitude360 = (previousCoordinate.getLongitude() + 360.0) % 360.0;
                            // The mod-360 form puts western longitudes above 180 and eastern below
                            // it, e.g. -170 becomes 190 while 170 stays 170. The two tests below
                            // therefore catch west-to-east and east-to-west hemisphere changes.
                            double longitude360 = (longitude + 360.0) % 360.0;
                            if (previousLongitude360 > 180.0 && longitude360 < 180.0) {
                                double previousLatitude = previousCoordinate.getLatitude();
                                double previousLongitude = previousCoordinate.getLongitude();
                                // The denominator is the longitude step taken westward. For a leg
                                // from -170 to 170 it is -180 - 10 + 170 = -20. With latitudes 0
                                // then 20 the slope is -1, and the next line gives 0 + (-1)(-10) =
                                // 10, the midpoint at -180.
                                double slope = (latitude - previousLatitude)
                                        / (-180.0 - (180.0 - longitude) - previousLongitude);
                                double crossingLatitude = slope * -180.0 + (previousLatitude - previousLongitude * slope);
                                int crossingLongitude;
                                // A gap above 180 in the mod-360 form means the short way crosses
                                // longitude 0. For example, -10 to 10 gives 360 - 340 = 20, so the
                                // cut is at 0, while -170 to 170 gives 340 and is cut at -180.
                                if (360.0 - Math.abs(previousLongitude360 - longitude360) < 180.0) {
                                    crossingLongitude = 0;
                                    // Plain linear interpolation at longitude 0. From (0, -10) to
                                    // (20, 10) this gives 0 + 10 * 20 / 20 = 10.
                                    crossingLatitude = previousLatitude - previousLongitude * (latitude - previousLatitude) / (longitude - previousLongitude);
                                } else {
                                    crossingLongitude = -180;
                                }
                                coordinates.add(org.mapsforge.core.GeoPoint.toCoordinate(crossingLatitude, crossingLongitude));
                                polylineIndex++;
                                mapSurfaceView.addPolyline(MapSettings.buildPolyline(polylineIndex, coordinates, ItineraryMapLayer.this.getResources()));
                                // Only the first closed segment's box is kept; later cuts do not
                                // widen it.
                                if (boundingBox == null) {
                                    boundingBox = BoundingBox.fromCoordinates(coordinates);
                                }
                                coordinates.clear();
                                // The new segment opens at the mirrored longitude: 180 after a
                                // -180 cut, and the same point again after a 0 cut.
                                coordinates.add(org.mapsforge.core.GeoPoint.toCoordinate(crossingLatitude, -crossingLongitude));
                            } else if (previousLongitude360 < 180.0 && longitude360 > 180.0) {
                                double previousLatitude = previousCoordinate.getLatitude();
                                double previousLongitude = previousCoordinate.getLongitude();
                                // Going east to west, the target longitude is shifted by 360, so
                                // 170 to -170 gives 190 - 170 = 20. The next line gives prevLat +
                                // slope * 10, the latitude at 180.
                                double slope = (latitude - previousLatitude)
                                        / ((longitude + 360.0) - previousLongitude);
                                double crossingLatitude = slope * 180.0 + (previousLatitude - previousLongitude * slope);
                                int crossingLongitude;
                                if (360.0 - Math.abs(previousLongitude360 - longitude360) < 180.0) {
                                    crossingLongitude = 0;
                                    crossingLatitude = previousLatitude - previousLongitude * (latitude - previousLatitude) / (longitude - previousLongitude);
                                } else {
                                    crossingLongitude = 180;
                                }
                                coordinates.add(org.mapsforge.core.GeoPoint.toCoordinate(crossingLatitude, crossingLongitude));
                                polylineIndex++;
                                mapSurfaceView.addPolyline(MapSettings.buildPolyline(polylineIndex, coordinates, ItineraryMapLayer.this.getResources()));
                                if (boundingBox == null) {
                                    boundingBox = BoundingBox.fromCoordinates(coordinates);
                                }
                                coordinates.clear();
                                coordinates.add(org.mapsforge.core.GeoPoint.toCoordinate(crossingLatitude, -crossingLongitude));
                            }
                        }
                        // The destination is appended after any cut point, so each segment ends
                        // exactly at the cut and the next one continues from it.
                        coordinates.add(coordinate);
                        int destinationId = cursor.getInt(cursor.getColumnIndex("_id"));
                        int day = cursor.getInt(cursor.getColumnIndex("ZDS_ZDAY"));
                        // The marker's label is the row's day number, written with String.format.
                        MapAnnotation mapAnnotation = KeyboardUtils.createAnnotation(destinationId, latitude, longitude, false, ItineraryMapLayer.this.mainColor, String.format("%d", day), context, typeface);
                        // Only the first valid destination goes into the returned list; that one
                        // gets the balloon after loading.
                        if (firstAnnotation == null) {
                            annotations.add(mapAnnotation);
                            firstAnnotation = mapAnnotation;
                        }
                        ((SKMapSurfaceViewIMap)ItineraryMapLayer.this.mapView).addAnnotation(mapAnnotation, SKAnimationSettings.ANIMATION_NONE);
                        long startDate = StringUtils.startOfDayMillis(cursor.getLong(cursor.getColumnIndex("zdestinations_zstartdate")), true);
                        long endDate = cursor.getLong(cursor.getColumnIndex("ZDESTINATIONS_zenddate"));
                        StyledPoint styledPoint = ItineraryMapLayer.createItem(cursor, context, destinationId, day, latitude, longitude);
                        styledPoint.styledText = AppUtils.fromHtml(GuideVoyageAdapter.formatDateRange(startDate, endDate, dateFormat, false, null));
                        // A repeated _id replaces the earlier item in the map, although both rows
                        // still get a marker.
                        loadedItems.put(destinationId, styledPoint);
                        // Updated only for usable rows, so skipped rows do not break the line; the
                        // leg joins the neighbouring valid destinations.
                        previousCoordinate = coordinate;
                    }
                    // With no usable rows nothing is drawn and the camera is not moved.
                    if (coordinates.size() > 0) {
                        mapSurfaceView.addPolyline(MapSettings.buildPolyline(polylineIndex + 1, coordinates, ItineraryMapLayer.this.getResources()));
                        SKBoundingBox fitBox = boundingBox == null ? BoundingBox.fromCoordinates(coordinates) : boundingBox;
                        ItineraryMapLayer.this.fitBounds(fitBox, 150, 150);
                    }
                } catch (Exception exception) {
                    // Errors are logged and not rethrown, so whatever was collected before the
                    // failure is still returned.
                    AppUtils.logError(exception, false);
                } finally {
                    AppUtils.closeCursor(cursor);
                }
                return annotations;
            }
        };
    }

}
