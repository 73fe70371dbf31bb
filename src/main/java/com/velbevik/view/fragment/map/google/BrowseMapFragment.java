/*
 * Shows one entry on a Google map in two layers: the main trip's bookings for the current day as
 * numbered pins joined by a translucent red line, and the entry's own markers loaded through
 * MapDao. loadArguments must succeed first, because it sets entryId, title and pinCount, which the
 * background load uses to build and cache the entry icon. loadMarkersInBackground returns a
 * three-slot array of numbered markers, polyline and entry markers, which showMarkers unpacks by
 * those same positions. Reload requests, refreshes and position changes all end in reloadMarkers,
 * and marker snippets carry comma-separated fields that onItemClick and the info window read back
 * by index.
 */
package com.velbevik.view.fragment.map.google;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velbevik.cursor.BookingQuery;
import com.velbevik.database.MapDao;
import com.velbevik.database.SharePostDao;
import com.velbevik.geo.GeoUtils;
import com.velbevik.guides.R;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.osm.views.balloon.BalloonViewFactory;
import com.velbevik.poi.Itinerary;
import com.velbevik.poi.SubjectItem;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.component.BannerGallery;
import com.velbevik.view.fragment.map.google.overlay.MapOverlayState;
import com.velbevik.view.fragment.map.MapViewFragment.MapFragmentHost;
import com.velbevik.view.fragment.map.MapViewFragment.MapLoadTask;

import java.util.ArrayList;

public final class BrowseMapFragment extends BaseGoogleMapFragment
{
    private String title;
    /**
     * Icon cache keyed by entryId, so the entry icon is rendered from a view only on the first
     * load and reused afterwards.
     */
    private SparseArray<BitmapDescriptor> markerIcons = new SparseArray<>();
    protected BannerGallery bannerGallery;
    protected int entryId;
    /**
     * Holds the subject config's color value, which is passed as the colour argument when the
     * entry icon is drawn.
     */
    protected int pinCount;
    protected AddRemoveButtonTextView addRemoveButton;

    @Override
    public boolean loadArguments()
    {
        // A missing or non-numeric entry id falls back to 0, which fails the check below and makes
        // loadArguments return false.
        this.entryId = ArgumentUtils.toInt(getMapArguments().getEntryId(), 0);
        if (this.entryId <= 0)
        {
            return false;
        }

        // The subject config for the entry supplies the symbol shown as the icon text and the
        // colour of the cached entry icon.
        Itinerary conf = SubjectItem.getSubjectConfig(SharePostDao.getInstance(this.getContext()), this.entryId );
        this.title = conf.symbol;
        this.pinCount = conf.color;

        return true;
    }

    @Override
    public void reloadContent()
    {
        // Only one host is told: the activity if it implements MapFragmentHost, otherwise the
        // parent fragment. The markers are reloaded whether or not either host exists.
        if (getActivity() instanceof MapFragmentHost)
        {
            ((MapFragmentHost)getActivity()).onReloadRequested();
        }
        else if (getParentFragment() instanceof MapFragmentHost)
        {
            ((MapFragmentHost)getParentFragment()).onReloadRequested();
        }

        reloadMarkers();
    }

