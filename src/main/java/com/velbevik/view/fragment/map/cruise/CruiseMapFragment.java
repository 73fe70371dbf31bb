/*
 * Shows one cruise's itinerary on a map: destination rows for the cruise id from the fragment
 * arguments are drawn as route polylines and as day-numbered annotations, and a balloon shows the
 * selected stop's times, name and picture. When the surface is ready, onSurfaceCreated applies
 * settings and calls loadItinerary, which hands work to the inherited loader. The task from
 * createPoiLoadTask fills the map in loadItems, fills its own item cache through createItem, then
 * swaps that cache into itemsById and opens the balloon for the first destination. showBalloon
 * reads itemsById and mainColor, so both must be filled before an annotation is selected;
 * onDestroy sets the cache to null, which makes later loads and selections do nothing.
 */
package com.velbevik.view.fragment.map.cruise;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.geo.GeoUtils;
import com.velbevik.guides.R;
import com.velbevik.image.ImageUrls;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.poi.MapAnnotation;
import com.velbevik.poi.StyledPoint;
import com.velbevik.poi.TripQueries;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.MapSettings;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.map.AbstractMapFragment;
import com.velbevik.view.web.HtmlUtils;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map fragment bound to the SK map wrapper; the route, annotations and balloon all come from one
 * cruise id read in onCreate.
 */
public class CruiseMapFragment extends AbstractMapFragment<SKMapSurfaceViewIMap> {
    /**
     * Stays 0 when the fragment has no arguments, and loadItems draws nothing unless it is greater
     * than 0.
     */
    private int cruiseId;

    @Override
    public final boolean isMyLocationEnabled() {
        return true;
    }

