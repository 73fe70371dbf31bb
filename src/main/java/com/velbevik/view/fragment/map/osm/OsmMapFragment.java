/*
 * Shows an airport map drawn by OsmMapView and marks the departure gate and, when present, the
 * arrival gate of a previous flight. loadAirportMap does its work in an AsyncTask: the background
 * step creates the map view, loads the airport's bounding box from the "iata" argument, widens it,
 * and resolves the gates into pendingGates. The UI step then attaches the view, starts location
 * updates and centres the map. centerOnLocation chooses the user's position inside the box, then
 * the pending gates, then the departure gate, and otherwise the whole box. Marker taps and gate
 * selections are passed to a parent fragment that implements GateSelectionListener.
 */
package com.velbevik.view.fragment.map.osm;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.map.MapView;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.osm.model.GateGuide;
import com.velbevik.osm.views.overlay.MarkerFactory;
import com.velbevik.osm.views.map.OsmMapView;
import com.velbevik.osm.views.overlay.MarkerFactory.OverlayItem;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TripQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.airport.guide.GuideSubjectFragment;
import com.velbevik.view.fragment.map.MapViewFragment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

public final class OsmMapFragment extends MapViewFragment implements MarkerFactory.BalloonListener
{

	/**
	 * The gates to frame: either the resolved gate or the candidates from collectCandidates.
	 * Cleared at the start of every airport load.
	 */
	private ArrayList<org.mapsforge.core.GeoPoint> pendingGates = new ArrayList<>();
	private GateGuide gateDeparture;
	private GateGuide gateArrival;
	/**
	 * Hidden in setupViews, handed to the map view in addMapView and released in onDestroy.
	 */
	private View balloonLayout;

	@Override
	public MapView resolveMapView(View root)
	{
		// The root is not searched; each call builds a new OsmMapView.
		return newMapView();
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.map_view;
	}

	@Override
	public void setNorthOrientation(float f)
	{
		((OsmMapView)mapView).setNorthOrientation(Math.round(f));
	}

	@Override
	public boolean isMapEnabled()
	{
		return true;
	}

	@Override
	public boolean isLocationUnavailable()
	{
		// Location counts as unavailable until the map view exists and has a last fix.
		return mapView == null || ((OsmMapView)mapView).getLastLocation() == null;
	}

	@Override
	public void updateNorthOrientation(float f)
	{
		((OsmMapView)mapView).setNorthOrientation(Math.round(f));
	}

	@Override
	public void setupViews(View root)
	{
		// set background
		root.findViewById(R.id.mapContentView).setBackgroundColor(
				AppUtils.parseColorOrDefault("#f2efe9",
						ContextCompat.getColor(getContext(), R.color.mapBkgColor)));
		
		balloonLayout = root.findViewById(R.id.balloon_main_layout);
		// The balloon stays hidden until the map view shows it, and the zoom buttons are hidden
		// for good.
		balloonLayout.setVisibility(View.GONE);
		
		root.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
		root.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
	}