    @Override
    public void showLocation(Location location,String title, int resId, int resIcoId, String strIcon,boolean useMagnet,int mapType, boolean renderBubble){
        // The old location marker goes first, so at most one is on the map; an invalid location
        // still removes it and leaves the camera where it was.
        removeLocationMarker();
        if(LocationUtils.isValid(location)){
            locationMarker = ((GoogleMtripMap)mapView).addMarker(createLocationMarker(mapType,location, resId, resIcoId, strIcon));
            CameraUpdate cu= CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(),location.getLongitude()));
            updateCamera(cu);
        }
    }

    @Override
    public void refresh(boolean offline)
    {
        reloadMarkers();
    }

    /**
     * No bounding-box POI loading happens here; all markers come from loadMarkersInBackground.
     */
    @Override
    public MapLoadTask createPoiLoadTask(BoundingBox boundingBox, boolean isLayerHD, boolean isOffline, boolean getPinValue)
    {
        return null;
    }

    @Override
    public void setTextScale(float scale)
    {

    }

    @Override
    public void setMapScale(float scale)
    {

    }

    @Override
    public void onPositionChanged(org.mapsforge.core.GeoPoint location)
    {
        reloadMarkers();
    }

    @Override
    protected boolean onItemClick(MapOverlayState item)
    {
        // The department id is the first snippet field written by loadMarkersInBackground, so a
        // snippet like "42,4.5,7,-65536,x" yields 42.
        int departmentId = -1;
        if (!StringUtils.isEmpty(item.snippet))
        {
            String[] stringArray = item.snippet.split(",");
            if(stringArray.length > 0)
            {
                String text = stringArray[0];
                if (!StringUtils.isEmpty(text))
                {
                    departmentId = Integer.valueOf(text);
                }
            }
       }

       // An id of 0 or less, including the -1 kept for an empty snippet, is not forwarded and the
       // method returns true; a forwarded id returns false.
       if (departmentId > 0)
       {
           if (getActivity() instanceof MapFragmentHost)
           {
               ((MapFragmentHost)getActivity()).onItemSelected(departmentId);
           }
           else if (getParentFragment() instanceof MapFragmentHost)
           {
               ((MapFragmentHost)getParentFragment()).onItemSelected(departmentId);
           }

            return false;
        }

        return true;
    }

    @Override
    public void addMapView()
    {
        // The info window adapter can only be installed once the base setup has produced a map
        // view and that view holds a GoogleMap.
        super.addMapView();

        if (mapView == null)
        {
            return;
        }

        GoogleMap map = ((GoogleMtripMap)mapView).googleMap;
        if (map == null)
        {
            return;
        }

        map.setInfoWindowAdapter(createInfoWindowAdapter());
    }

    @Override
    public void restoreMapPosition()
    {
        if (this.mapView == null)
        {
            return;
        }

        if (((GoogleMtripMap)this.mapView).googleMap == null)
        {
            return;
        }

        // Each saved value that savedLatitude, savedLongitude or savedZoom cannot supply is
        // replaced by the current camera value.
        if (shouldRestorePosition())
        {
            AppConfig.load(getContext());
            String saved = AppConfig.getSavedPosition(getContext());
            org.mapsforge.core.MapPosition mapPosition = ((GoogleMtripMap)this.mapView).getMapPosition();
            if (mapPosition != null)
            {
                // fall back to the current position for missing saved values
                float latitude = ArgumentUtils.toFloat(savedLatitude(saved), (float) mapPosition.geoPoint.getLatitude());
                float longitude = ArgumentUtils.toFloat(savedLongitude(saved), (float) mapPosition.geoPoint.getLongitude());
                // For example, a saved latitude and longitude with no zoom moves the camera to the
                // saved point at the current zoom level.
                int zoom = ArgumentUtils.toInt(savedZoom(saved), mapPosition.zoomLevel);
                ((GoogleMtripMap)this.mapView).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
            }
        }
    }

    @Override
    protected GoogleMap.InfoWindowAdapter createInfoWindowAdapter()
    {
        // One balloon view is created on the first call and then updated for each later marker,
        // using snippet field 3 as the colour and field 4 as the symbol.
        return new GoogleMap.InfoWindowAdapter()
        {
            View infoView;

            @Override
            public View getInfoWindow(Marker marker)
            {
                try
                {
                    // Anchors the info window at the horizontal centre of the marker image, on its
                    // bottom edge.
                    marker.setInfoWindowAnchor(0.5f,1.0f);

                    final String snippet = marker.getSnippet();

                    String[] snippetParts = snippet.split(",");

                    if (infoView == null)
                    {
                        infoView = BalloonViewFactory.createBalloonView(Integer.valueOf(snippetParts[3]), snippetParts[4], getContext(), null, R.layout.marker_big_layout,0);
                    }
                    else
                    {
                        infoView = BalloonViewFactory.updateBalloonView(Integer.valueOf(snippetParts[3]), snippetParts[4], null, infoView,0);
                    }

                    // Any exception, such as a null snippet or one with fewer than five fields,
                    // ends in null below, so the map falls back to getInfoContents and then to its
                    // default window.
                    return infoView;
                }
                catch (Exception ex)
                {
                }

                return null;
            }

            @Override public View getInfoContents(Marker marker)
            {
                return null;
            }
        };
    }

    @Override
    protected Bitmap createMarkerIcon(int markerType, int color, String text)
    {
        // The marker type is ignored; only the colour and text shape the icon.
        return viewToBitmap(BalloonViewFactory.createIconView(color, text, getContext()));
    }

    @Override
    protected Object[] loadMarkersInBackground()
    {
        // A null result makes showMarkers return without drawing.
        if (isUnavailable())
        {
            return null;
        }

        ArrayList<MarkerOptions> markers = new ArrayList<>();
        ArrayList<MarkerOptions> markers2 = new ArrayList<>();
        // Alpha 100 of 255 makes the red line translucent; its vertices are added in row order, so
        // the line runs through the pins in numbered order.
        PolylineOptions lines = new PolylineOptions();
        lines.color(Color.argb(100, 255, 0, 0));
        lines.width(5f);
        lines.visible(true);
        Cursor c = null;
        try
        {
            try
            {
                SharePostDao dao = SharePostDao.getInstance(getContext());
                Trip main = Trip.getMain(SharePostDao.getInstance(getContext()));
                // Rows are the main trip's bookings for its current day; their order sets both the
                // pin numbers and the polyline path.
                c = new BookingQuery().query(null, -1, null, null, null, dao, 0, null, main.currentDay, null, -1, null, null, main.primaryKey, false);

                while (c != null && c.moveToNext())
                {
                    double latitude = c.getDouble(c.getColumnIndex("ZA_ZLATITUDE"));
                    double longitude = c.getDouble(c.getColumnIndex("ZA_ZLONGITUDE"));

                    if (GeoUtils.isValidCoordinate(latitude, longitude))
                    {
                        // pin numbers follow the row order
                        int pinNumber = c.getPosition()+1;
                        // Because the number comes from the cursor position, rows with invalid
                        // coordinates leave gaps: if row 2 of 3 is invalid, the pins read 1 and 3.
                        int poiDepartmentId = c.getInt(c.getColumnIndex("_id"));
                        String poiName = c.getString(c.getColumnIndex("ZA_ZNAME"));
                        int subjectTrip = c.getInt(c.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                        // The pin number is drawn onto the shared marker background at a label
                        // size of 20dp converted to pixels.
                        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(LocationUtils.drawLabel(BalloonViewFactory.getMarkerBackground(getContext()), String.valueOf(pinNumber),AppUtils.convertDpToPx(20,this.getResources().getDisplayMetrics())));
                        LatLng latLng = new LatLng(latitude, longitude);
                        float rating = c.getFloat(c.getColumnIndex("ZA_ZRATING"));
                        String mainColor = c.getString(c.getColumnIndex("ZA_MAINCOLOR"));
                        // A missing or unparseable colour string becomes 0.
                        int color = AppUtils.parseColorOrDefault(mainColor, 0);
                        String zSymbol = c.getString(c.getColumnIndex("ZSYMBOL"));

                        // The snippet layout is id, rating, subject trip, colour and symbol;
                        // onItemClick reads index 0 and the info window reads indexes 3 and 4, so
                        // a comma inside the symbol would cut it short.
                        markers.add(new MarkerOptions().position(latLng).icon(markerIcon)
                                .snippet("" + poiDepartmentId + "," + rating + "," + subjectTrip + "," + color + "," + zSymbol)
                                .title(poiName).infoWindowAnchor(0.5f, 1.0f));
                        lines.add(latLng);
                    }
                }

                BitmapDescriptor bitmapDescriptor;
                // A negative index means no icon is cached for this entry yet.
                int resIndex = markerIcons.indexOfKey(this.entryId);
                if (resIndex < 0)
                {
                    bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(viewToBitmap(BalloonViewFactory.createIconViewWithFont(pinCount, title, getContext(),null)));
                    markerIcons.put(this.entryId, bitmapDescriptor);
                }
                else
                {
                    bitmapDescriptor = markerIcons.get(this.entryId);
                }


                // MapDao fills markers2 with the entry's markers, all drawn with the cached icon.
                MapDao.loadMarkerOptions(this.entryId, markers2, false, bitmapDescriptor , -1, dao);
            }
            catch (Exception ex)
            {
                AppUtils.logError(ex, false);
            }
            finally
            {
                AppUtils.closeCursor(c);
            }

            // showMarkers reads these slots by index: 0 for the numbered markers, 1 for the
            // polyline and 2 for the entry markers.
            Object[] resultSet = new Object[3];
            resultSet[0] = markers;
            resultSet[1] = lines;
            resultSet[2] = markers2;
            return resultSet;
        }
        catch (Exception ignored)
        {
            AppUtils.logError(ignored, false);
        }

        return null;
    }

    @Override
    protected void showMarkers(Object[] overlays)
    {
        if (isUnavailable() || overlays == null || mapView == null)
        {
            return;
        }
        
        try
        {
            // Entry markers are wrapped as MapOverlayState and handed to overlayManager, while the
            // numbered markers are added to the map directly.
            ArrayList<MarkerOptions> markersOptions2 = (ArrayList<MarkerOptions>)overlays[2];
            ArrayList<MapOverlayState> markers2 = new ArrayList<>();
            for(MarkerOptions mo : markersOptions2){
                MapOverlayState m=new MapOverlayState(mo);
                markers2.add(m);
            }
            
            overlayManager.setOverlays(markers2);
            
            ArrayList<MarkerOptions> markersOptions = (ArrayList<MarkerOptions>)overlays[0];
            // The camera bounds cover only the numbered pins, not the entry markers.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (MarkerOptions marker: markersOptions)
            {
                ((GoogleMtripMap)mapView).addMarker(marker);
                builder.include(marker.getPosition());
            }

            // LatLngBounds.Builder.build throws when no point was included, so the camera moves
            // only when there is at least one pin, fitting them with 100px padding.
            if (!markersOptions.isEmpty())
            {
                ((GoogleMtripMap)mapView).animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
            }

            ((GoogleMtripMap)mapView).addPolyline((PolylineOptions) overlays[1]);
        }
        catch (Exception ignored)
        {
            AppUtils.logError(ignored, false);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Drops the cached icon descriptors along with the view references.
        if (this.markerIcons != null)
        {
            this.markerIcons.clear();
            this.markerIcons = null;
        }

        this.title = null;
        this.addRemoveButton = null;
        this.bannerGallery = null;
    }

    @Override
    public boolean isRefreshable()
    {
        return false;
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.map_view_google;
    }

    @Override
    protected void clearMap()
    {
        if (mapView == null)
        {
            return;
        }

        ((GoogleMtripMap)mapView).googleMap.clear();
    }

    @Override
    public String getScreenName()
    {
        return "Map-G-Browser";
    }
}
