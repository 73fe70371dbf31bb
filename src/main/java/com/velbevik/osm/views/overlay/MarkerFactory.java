package com.velbevik.osm.views.overlay;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

import com.velbevik.guides.R;
import com.velbevik.osm.model.GateGuide;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.Marker;

/**
 * Base of the OSM map views: makes the markers of the items it shows (gates, points of interest,
 * journal entries), and stops the loads that fill them once the view has left the window.
 */
public class MarkerFactory extends MapView {

    /** Side of a marker, in dp; highlighted items are drawn half again as large. */
    private static final int MARKER_SIZE_DP = 16;

    /** Set when the view leaves the window; the marker loads check it on every row. */
    public volatile boolean cancelled;

    public MarkerFactory(Context context) {
        super(context);
    }

    /** A round marker in the item's colour (the main colour when it has none). */
    public OverlayItem createItem(GateGuide location) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(location.color != 0 ? location.color
                : ContextCompat.getColor(getContext(), R.color.mainColor));
        int size = Math.round(MARKER_SIZE_DP * getResources().getDisplayMetrics().density);
        if (location.highlighted) {
            size = size * 3 / 2;
        }
        drawable.setSize(size, size);
        return new OverlayItem(location, drawable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        cancelled = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelled = true;
        super.onDetachedFromWindow();
    }

    /** A marker standing for one item; two markers of the same item at the same place are equal. */
    public static class OverlayItem extends Marker {
        public final GateGuide location;

        public OverlayItem(GateGuide location, android.graphics.drawable.Drawable drawable) {
            super(location, drawable);
            this.location = location;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof OverlayItem)) {
                return false;
            }
            final OverlayItem other = (OverlayItem) o;
            return location.id == other.location.id && location.equals(other.location);
        }

        @Override
        public int hashCode() {
            return 31 * location.id + location.hashCode();
        }
    }

    /** Told what happens to the gates and markers of the map. */
    public interface BalloonListener {

        /** The balloon of the gate was closed: the gate is no longer followed. */
        void onStopTracking(GateGuide gate);

        void onMarkerTapped(Marker marker, GateGuide gate, OverlayItem item);

        /** The gate was picked as the traveller's gate. */
        void onGateSelected(GateGuide gate);
    }
}