	@Override
	public void loadAirportMap()
	{
		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void[] parms)
			{
				try {
					pendingGates.clear();

					// isMapEnabled always returns true here, so a false result comes only from the
					// outer catch.
					boolean isAvailable = isMapEnabled();

					try{
						// A creation failure is logged, and mapView keeps its earlier value; with no
						// earlier view the load stops so the missing view is reported.
						mapView = resolveMapView(getView());
					}catch(Exception e){
						AppUtils.logError(e, false);
						if (mapView == null) {
							return isAvailable;
						}
					}

					// Missing arguments throw here and are caught below, which ends the load with
					// false.
					final Bundle args = getArguments();
					// load the airport bounding box
					BoundingBox airport = BoundingBox.load(StringUtils.nullToEmpty(args.getString("iata")).toLowerCase(Locale.ROOT)+"_airport", SharePostDao.getInstance(getContext()));
					// widen the box slightly
					airport.maxLat = Math.min(airport.maxLat + 0.001, 90);
					airport.maxLon = Math.min(airport.maxLon + 0.001, 180);
					airport.minLat = Math.max(airport.minLat - 0.001, -90);
					airport.minLon = Math.max(airport.minLon - 0.001, -180);
					// These bounds feed centerOnLocation, which centres at zoomMax - 1 = 18 for
					// the user or the departure gate and at 19 for a single gate.
					airport.zoomMin = 10;
					airport.zoomMax = 19;
					((OsmMapView)mapView).setMapTileDef(airport, false,false);
					String gate = args.getString("gate");

					// When no exact gate is found, candidate gates are collected into pendingGates
					// instead.
					if (!StringUtils.isEmpty(gate)) {
						gateDeparture = GateGuide.find(gate, args.getString("iata")
								,args.getString("terminal")
								,args.getBoolean("is_arrival")
								, SharePostDao.getInstance(getContext()));
						((OsmMapView)mapView).setGateDepArr(gateDeparture);

						if (gateDeparture != null) {
							pendingGates.add(gateDeparture);
						}else {
							GateGuide.collectCandidates(pendingGates, gate, args.getString("iata")
									,args.getString("terminal")
									,OsmMapFragment.this, SharePostDao.getInstance(getContext()));
						}
					}

					// Bundle.getInt returns 0 for a missing key, so without this argument no
					// arrival gate is looked up.
					final int prevId = args.getInt("previous_flight_id");

					if (prevId>0) {
						JSONObject prev = new JSONObject(TripQueries.loadVisitsById(SharePostDao.getInstance(getContext()), prevId));
						
						// The estimated arrival gate and terminal are preferred over the scheduled
						// ones, and the previous flight must include an arrival airport object.
						final String arrivalGate = !StringUtils.isEmpty(prev.optString("estimated_arrival_gate")) ? prev.optString("estimated_arrival_gate") : prev.optString("arrival_gate");
						if (!StringUtils.isEmpty(arrivalGate) && !isUnavailable() && prev.optJSONObject("transport_arrival_airport") != null) {
							String arrivalTerminal = prev.optString("estimated_arrival_terminal");
							
							if (StringUtils.isEmpty(arrivalTerminal)) {
								arrivalTerminal = prev.optString("arrival_terminal");
							}

							final String arrivalAirport = prev.optJSONObject("transport_arrival_airport").optString("iata");
							
							gateArrival = GateGuide.find(arrivalGate, arrivalAirport, arrivalTerminal, true, SharePostDao.getInstance(getContext()));
							((OsmMapView)mapView).setGateArrDep(gateArrival);

							if (gateArrival != null) {
								pendingGates.add(gateArrival);
							}else {
								GateGuide.collectCandidates(pendingGates, arrivalGate, arrivalAirport, arrivalTerminal, OsmMapFragment.this, SharePostDao.getInstance(getContext()));
							}
						}
					}

					refreshMapView();

					return isAvailable;
				}catch (Exception e) {
					AppUtils.logError(e, false);
					return false;
				}
			}

			@Override
			protected void onPreExecute()
			{}

