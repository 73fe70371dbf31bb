package com.velbevik.view.fragment.map.tiles;

import android.database.Cursor;

import com.skobbler.ngx.map.SKAnnotation;
import com.velbevik.database.SharePostDao;
import com.velbevik.k.marker.JournalItem;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.poi.JournalEntries;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.map.offline.OfflineTripMapFragment;

import java.util.Date;

/**
 * Journal map drawn offline, used where Google Maps is not installed: one marker for each located
 * entry of the day given by the KEY_DATE_J argument, then by {@link #showDate}.
 */
public final class TileJournalMapFragment extends OfflineTripMapFragment {

    @Override
    public void onMapPositioned() {
        showDate(new Date(getArguments().getLong("KEY_DATE_J", System.currentTimeMillis())));
    }

    /**
     * Replaces the markers with the day's entries. Before the map is ready only the day is kept,
     * and the markers come once it is positioned.
     */
    public void showDate(Date date) {
        if (date == null) {
            return;
        }
        getArguments().putLong("KEY_DATE_J", date.getTime());
        if (mapView == null) {
            return;
        }
        SKMapSurfaceViewIMap map = (SKMapSurfaceViewIMap) mapView;
        map.clearAnnotations();
        Cursor cursor = null;
        try {
            cursor = JournalEntries.queryEntriesForDayExcluding(date.getTime(), null, SharePostDao.getInstance(getContext()));
            int id = 1;
            while (cursor != null && cursor.moveToNext()) {
                JournalItem entry = JournalEntries.readEntryFromCursor(cursor);
                if (entry.hasLocation()) {
                    SKAnnotation annotation = new SKAnnotation(id++);
                    annotation.setLocation(org.mapsforge.core.GeoPoint.toCoordinate(entry.getLatitude(), entry.getLongitude()));
                    map.addAnnotation(annotation);
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * As on the Google journal map, only the day's entries are shown, not the POIs of the guide.
     */
    @Override
    public MapLoadTask createPoiLoadTask(BoundingBox boundingBox, boolean showPinned, boolean hasPinned, boolean keepExisting) {
        return null;
    }

    @Override
    public String getScreenName() {
        return "Map-Journal";
    }
}
