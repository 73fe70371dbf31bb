/*
 * Shows one day of journal entries on a Google map, where the day comes from the KEY_DATE_J
 * argument and defaults to the current time. MapReadyListener waits for the GoogleMap, installs a
 * tap listener, calls addMapView so the info window adapter is set, and then calls reloadContent.
 * That leads to showDate, which fills the place and picture counters and posts a RefreshTask that
 * reloads the markers one second later. Each JournalItem becomes a marker whose comma-separated
 * snippet is read back by position to show either a picture preview or a coloured balloon.
 * showMarkers keeps a bounds builder that zoomToBounds reuses.
 */
package com.velbevik.view.fragment.map.google;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.database.ImageUtils;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.osm.views.balloon.BalloonViewFactory;
import com.velbevik.poi.JournalEntries;
import com.velbevik.poi.JournalStore;
import com.velbevik.k.marker.JournalItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.fragment.map.MapViewFragment.MapLoadTask;

import java.util.ArrayList;
import java.util.Date;

public final class JournalMapFragment extends BaseGoogleMapFragment
{
    /**
     * Filled by showDate; null before setupViews and after onDestroy.
     */
    private TextView pictureCountView;
    private TextView placeCountView;
    /**
     * Rebuilt on each showMarkers call and set to null when a load has no markers.
     */
    private LatLngBounds.Builder boundsBuilder;

    @Override
    public void reloadContent() { showDate(new Date(this.getArguments().getLong("KEY_DATE_J", System.currentTimeMillis()))); }

    @Override
    public void setTextScale(float scale)
    {
    }

    @Override
    public void setMapScale(float scale)
    {
    }

    /**
     * Intentionally a no-op; the journal map shows no separate location marker.
     */
    @Override
    public void showLocation(Location location,String title, int resId, int resIcoId, String strIcon, boolean useMagnet,int _mapType,boolean showBalloon)
    {

    }

    @Override
    protected void registerMapReadyCallback() {
        ((GoogleMtripMap) mapView).getMapAsync(new MapReadyListener(this));
    }

    public void showDate(Date date)
    {
        if (date != null)
        {
            // counts[0] is the number of places and counts[1] the number of pictures for the day.
            int[] counts = JournalStore.getEntryCounts(date.getTime(), SharePostDao.getInstance(getContext()));
            // The counts are computed and the refresh is scheduled even when the views are not yet
            // bound.
            if (placeCountView != null && pictureCountView != null)
            {
                placeCountView.setText(String.format("%d", counts[0]));
                pictureCountView.setText(String.format("%d", counts[1]));
            }

           // The Handler posts to the calling thread's looper, so the reload runs one second later
           // on that thread.
           new Handler().postDelayed(new RefreshTask(this), 1000);
        }
    }
    
    @Override
    public MapLoadTask createPoiLoadTask(BoundingBox boundingBox, boolean isLayerHD, boolean isOffline, boolean getPinValue)
    {
        return null;
    }

    /**
     * Every department counts as selectable on this map.
     */
    @Override
    public boolean isItemSelectable(int departmentId)
    {
        return true;
    }

    @Override
    public void setupViews(View root)
    {
        super.setupViews(root);
        this.placeCountView = (TextView)root.findViewById(R.id.numberOfPlaceTV);
        this.pictureCountView = (TextView)root.findViewById(R.id.numberOfPictureTV);

        //Show the journal banner
        root.findViewById(R.id.topBannerJounralLL).setVisibility(View.VISIBLE);
    }