    @Override
    public final BoundingBox loadMapDefinition() {
        // No predefined area is given here; the view is framed later by fitBounds once loadItems
        // has drawn the route.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            // Key matches the cruise id column that loadItems compares each destination row
            // against.
            cruiseId = args.getInt("ZDS_CRUISEID");
        }
    }

    @Override
    public void onSurfaceCreated(SKMapViewHolder mapHolder) {
        final String methodName = this.getClass().getName();
        final Diagnostics diag = new Diagnostics();
        final View root = getView();
        // Work runs only when the fragment is usable and both the root view and map view exist;
        // otherwise notifyMapReady is not called for this surface.
        if (!isUnavailable() && root != null && mapView != null) {
            // Settings go on before the itinerary loads, so polylines and annotations are added to
            // an already configured map.
            applyMapSettings();
            KeyboardUtils.hideView(root.findViewById(R.id.hack_fake_bkg));
            loadItinerary();

            ((SKMapSurfaceViewIMap) mapView).setEnableMyLocation(true);
            // Called last, after loading has started and my-location is switched on.
            notifyMapReady();
        }
    }
    @Override
    public final void applyMapSettings() {
        // MapSettings also builds the route polylines in loadItems, so map styling and route
        // styling both come from that helper.
        MapSettings.apply((SKMapSurfaceViewIMap) mapView);
    }

    @Override
    public final void restoreMapPosition() {
    }

    @Override
    public void onMapRegionChangeStarted(SKCoordinateRegion coordinateRegion) {}

    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion coordinateRegion) {}

    @Override
    public void onMapRegionChanged(SKCoordinateRegion coordinateRegion) {}

    @Override
    public final void bindBalloon(View balloon) {
        super.bindBalloon(balloon);
        // The shared listener's onClick is empty, so taps on the balloon are used up without
        // opening anything.
        balloon.setOnClickListener(CruiseMapClickListener.INSTANCE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the activity, so it runs here rather than in onCreate; the cast assumes the host
        // is a BaseMtripActivity.
        LocationService.ensureLocationEnabled((BaseMtripActivity) getActivity(), true, 39924, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting the cache to null blocks later writes: onPostExecute only swaps in a new cache
        // while itemsById is non-null, and showBalloon returns at once on null.
        if (itemsById != null) {
            itemsById.clear();
            itemsById = null;
        }
    }

    @Override
    public void onAnnotationSelected(SKAnnotation skAnnotation) {
        // Selecting any annotation opens the balloon for the cached item with that annotation's
        // unique ID.
        showBalloon(skAnnotation);
    }

    @Override
    public MapViewFragment.MapLoadTask createPoiLoadTask(BoundingBox boundingBox, boolean poiShown, boolean forceDetailVoyage, boolean voyageShown) {
        // Each task gets its own loadedItems map, filled in the background and published to
        // itemsById only in onPostExecute; loadItems does not read the bounding box.
        return new MapViewFragment.MapLoadTask(boundingBox, false, poiShown) {
            private final HashMap<Integer, StyledPoint> loadedItems = new HashMap<Integer, StyledPoint>();

            @Override
            protected final Object doInBackground(Object[] params) {
                return loadItems();
            }

            @Override
            protected final void onPostExecute(Object result) {
                ArrayList<MapAnnotation> annotations = (ArrayList<MapAnnotation>) result;
                // With a live cache the field now points to this task's map; after onDestroy it
                // stays null.
                if (itemsById != null) {
                    itemsById = loadedItems;
                }
                super.onPostExecute(annotations);
                // loadItems returns at most one annotation, the first matching destination, so
                // after a load the balloon opens on the first stop of the itinerary.
                if (annotations != null && annotations.size() > 0) {
                    SKAnnotation skAnnableToGetedAnnotation = annotations.get(0);
                    if (skAnnableToGetedAnnotation != null) {
                        showBalloon(skAnnableToGetedAnnotation);
                    }
                }
            }

            // Walks the destination rows in cursor order, adds one annotation per valid
            // destination, builds the route as polylines split where it crosses longitude 0 or
            // 180, and fits the view to the route; returns the list with the first annotation, or
            // an empty list.
            private ArrayList<MapAnnotation> loadItems() {
                final ArrayList<MapAnnotation> annotations = new ArrayList<MapAnnotation>();
                Cursor pois = null;
                try {
                    if (cruiseId > 0) {
                        final Context ctx = getContext();
                        ((SKMapSurfaceViewIMap) mapView).clearAnnotations();
                        loadedItems.clear();
                        // Incremented before each addPolyline, so the first route segment gets id
                        // 11 and each later one the next number.
                        int polylineId = 10;

                        SKCoordinate lastPoint = null;
                        // the route is split into separate polylines where it crosses a wrapping longitude
                        ArrayList<SKCoordinate> points = new ArrayList<SKCoordinate>();
                        // Holds the box of the first segment closed at a crossing; later crossings
                        // leave it unchanged, and the final fitBounds prefers it.
                        SKBoundingBox originalBBox = null;
                        pois = TripQueries.loadDestinations(SharePostDao.getInstance(getContext()));
                        if (pois != null) {
                            // Rewinds before the loop so that moveToNext starts at the first row
                            // wherever the cursor was left.
                            pois.moveToPosition(-1);
                        }
                        Typeface typeface = FontUtils.getTypeface();
                        SKMapSurfaceView skMapSurface = ((SKMapSurfaceViewIMap)mapView).getMapSurfaceView();
                        MapAnnotation firstAnnotation = null;
                        while (pois != null && pois.moveToNext()) {
                            // Rows of other cruises are skipped, so only this cruise's
                            // destinations become points and annotations.
                            if (cruiseId != pois.getInt(pois.getColumnIndex("ZDS_CRUISEID"))) {
                                continue;
                            }

                            final String itinerary = pois.getString(pois.getColumnIndex("ZDESTINATION_GEOPOINT"));
                            if (StringUtils.isBlank(itinerary)) {
                                continue;
                            }

                            // The geopoint must read "latitude;longitude", for example
                            // "59.9;10.7"; empty values or any other number of parts are skipped.
                            final String[] coords = itinerary.split(";");
                            if (coords.length != 2) {
                                continue;
                            }

                            // A part that is not a number throws here, and the catch below ends
                            // the whole load with the annotations added so far; the open polyline
                            // is not drawn.
                            final double latitude = Double.valueOf(coords[0]);
                            final double longitude = Double.valueOf(coords[1]);
                            if (!GeoUtils.isValidCoordinate(latitude, longitude)) {
                                continue;
                            }

                            final SKCoordinate coord = org.mapsforge.core.GeoPoint.toCoordinate(latitude, longitude);
                            if (lastPoint != null) {
                                // Both longitudes are moved into 0..360, so -170 becomes 190 and
                                // 170 stays 170; a value above 180 means the raw longitude was
                                // negative.
                                final double startLng = (lastPoint.getLongitude() + 360.0) % 360.0;
                                final double endLng = (longitude + 360.0) % 360.0;
                                // Case: previous point west (negative longitude), current point
                                // east (0 or more).
                                if (startLng > 180.0 && endLng < 180.0) {
                                    // The denominator equals longitude - 360 - last longitude,
                                    // which shifts the current point one full turn west so the
                                    // segment is continuous. Example: last (lat 10, lng -170),
                                    // current (lat 20, lng 170) gives m = 10 / -20 = -0.5, b = 10
                                    // - 85 = -75, and y = 90 - 75 = 15 at longitude -180.
                                    double m = (latitude - lastPoint.getLatitude()) / ((-180.0) - (180.0 - longitude) - lastPoint.getLongitude());
                                    double b = lastPoint.getLatitude() - m * lastPoint.getLongitude();
                                    double lg = -180.0;
                                    double y = m * lg + b;
                                    double dist = Math.abs(startLng - endLng);
                                    int lngOvercome = 0;
                                    // The short way round decides the crossing: from -170 to 170
                                    // the normalized distance is 20, so 360 - 20 = 340 is not
                                    // below 180 and the line crosses at -180. From -10 to 10 the
                                    // distance is 340, 360 - 340 = 20, so it crosses at longitude
                                    // 0 instead.
                                    if (360.0 - dist < 180.0) {
                                        // going accross continent continuously
                                        lngOvercome = 0;
                                        // Latitude where the straight segment meets longitude 0.
                                        // Example: last (lat 40, lng -10), current (lat 50, lng
                                        // 10) gives 40 + 10 * 10 / 20 = 45. The two longitudes
                                        // have opposite signs, so the divisor is never 0.
                                        y = lastPoint.getLatitude() - lastPoint.getLongitude() * (latitude - lastPoint.getLatitude()) / (longitude - lastPoint.getLongitude());
                                    }  else {
                                        // going accross pacific
                                        lngOvercome = -180;
                                    }
                                    // The crossing point closes the current polyline at the map
                                    // edge (or at 0) before it is drawn.
                                    SKCoordinate clipped = org.mapsforge.core.GeoPoint.toCoordinate(y, lngOvercome);
                                    points.add(clipped);
                                    ++polylineId;
                                    skMapSurface.addPolyline(MapSettings.buildPolyline(polylineId, points, getResources()));
                                    // Only the first closed segment sets the box; later crossings
                                    // keep it.
                                    originalBBox = originalBBox != null ? originalBBox : BoundingBox.fromCoordinates(points);
                                    // add first one for continuation on next screen
                                    points.clear();
                                    // The next polyline starts at the mirrored longitude, -180
                                    // becoming 180, or 0 for a crossing at the prime meridian, so
                                    // the line goes on from the opposite edge. A longitude of
                                    // exactly -180 or 180 normalizes to 180 and matches neither
                                    // case, so no split happens there.
                                    points.add(org.mapsforge.core.GeoPoint.toCoordinate(y, -lngOvercome));
                                } else if (startLng < 180.0 && endLng > 180.0) {
                                    // The denominator equals longitude + 360 - last longitude,
                                    // which shifts the current point one turn east. Example: last
                                    // (lat 20, lng 170), current (lat 10, lng -170) gives m = -10
                                    // / 20 = -0.5, b = 20 + 85 = 105, and y = -90 + 105 = 15 at
                                    // longitude 180.
                                    double m = (latitude - lastPoint.getLatitude()) / ((180.0) + (180.0 + longitude) - lastPoint.getLongitude());
                                    double b = lastPoint.getLatitude() - m * lastPoint.getLongitude();
                                    double lg = 180.0;
                                    double y = m * lg + b;
                                    double dist = Math.abs(startLng - endLng);
                                    int lngOvercome = 0;
                                    if (360.0 - dist < 180.0) {
                                        // going accross continent continuously
                                        lngOvercome = 0;
                                        y = lastPoint.getLatitude() - lastPoint.getLongitude() * (latitude - lastPoint.getLatitude()) / (longitude - lastPoint.getLongitude());
                                    }  else {
                                        // going accross pacific
                                        lngOvercome = 180;
                                    }
                                    SKCoordinate clipped = org.mapsforge.core.GeoPoint.toCoordinate(y, lngOvercome);
                                    points.add(clipped);
                                    ++polylineId;
                                    skMapSurface.addPolyline(MapSettings.buildPolyline(polylineId, points, getResources()));
                                    originalBBox = originalBBox != null ? originalBBox : BoundingBox.fromCoordinates(points);

                                    // add first one for continuation on next screen
                                    points.clear();
                                    points.add(org.mapsforge.core.GeoPoint.toCoordinate(y, -lngOvercome));
                                }
                            }
                            // The real point is added after any split, so it either extends the
                            // current polyline or follows the mirrored start point.
                            points.add(coord);
                            lastPoint = coord;

                            final int idx = pois.getColumnIndex("_id");
                            final int id = pois.getInt(idx);
                            // The start date is rounded to its day start, and computeDayIndex
                            // turns that and the current row into the day number shown on the
                            // marker and in the balloon.
                            final long startTime = StringUtils.startOfDayMillis(pois.getLong(pois.getColumnIndex("zdestinations_zstartdate")), true);
                            final int day = TripQueries.computeDayIndex(pois, startTime);
                            final int mainColor = CruiseMapFragment.this.mainColor;
                            final String dayString = String.format("%d", day);
                            // Each marker shows the day number in mainColor; showBalloon calls the
                            // same factory with true for the selected marker.
                            final MapAnnotation annotation = KeyboardUtils.createAnnotation(id, latitude, longitude, false, mainColor, dayString, ctx, typeface);
                            // Only the first matching destination goes into the returned list;
                            // every destination is still added to the map and to the item cache.
                            if (firstAnnotation == null) {
                                annotations.add(annotation);
                                firstAnnotation = annotation;
                            }
                            ((SKMapSurfaceViewIMap)mapView).addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                            // The cache is keyed by the row's _id, the same id given to the
                            // annotation; a repeated _id overwrites the earlier item.
                            loadedItems.put(id, createItem(pois, ctx, id, day, latitude, longitude));
                        }
                        // add last points
                        if (points.size() > 0) {
                            ++polylineId;
                            // The last open polyline is drawn here; with no crossings it is the
                            // whole route.
                            skMapSurface.addPolyline(MapSettings.buildPolyline(polylineId, points, getResources()));
                            // With no crossing the view fits the whole route; with crossings it
                            // fits only the first segment, the one up to the first crossing.
                            SKBoundingBox originalBBoxLast = originalBBox != null ? originalBBox : BoundingBox.fromCoordinates(points);
                            fitBounds(originalBBoxLast, 150, 150);

                        }

                    }
                } catch (Exception ex) {
                    // Any failure is logged and loading stops, but what was already added to the
                    // map and the list is kept and returned.
                    AppUtils.logError(ex, false);
                } finally {
                    // The cursor is closed on both the normal and the failing path.
                    AppUtils.closeCursor(pois);
                }
                return annotations;
            }
        };
    }

    /**
     * Builds the balloon data for the current cursor row: HTML arrival and departure text, the day
     * label, a display name and an image URL, chosen by guide SKU, main-trip flag and the split
     * first-visit info. Reads the row in place and does not move the cursor.
     */
    public static StyledPoint createItem(Cursor pois, Context ctx, int id, int day, double latitude, double longitude) {
        StyledPoint item = new StyledPoint(latitude, longitude);
        final String startTime = pois.getString(pois.getColumnIndex("ZDS_STARTTIME"));
        final String endTime = pois.getString(pois.getColumnIndex("ZDS_ENDTIME"));
        // With both times the text is "ARRIVING <start>", two non-breaking spaces, then "DEPARTING
        // <end>"; with one time only that part appears, and with neither the text is empty.
        final StringBuilder info = new StringBuilder();
        final boolean hasStart = !StringUtils.isBlank(startTime);
        if (hasStart) {
            info.append(ctx.getString(R.string.Arriving).toUpperCase());
            info.append(" ");
            info.append(HtmlUtils.emphasize(startTime));
        }
        if (!StringUtils.isBlank(endTime)) {
            if (hasStart) {
                info.append("&nbsp;&nbsp;");
            }
            info.append(ctx.getString(R.string.Departing).toUpperCase());
            info.append(" ");
            info.append(HtmlUtils.emphasize(endTime));
        }
        item.styledText = AppUtils.fromHtml(info.toString());
        item.poiId = id;
        String dayString = String.format("%d", day);
        item.label = dayString;
        // Fallback of the form "Day 3"; every branch below replaces it.
        item.name = String.format("%s %d", ctx.getString(R.string.Day), day);
        int dayCol = pois.getInt(pois.getColumnIndex("ZDS_ZDAY"));
        final String guideName = pois.getString(pois.getColumnIndex("ZDS_GUIDENAME"));
        // POI info counts only when fields 1 to 3 of the split value exist and field 1 is not blank.
        final String[] d = StringUtils.normalize(pois.getString(pois.getColumnIndex("ZFIRSTVISITINFO"))).split("---###---");
        // Example: "a---###---b---###---c---###---d" splits into four parts, so info exists when
        // "b" is not blank; part 2 must be an integer for buildImageUrl, part 3 is a direct image
        // URL.
        final boolean hasPoiInfo = d.length > 3 && !StringUtils.isBlank(d[1]);
        final String guideSKU = pois.getString(pois.getColumnIndex("ZGUIDE_SKU"));
        final String ztraveltype = pois.getString(pois.getColumnIndex("ZVOYAGE_ZTRAVELTYPE"));
        final boolean isDefaultTravel = "default_new".equalsIgnoreCase(ztraveltype);
        // A row counts as the main trip only when its flag is positive and its travel type is not
        // "default_new", in any case.
        final boolean mainTrip = pois.getInt(pois.getColumnIndex("ZDS_ZMAINTRIP")) > 0 && !isDefaultTravel;
        final int localIdM = pois.getInt(pois.getColumnIndex("ZDS_ZIDM"));
        // Rows with a guide SKU, other than "ghost_city", take this branch; the else branch
        // handles a blank SKU or "ghost_city".
        if (!StringUtils.isBlank(guideSKU) && !"ghost_city".equalsIgnoreCase(guideSKU)) {
            if (mainTrip && hasPoiInfo) {
                // Part 3 of the visit info is preferred; when blank, a URL is built from parts 2
                // and 1, and a non-integer part 2 throws into the catch in loadItems.
                item.imageUrl = d[3];
                if (StringUtils.isBlank(item.imageUrl)) {
                    item.imageUrl = ImageUrls.buildImageUrl(Integer.valueOf(d[2]), d[1]);
                }
            } else {
                // Other rows use the stored picture URI, and with a blank URI imageUrl keeps
                // whatever StyledPoint started with.
                String imageUrl = pois.getString(pois.getColumnIndex("ZDS_ZPICTUREURI"));
                if (!StringUtils.isBlank(imageUrl)) {
                    item.imageUrl = imageUrl;
                }
            }
            // Name order here: the second name, then the main-trip day title, then the row name,
            // then the guide name.
            String name2 = pois.getString(pois.getColumnIndex("ZDS_ZNAME2"));
            if (!StringUtils.isBlank(name2)) {
                item.name = name2;
            } else if (mainTrip) {
                item.name = TripQueries.formatDayTitle(d, dayCol, ctx);
            } else {
                if (StringUtils.isBlank(pois.getString(pois.getColumnIndex("ZDS_ZNAME")))) {
                    item.name = guideName;
                } else {
                    item.name = pois.getString(pois.getColumnIndex("ZDS_ZNAME"));
                }
            }
        } else {
            // non-editor or ghost destnations
            final String imageUrl = pois.getString(pois.getColumnIndex("ZDS_ZPICTUREURI"));
            // The stored picture wins when it is set and either there is no visit info or the row
            // is not the main trip and has a positive map id.
            if (!StringUtils.isBlank(imageUrl) && (!hasPoiInfo || (!mainTrip && localIdM > 0))) {
                item.imageUrl = imageUrl;
            } else {
                if (hasPoiInfo) {
                    String imageInfo = d[3];
                    if (StringUtils.isBlank(imageInfo)) {
                        imageInfo = ImageUrls.buildImageUrl(Integer.valueOf(d[2]), d[1]);
                    }
                    item.imageUrl = imageInfo;
                } else {
                    final boolean useDefaultMapInfo = StringUtils.isBlank(ztraveltype) || "default".equalsIgnoreCase(ztraveltype);
                    final String mapInfo = useDefaultMapInfo ? guideSKU + "---###----1---###---" + localIdM + "---###----1" : pois.getString(pois.getColumnIndex("ZDS_GUIDE_MAP_LIST"));
                    // Without visit info the image is field 3 of the first guide map entry that
                    // findGuideMapEntry accepts; with no match imageUrl is left as it was.
                    final String[] selectedMap = findGuideMapEntry(mapInfo);
                    if (!StringUtils.isEmptyArray(selectedMap)) {
                        item.imageUrl = selectedMap[3];
                    }
                }
            }
            // For these rows the main-trip day title comes before the second name, the reverse of
            // the guide branch.
            if (mainTrip) {
                item.name = TripQueries.formatDayTitle(d, dayCol, ctx);
            } else {
                String name2 = pois.getString(pois.getColumnIndex("ZDS_ZNAME2"));
                if (!StringUtils.isBlank(name2)) {
                    item.name = name2;
                } else {
                    // The row name is passed through normalize here, unlike in the guide branch.
                    item.name = StringUtils.normalize(pois.getString(pois.getColumnIndex("ZDS_ZNAME")));
                }
            }
        }
        return item;
    }

    /**
     * Opens the balloon for an annotation: finds the cached item by unique ID, clears map objects,
     * centers on the item, adds the selected-style marker, then fills and shows the balloon.
     */
    protected final void showBalloon(final SKAnnotation annotation) {
        // be paranoid and check object nullity
        if (balloonLayout == null || annotation == null || itemsById == null || itemsById.isEmpty()) {
            return;
        }
        final StyledPoint item = itemsById.get(annotation.getUniqueID());
        if (item == null) {
            return;
        }
        // Map objects are cleared before the new marker is added, so a second selection does not
        // leave the first highlight marker behind.
        clearMapObjects();
        ((SKMapSurfaceViewIMap)mapView).centerOnItem(item.poiId);
        final Context ctx = getContext();
        final Typeface typeface = FontUtils.getTypeface();
        // The stored highlightAnnotation uses false while the marker added next uses true; both
        // share the item's id, position, color and label.
        highlightAnnotation = KeyboardUtils.createAnnotation(item.poiId, item.getLatitude(), item.getLongitude(), false,  mainColor, item.label, ctx, typeface);
        ((SKMapSurfaceViewIMap)mapView).addAnnotation(KeyboardUtils.createAnnotation(item.poiId, item.getLatitude(), item.getLongitude(), true,  mainColor, item.label, ctx, typeface));
        updateBalloon(balloonLayout, item, mainColor);
        KeyboardUtils.showCallout(balloonLayout);
    }
    /**
     * Fills the balloon views from an item; the info row and photo are hidden when their text or
     * URL is empty.
     */
    private static void updateBalloon( View balloonLayout, StyledPoint item, int mainColor) {
        if (item == null || balloonLayout == null) {
            return;
        }
        TextView title = (TextView) balloonLayout.findViewById(R.id.balloon_item_title);
        title.setText(item.name);
        TextView dateTV = (TextView) balloonLayout.findViewById(R.id.dateTV);
        dateTV.setBackgroundColor(mainColor);
        dateTV.setText(item.label);
        TextView departureInfo = (TextView) balloonLayout.findViewById(R.id.departureInfoBtn);
        if (!StringUtils.isEmpty(item.styledText)) {
            departureInfo.setText(item.styledText);
            departureInfo.setVisibility(View.VISIBLE);
        } else {
            departureInfo.setVisibility(View.GONE);
        }
        ImageView photoIV = (ImageView) balloonLayout.findViewById(R.id.photoIV);
        if (!StringUtils.isBlank(item.imageUrl)) {
            // The image is cached under a key made from its URL and stored in the app's picture
            // folder.
            PictureLoader.load(StringUtils.cacheKey(item.imageUrl), item.imageUrl, photoIV, StoragePaths.getInstance(balloonLayout.getContext()).getPicturePath());
            photoIV.setVisibility(View.VISIBLE);
        } else {
            photoIV.setVisibility(View.GONE);
        }
    }
    /**
     * Takes entries split by "_#_", each split by "---###---", and returns the fields of the first
     * entry with exactly five fields whose field 3 is neither blank nor "-1". Example:
     * "s---###---x---###---y---###---7---###---z" returns that entry with field 3 = "7"; blank
     * input or no match returns null.
     */
    private static String[] findGuideMapEntry(String guides) {
        if (StringUtils.isBlank(guides)) {
            return null;
        }
        final String[] sGuides = guides.split("_#_");
        for (String sguide : sGuides) {
            final String[] guide = sguide.split("---###---");
            if (guide.length == 5) {
                String idMap = guide[3];
                if (!StringUtils.isBlank(idMap) && !"-1".equalsIgnoreCase(idMap)) {
                    return guide;
                }
            }
        }
        return null;
    }

    @Override
    public final void onVisibilityChanged(boolean visible) {
    }
    @Override
    public final int getLayoutId() {
        // Layout used for this fragment; updateBalloon looks up the balloon title, date, departure
        // info and photo views by id.
        return R.layout.map_view_sk_iti_cruise;
    }

    /**
     * Main color definition for adjusting
     */
    protected int mainColor;

    @Override
    public final void loadMainColor() {
        // Read by loadItems and showBalloon for marker and balloon color, and stays 0 until this
        // runs.
        mainColor = ContextCompat.getColor(getContext(),  R.color.mainColor);
    }

    @Override
    public final void loadItinerary() {
        // Starts the inherited loader with no bounding box; the route is chosen by cruiseId inside
        // the task's loadItems.
        loadPois(null, true, null, false);
    }

    @Override
    public String getScreenName() {
        return "Map-Cruise-Iti";
    }

    /**
     * Item ID to itinerary item assotiation cache
     */
    protected HashMap<Integer, StyledPoint> itemsById = new HashMap<Integer, StyledPoint>();
}