			@Override
			protected void onPostExecute(Boolean isAv)
			{
				if (isUnavailable())
					return;

				// A view creation failure with no earlier view still returns true, which leads to
				// onMapViewMissing below.
				if (isAv) {
					if (mapView != null && !isUnavailable()) {
						// add into view
						addMapView();
						((OsmMapView)mapView).setEnableMyLocation(true);
						((OsmMapView)mapView).startLocationUpdates();
						// Centring runs after location updates start, so a last known fix inside
						// the box takes priority.
						centerOnLocation();
					}else if (mapView == null && !isUnavailable()) {
						onMapViewMissing();
					}
					// Returns at once when the map view is missing.
					refreshMapState();
				}
			}

		}
		.execute();
	}

	public OsmMapView newMapView()
	{
		return new OsmMapView(getContext(), SharePostDao.getInstance(getContext()), getArguments().getString("iata"));
	}

	@Override
	public void refreshMapView()
	{
		super.refreshMapView();
		// The base refresh always runs, even when no map view exists yet.
		if (mapView == null)
			return;
		try{
			((OsmMapView)mapView).refresh();
		}catch(Exception e){
			AppUtils.logError(e, false);
		}
	}

	/**
	 * Requires setupViews to have run first, so that balloonLayout is set before the view is
	 * attached to the content layout.
	 */
	@Override
	public void addMapView()
	{
		((LinearLayout)getView().findViewById(R.id.mapContentView)).addView((View)mapView);
		((OsmMapView)mapView).setBaloonEvenHandler(this);
		((OsmMapView)mapView).setNewViewBalon(balloonLayout);
	}

	@Override
	public void centerOnLocation()
	{
		Location state = LocationProvider.getInstance().getLastLocation();
		BoundingBox bbox = ((OsmMapView)mapView).getMapTileDef();
		// For example, with zoomMax 19 the user's location is shown at level 18.
		if (state != null && bbox.contains(state)) {
			byte level = (byte)(bbox.zoomMax-1);
			((OsmMapView)mapView).centerOn(
					state,
					level);
		}else if (pendingGates != null && !pendingGates.isEmpty()) {
			// A single gate is centred at the box's maximum zoom; several gates are fitted into
			// view together.
			if (pendingGates.size() == 1) {
				if (pendingGates.get(0) != null) {
					((OsmMapView)mapView).centerOn(
							pendingGates.get(0).toLocation(),
							(byte)bbox.zoomMax
					);
				}
			}else {
				((OsmMapView)mapView).fitToPoints(pendingGates);
			}
		}else if (bbox.contains(gateDeparture)) {
			Location loc = gateDeparture.toLocation();
			byte level = (byte)(bbox.zoomMax-1);
			((OsmMapView)mapView).centerOn(
					loc,
					level);
		}else {
			// Falls back to framing the whole airport box; the argument is only passed to the base
			// class.
			zoomToBounds(4);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		balloonLayout = null;
	}

	@Override
	public void onPrepareMap()
	{}

	@Override
	public boolean focusOnPoi(int position)
	{
		final Poi geopoi = Poi.findWithDetails(position, SharePostDao.getInstance(getContext()));

		// Zooms in to the maximum level only when the view could show the Poi; otherwise the map
		// is left unchanged and false is returned.
		if (((OsmMapView)mapView).showPoi(geopoi)) {
			// zoom in on the PoI
			((OsmMapView)mapView).getMapViewPosition()
				.setZoomLevel(((OsmMapView)mapView).getZoomLevelMax());
			return true;
		}

		return false;
	}

	@Override
	public void onVisibilityChanged(boolean visible)
	{
		refreshMapState();
	}

	@Override
	public void onPositionChanged(org.mapsforge.core.GeoPoint center)
	{
		// Overlays are refreshed before the view recentres on the new position.
		refreshMapState();
		((OsmMapView)mapView).getMapViewPosition()
			.setCenter(center);
	}

	@Override
	public void zoomToBounds(int adjust)
	{
		super.zoomToBounds(adjust);
		
		BoundingBox bbox = ((OsmMapView)mapView).getMapTileDef();
		if (bbox == null) {
			return;
		}

		org.mapsforge.core.GeoPoint newCenter = bbox.getCenter();

		// get the zoom level
		double[] zoomA = LocationUtils.computeZoomLevel((MarkerFactory)mapView, bbox.minLat, bbox.maxLat, bbox.minLon, bbox.maxLon, false);
		((OsmMapView)mapView).getMapViewPosition().setZoomLevel((byte)(int)zoomA[0]);

		// set the center
		((OsmMapView)mapView).getMapViewPosition()
			.setCenter(
					newCenter.getLatitude(),
					newCenter.getLongitude()
					);	

		((OsmMapView)mapView).redraw();
	}

	@Override
	public MapLoadTask createPoiLoadTask(BoundingBox bbox, boolean hasAgr,
			boolean onlyOneLayerForTile, boolean simplify)
	{
		// This task does no loading and yields null.
		return new MapLoadTask(bbox, false, hasAgr) {

			@Override
			protected Object doInBackground(Object[] parms)
			{
				// not implemented
				return null;
			}
		};

	}

	public void refreshMapState()
	{
		// Both guards stop overlay work before the view is created or after the fragment becomes
		// unavailable.
		if (mapView == null)
			return;

		if (isUnavailable())
			return;

		((OsmMapView)mapView).updateOverlays(
				false,
				true);

		((OsmMapView)mapView).getOverlayController().redrawOverlays();
	}


	@Override
	public void showLocation(Location location, String symbol, int gate_gestrea,
			int gate_arr, String token, boolean oneMarkerOnly, int iconRes, boolean isFixedSpot)
	{
	}

	@Override
	public void onStopTracking(GateGuide gate)
	{}

	@Override
	public void onMarkerTapped(org.mapsforge.android.maps.overlay.Marker marker, GateGuide gate, OverlayItem item)
	{
		// Taps reach the parent only when it implements GateSelectionListener; otherwise they are
		// ignored.
		if (getParentFragment() instanceof GuideSubjectFragment.GateSelectionListener) {
			((GuideSubjectFragment.GateSelectionListener)getParentFragment()).focusOn(gate);
		}
	}

	@Override
	public void onGateSelected(GateGuide gate)
	{
		if (getParentFragment() instanceof GuideSubjectFragment.GateSelectionListener) {
			((GuideSubjectFragment.GateSelectionListener)getParentFragment()).focusOn(gate);
		}
	}

	@Override
	public boolean isLocationInTile(Location loc, Database db){
		// Missing inputs count as outside the tile.
		if(db == null || loc == null || mapView ==null){
			return false;
		}

		try{
			BoundingBox bounds = ((OsmMapView)mapView).getMapTileDef();
			if(bounds != null && !bounds.contains(loc)){
				return false;
			}
		}catch(Exception e){
			AppUtils.logError(e, false);
		}
		// The result is true when the bounds are unknown, when they contain the location, or when
		// reading them threw.
		return true;
	}

	@Override
	public String getTitle()
	{
		return "Map";
	}

	@Override
	public void notifyHostReady()
	{}

}
