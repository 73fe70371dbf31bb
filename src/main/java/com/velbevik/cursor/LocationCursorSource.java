/*
 * Implements CursorQuery by returning the subject POIs from Poi.querySubjectPois. It uses only the
 * distance string, the database and the location given at construction, and ignores every other
 * filter argument.
 */
package com.velbevik.cursor;

import android.database.Cursor;
import android.location.Location;

import com.velbevik.database.Database;
import com.velbevik.poi.Itinerary;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Fetches POIs by name.
 */
public final class LocationCursorSource implements CursorQuery {

	private Location location;

	public LocationCursorSource(Location location) {
	    this.location = location;
	}

	@Override
	public final Cursor query(ArrayList<Integer> categories, int ageMin, String ageMax, Date dateSeen, Date activeDate, Database database, int extent, String distance, int radius, Object origin, int mode, String query, Itinerary journeySince, int tone, boolean typed) {
	    try {
	        // A null location gives a null user position; any exception is logged and yields a
	        // null cursor.
	        org.mapsforge.core.GeoPoint userPosition = (location == null) ? null : new org.mapsforge.core.GeoPoint(location);
	        return Poi.querySubjectPois(distance, userPosition, database);
	    } catch (Exception error) {
	        AppUtils.logError(error, false);
	        return null;
	    }
	}

}
