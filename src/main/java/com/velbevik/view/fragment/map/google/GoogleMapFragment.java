/*
 * Shows the current trip day's bookings on a Google map as numbered markers, with a
 * semi-transparent red route. loadMarkersInBackground queries the day's bookings and returns a
 * two-element array of marker options and polylines. showMarkers reads that array, adds everything
 * to the map and records the marker bounds in boundsBuilder, so zoomToBounds can refit the camera
 * later. When a GPX track exists for the day, its segments are drawn instead of the straight line
 * through the markers. The settings field holds the current Poi, which gets its own styled marker
 * and a bold info-window font.
 */
package com.velbevik.view.fragment.map.google;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.gpx.parser.core.Parser;
import com.gpx.parser.core.Segment;
import com.velbevik.cursor.BookingQuery;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.MapDao;
import com.velbevik.database.SharePostDao;
import com.velbevik.geo.GeoUtils;
import com.velbevik.guides.R;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.osm.views.balloon.BalloonViewFactory;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.fragment.map.google.overlay.MapOverlayState;
import com.velbevik.view.map.BaseTripMapActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public final class GoogleMapFragment extends BaseGoogleMapFragment
{

	/**
	 * Set by loadMarkersInBackground and read by the info window adapter; null when there is no
	 * current Poi or after onDestroy.
	 */
	private Poi settings = null;
	/**
	 * Holds the positions of the markers from the last showMarkers call only; null when that call
	 * had no markers.
	 */
	private LatLngBounds.Builder boundsBuilder;

	@Override
	public void notifyHostReady()
	{
		// The activity is checked before the parent fragment; if neither is a MapFragmentHost, no
		// one is notified.
		if (getActivity() instanceof MapViewFragment.MapFragmentHost) {
			((MapViewFragment.MapFragmentHost)getActivity()).onMapFragmentReady();
		}else if (getParentFragment() instanceof MapViewFragment.MapFragmentHost) {
			((MapViewFragment.MapFragmentHost)getParentFragment()).onMapFragmentReady();
		}
	}
	
	@Override
	protected void clearMap()
	{
		// GoogleMap.clear removes every marker and polyline added by showMarkers and showLocation;
		// with no map view this does nothing.
		if (mapView != null) {
			((GoogleMtripMap)mapView).googleMap.clear();
		}
	}

	@Override
	public void zoomToBounds(int zoom)
	{
		// boundsBuilder stays null until the first onLoadFinished, and is null again after a load
		// with no markers. Otherwise, the camera fits the
		// last loaded markers with 100 px padding, and the zoom argument is not used.
		if (boundsBuilder == null) {
			super.zoomToBounds(zoom);
		}else {
			((GoogleMtripMap)mapView).moveCamera(
					CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100)
			);
		}
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.map_view_google;
	}

	@Override
	protected Bitmap createMarkerIcon(int type, int symbol, String desc)
	{
		return viewToBitmap(BalloonViewFactory.createMarkerView(
				symbol
				,desc
				,getContext()));
	}

	@Override
	public boolean onMarkerClick(Marker marker)
	{
		// The info window opens first, and the base class's return value then decides whether the
		// map's default click handling also runs.
		marker.showInfoWindow();
		return super.onMarkerClick(marker);
	}

	@Override
	protected GoogleMap.InfoWindowAdapter createInfoWindowAdapter()
	{
		return new GoogleMap.InfoWindowAdapter() {

			// Cached balloon view: the first call inflates marker_big_layout, and later calls
			// update the same view in place.
			View v;

			@Override
			public View getInfoContents(Marker marker)
			{
				// Google Maps asks getInfoWindow first, so this is only reached when that method
				// returns null, and a null here leaves the map's default window.
				return null;
			}

			@Override
			public View getInfoWindow(Marker marker)
			{
				try {
					// Puts the window's tip at the bottom centre of the marker image.
					marker.setInfoWindowAnchor(0.5f, 1f);
					// The snippet is read as comma-separated fields: field 0 is compared with the
					// current Poi id, and field 3 is parsed as an integer for the balloon. A null
					// snippet, too few fields or non-numeric text throws, and the exception is
					// caught below.
					final String[] splt = marker.getSnippet().split(",");
					Context ctx = getContext();
					
					Typeface tface = null;
					
					// For example, with settings.poiId 42 and a snippet starting "42,", the
					// balloon uses the bold font; any other marker uses the Title3 style.
					if (settings != null && settings.poiId>0 && settings.poiId == Integer.valueOf(splt[0])) {
						tface = FontUtils.getKelsonBold(ctx);
					}else {
						tface = FontUtils.getTypeface(R.style.Title3, ctx);
					}
					
					if (v == null) {
						v = BalloonViewFactory.createBalloonView(
								Integer.valueOf(splt[3]),
								marker.getTitle(),
								ctx,
								tface,
								R.layout.marker_big_layout,
								0
								);
					}else {
						v = BalloonViewFactory.updateBalloonView(
								Integer.valueOf(splt[3]),
								marker.getTitle()
								,tface
								,v
								,0);
					}

					return v;
				}catch (Exception e) {
					// On any failure the default info window is shown instead.
					return null;
				}
			}
		};
	}

	@Override
	public String getScreenName()
	{
		return "Map-G-Trip";
	}

	@Override
	protected boolean isLayerSupported(MapOverlayState state)
	{
		return true;
	}

	@Override
	protected void showMarkers(Object[] md)
	{
		// A null array, which loadMarkersInBackground returns when the fragment is unavailable or
		// the cursor fails to close, draws nothing.
		if (isUnavailable() || md == null || mapView == null) {
			return;
		}
		
		try {
			// Index 0 holds the markers and index 1 the polylines; a wrong element type throws
			// ClassCastException, which is caught and logged.
			ArrayList<MarkerOptions> mores = (ArrayList<MarkerOptions>)md[0];

			// A new builder is made for each load, so the bounds never include markers from an
			// earlier load.
			boundsBuilder = new LatLngBounds.Builder();

			for (MarkerOptions markerOptions : mores) {
				((GoogleMtripMap)mapView).addMarker(markerOptions);
				boundsBuilder.include(markerOptions.getPosition());
			}

			// LatLngBounds.Builder.build throws when no point was included, so the empty case must
			// not fit bounds.
			if (!mores.isEmpty()) {
				((GoogleMtripMap)mapView).moveCamera(
						CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100)
						);
			} else {
				// Clearing the builder makes zoomToBounds fall back to the base class behaviour.
				boundsBuilder = null;
				// With no markers, the camera animates to the centre of the map's tile box at that
				// box's minimum zoom.
				BoundingBox cb = ((GoogleMtripMap)mapView).tileDef;
				if (cb != null) {
					org.mapsforge.core.GeoPoint gp = cb.getCenter();
					if (gp != null)
						((GoogleMtripMap)mapView).animateCamera(
								CameraUpdateFactory.newLatLngZoom(gp.toLatLng(), cb.zoomMin)
								);
				}
			}

			// Polylines are added only after the markers, so an exception in the marker step also
			// skips every line.
			ArrayList<PolylineOptions> pops = (ArrayList<PolylineOptions>)md[1];
			for (PolylineOptions polylineOptions : pops) {
				((GoogleMtripMap)mapView).addPolyline(polylineOptions);
			}
		}catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	@Override
	public void onCursorReady(Cursor data)
	{
		reloadMarkers();		
	}

	@Override
	public void refresh(boolean offline)
	{
		reloadMarkers();
	}

	@Override
	public void addMapView()
	{
		if (mapView == null) {
			return;
		}
		GoogleMap map = ((GoogleMtripMap)mapView).googleMap;
		if (map == null) {
			return;
		}
		if (getActivity() instanceof BaseTripMapActivity) {
			// Bottom padding equal to the activity's row height keeps camera fits and map controls
			// clear of that strip.
			map.setPadding(0, 0, 0, ((BaseTripMapActivity)getActivity()).getRowHeight());
		}
		map.setInfoWindowAdapter(createInfoWindowAdapter());
		map.setOnMarkerClickListener(this);
	}

	@Override
	protected Object[] loadMarkersInBackground()
	{
		if (isUnavailable())
			return null;
		
		Cursor c = null;

		ArrayList<MarkerOptions> mores = new ArrayList<>();

		ArrayList<PolylineOptions> pls = new ArrayList<PolylineOptions>();

		final BitmapDescriptor poiS;

		// A single line that joins the markers in cursor order: alpha 100 of 255 red, 5 px wide.
		// It is added even when it ends up empty.
		PolylineOptions segments = new PolylineOptions();
		segments.color(Color.argb(100, 255, 0, 0));
		segments.width(5);
		segments.visible(true);

		try {
			final SharePostDao db = SharePostDao.getInstance(getContext());

			// return the result to be utilized by UI thread
			settings = Poi.loadCurrentPoi(db);

			Context me = getContext();
			if (settings != null) {
				// 20 dp converted to pixels sets the label size for the current Poi's marker.
				final int spd = AppUtils.convertDpToPx(20, getResources().getDisplayMetrics());
				poiS = BitmapDescriptorFactory.fromBitmap(
						LocationUtils.drawStyledLabel(
								BalloonViewFactory.getMarkerBackground(me),
								settings.symbol,
								spd,
								FontUtils.getKelsonBold(me)
								));
			}else {
				poiS = null;
			}

			final ArrayList<Integer> columns = null;
			final int type = -1;
			final Trip currtrip = Trip.getMainTripCached(db);
			final int day = currtrip.currentDay;
			// The query is limited to the main trip's current day and its primary key.
			c = new BookingQuery().query(columns, type, null, null, null, db, 0, null, day, null, -1, null, null, currtrip.primaryKey, false);
			
			final StoragePaths ph = StoragePaths.getInstance(me);
			AppConfig.load(me);
			// The track file is looked up by guide, trip share id and current day; whether it
			// exists decides between the GPX track and the straight line through the markers.
			final String gpxPath = ph.getTrackPath(ph.getGuideDir(AppConfig.guideId), currtrip.shareId, String.valueOf(currtrip.currentDay));
			final boolean gpxExists = new File(gpxPath).exists();

			while (c != null && c.moveToNext()) {
				final double i_lat = c.getDouble(c.getColumnIndex("ZA_ZLATITUDE"));
				final double i_lng = c.getDouble(c.getColumnIndex("ZA_ZLONGITUDE"));

				if (GeoUtils.isValidCoordinate(i_lat, i_lng)) {
					// Labels are the 1-based cursor position, so rows with invalid coordinates
					// leave gaps: if row 2 is skipped, the markers read "1" and "3".
					String poiName = c.getPosition()+1+"";

					BitmapDescriptor poiR;
					
					final int id = c.getInt(c.getColumnIndex("_id"));
					
					// The current Poi's row gets the styled bitmap and its own symbol as its title
					// instead of a number.
					if (settings != null && settings.poiId > 0 && settings.poiId == id) {
						poiR = poiS;
						poiName = settings.symbol;
					}else {
						final int spd = AppUtils.convertDpToPx(20, getResources().getDisplayMetrics());
						Bitmap markerBtm = BalloonViewFactory.getMarkerBackground(me);
						Bitmap newMarker = LocationUtils.drawLabel(
								markerBtm,
								poiName,
								spd);
						poiR = BitmapDescriptorFactory.fromBitmap(newMarker);
					}

					MarkerOptions markerOptions = MapDao.toMarkerOptions(c, poiR);

					markerOptions.title(poiName);
					mores.add(markerOptions);

					if (!gpxExists) {
						segments.add(markerOptions.getPosition());
					}
				}
			}

			pls.add(segments);
			
			// plot the track from the trip folder
			if (gpxExists) try (FileInputStream fis = new FileInputStream(new File(gpxPath))) {
				for (Segment seg : Parser.parse(fis).segments) {
					String script = seg.coordinates;
					if (!StringUtils.isEmpty(script)) {
						PolylineOptions pl = new PolylineOptions();
						pl.color(Color.argb(100, 255, 0, 0));
						pl.width(5);
						pl.visible(true);
						
						// extract points to lat lng
						String[] poinS = script.split(" ");
						// Coordinates are space-separated points, each written as "lon,lat". For
						// example, "10.75,59.91 10.76,59.92" gives LatLng(59.91, 10.75) and
						// LatLng(59.92, 10.76). A single-point string adds an empty line.
						if (poinS != null && poinS.length > 1) {
							for (String p : poinS) {
								String[] lonLat = p.split(",");
								if (lonLat != null && lonLat.length > 1) {
									LatLng pos = new LatLng(Double.valueOf(lonLat[1]), Double.valueOf(lonLat[0]));
									pl.add(pos);
								}
							}
						}
						pls.add(pl);
					}
				}
			}catch (FileNotFoundException e) {
				AppUtils.logError(e, false);
			}

		}catch(Exception e){
			AppUtils.logError(e, false);
		}finally{
			try{
				AppUtils.closeCursor(c);
			}catch(Exception e){
				AppUtils.logError(e, false);
				// A failure while closing the cursor makes the method return null from finally,
				// which discards the collected markers and lines.
				return null;
			}
		}

		return new Object[] {mores, pls};
	}

	@Override
	public MapViewFragment.MapLoadTask createPoiLoadTask(BoundingBox bbox, boolean hasAgr,
			boolean onlyOneLayerForTile, boolean simplify)
	{
		return null;
	}

	@Override
	public void setNorthOrientation(float orientation)
	{}

	@Override
	public void showLocation(Location location, String symbol, int iconSym,
			int gate_estimated, String token, boolean oneMarkerOnly,
			int iconRes, boolean refreshIfExists)
	{
		// After the markers are reloaded, a valid location gets its own marker, kept in
		// locationMarker, and the camera pans to it without changing the zoom.
		reloadMarkers();
		if (LocationUtils.isValid(location)) {
			locationMarker = ((GoogleMtripMap)mapView).addMarker(
				createLocationMarker(iconRes, location, iconSym, gate_estimated, token)
			);

			updateCamera(
				CameraUpdateFactory.newLatLng(
					new LatLng(
						location.getLatitude(),
						location.getLongitude()
					)
				)
			);
		}
	}

	@Override
	public void updateNorthOrientation(float f)
	{}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Releasing these makes a later zoomToBounds use the base class behaviour.
		boundsBuilder = null;
		settings = null;
	}

	@Override
	public void centerOnLocation()
	{}

	@Override
	public boolean isMapEnabled()
	{
		return true;
	}

	@Override
	public boolean isLocationUnavailable()
	{
		return false;
	}

}