    @Override
    public void addMapView()
    {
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
    public boolean onMarkerClick(Marker marker)
    {
        // Returning false lets the map run its default click behaviour, which centres on the
        // marker and opens its info window.
        marker.setInfoWindowAnchor( 0.5f,1.0f);
        return false;
    }

    @Override
    public boolean isRefreshable()
    {
        return false;
    }

    @Override
    protected GoogleMap.InfoWindowAdapter createInfoWindowAdapter()
    {
        return new GoogleMap.InfoWindowAdapter()
        {
            // Each view is inflated once and reused, one for picture markers and one for place
            // balloons.
            View balloonView;
            View pictureView;

            @Override
            public View getInfoWindow(Marker marker)
            {
                try
                {
                    final String snippet = marker.getSnippet();

                    String[] snippetParts = snippet.split(",");

                    // Snippet field 2 is the item's provider; a value of 0 or less gets no custom
                    // window.
                    Integer departmentId = Integer.valueOf(snippetParts[2]);
                    if (departmentId <= 0)
                    {
                        return null;
                    }

                    // Provider 900002 gets the picture layout; all other positive providers get
                    // the place balloon.
                    if (departmentId == 900002)
                    {
                        // load picture
                        if (this.pictureView == null)
                        {
                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            this.pictureView = inflater.inflate(R.layout.custom_balloon_overlay_sk_picture, null);
                        }

                        ImageView pictureIV = (ImageView)pictureView.findViewById(R.id.pictureIV);

                        // Field 6 is the item's source, which is loaded as a preview bitmap.
                        final String filename = snippetParts[6];
                        pictureIV.setBackground(new BitmapDrawable(getResources(), ImageUtils.loadPreview(filename, getContext())));

                        return this.pictureView;
                    }
                    else
                    {
                        // load balloon
                        if (this.balloonView == null)
                        {
                            balloonView = getActivity().getLayoutInflater().inflate(R.layout.custom_balloon_overlay_osm, null);
                        }

                        // Field 3 is the subject colour as an int, field 4 the icon-font symbol
                        // and field 1 the rating, which the load always writes as 4.0.
                        this.balloonView.findViewById(R.id.iconSubject1BkgLL).setBackgroundColor(Integer.valueOf(snippetParts[3]));
                        TextView iconTV = (TextView)this.balloonView.findViewById(R.id.iconSubject1ITV);
                        iconTV.setTypeface(FontUtils.getIconTypeface(getContext()));
                        iconTV.setText(snippetParts[4]);

                        ((TextView)this.balloonView.findViewById(R.id.balloon_item_title)).setText(marker.getTitle());
                        ((RatingTextView)this.balloonView.findViewById(R.id.poiRatingBarRB)).setRating(Float.valueOf(snippetParts[1]));

                        return this.balloonView;
                    }
                }
                catch (Exception ignored){}

                return null;
            }

            @Override public View getInfoContents(Marker marker) { return null; }
        };
    }
    
    @Override
    protected Bitmap createMarkerIcon(int departmentId, int color, String text)
    {
        // The icon font is used for the same provider values that the info window treats specially
        // (0 or less, and 900002); other values use the default font.
        boolean renderSymbol = departmentId <= 0 || departmentId == 900002;
        return viewToBitmap(BalloonViewFactory.createIconViewWithFont(color, text, getContext(), renderSymbol ? FontUtils.getIconTypeface(getContext()) : null));
    }

    @Override
    protected Object[] loadMarkersInBackground()
    {
        if (isUnavailable())
        {
            return null;
        }

        try
        {
            ArrayList<MarkerOptions> markers = new ArrayList<>();

            try
            {
                // The same day argument and default as reloadContent select the items to load.
                for (JournalItem markerCd: JournalEntries.getMarkersForDay(this.getArguments().getLong("KEY_DATE_J", System.currentTimeMillis()), SharePostDao.getInstance(getContext())))
                {
                    // The icon carries the subject colour and symbol with empty extra text.
                    BitmapDescriptor markerIcon = createIcon(markerCd.provider, markerCd.subjectColor, markerCd.subjectSymbol, "");

                    // getInfoWindow reads fields by position, so no field may contain a comma. A
                    // comma in typeName would move the picture file name away from index 6.
                    markers.add(new MarkerOptions().position(markerCd.toLatLng()).icon(markerIcon)
                            .snippet(markerCd.uid + ",4.0," + markerCd.provider + "," + markerCd.subjectColor + "," + markerCd.subjectSymbol + "," +
                            markerCd.typeName + "," + markerCd.source + "," + markerCd.prefix)
                            .title(markerCd.code).infoWindowAnchor(0.5f, 1.0f));
                }
            }
            catch (Exception ex)
            {
                // Errors are logged, and markers built before the failure are still returned.
                AppUtils.logError(ex, false);
            }

            // A single slot, read by showMarkers at index 0.
            return new Object[] { markers };
        }
        catch (Exception ex)
        {
            AppUtils.logError(ex, false);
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

        ArrayList<MarkerOptions> markersOptions = (ArrayList<MarkerOptions>)overlays[0];

        boundsBuilder = new LatLngBounds.Builder();
        for (MarkerOptions marker: markersOptions)
        {
            ((GoogleMtripMap)mapView).addMarker(marker);
            boundsBuilder.include(marker.getPosition());
        }

        try
        {
            // One marker is centred at zoom 17; two or more are fitted with 100px padding; with
            // none, the camera falls back to the stored bounding box.
            if (markersOptions.size() == 1)
            {
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(markersOptions.get(0).getPosition(), 17);
                ((GoogleMtripMap)mapView).animateCamera(cu);
            }
            else if (markersOptions.size() > 0)
            {
                ((GoogleMtripMap)mapView).animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100));
            }
            else
            {
                // Clearing the builder makes zoomToBounds a no-op until a later load finds
                // markers.
                boundsBuilder = null;
                BoundingBox bbox = BoundingBox.load(SharePostDao.getInstance(getContext()));
                if (bbox != null)
                {
                    org.mapsforge.core.GeoPoint vpoint = bbox.getCenter();
                    if (vpoint != null)
                    {
                        ((GoogleMtripMap)mapView).moveCamera(CameraUpdateFactory.newLatLngZoom(vpoint.toLatLng(), bbox.zoomLevel));
                    }
                }
            }
        }
        catch (Exception ignored)
        {
            AppUtils.logError(ignored, false);
        }
    }

    @Override
    public void zoomToBounds(int numMarkersInCluster)
    {
        // The builder is null until showMarkers has run once, and after a load with no markers.
        if (this.boundsBuilder ==null) return;
        // The argument is ignored; the camera refits to every marker from the last load.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(this.boundsBuilder.build(), 100);
        ((GoogleMtripMap)mapView).animateCamera(cu);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        this.pictureCountView = null;
        this.placeCountView = null;
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.map_view_google;
    }

    @Override
    public String getScreenName()
    {
        return "Map-G-Journal";
    }

    @Override
    public boolean loadArguments()
    {
        // No arguments are required up front; the date is read each time it is needed.
        return true;
    }

    @Override
    public boolean shouldRestorePosition() { return false; }

    @Override
    protected void clearMap()
    {
        if (mapView == null)
        {
            return;
        }

        ((GoogleMtripMap)mapView).googleMap.clear();
    }
}
