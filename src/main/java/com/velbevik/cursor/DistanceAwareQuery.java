/*
 * Chooses a POI query from the list size, the sort field and the location passed at construction.
 * A positive list size overrides everything with queryPoisByLocation. A distance sort uses the
 * location if there is one. Without one, it falls back to a filtered query when location services
 * are on, and otherwise to a sort on the default field. Date sorts collect and sort Poi objects
 * into a MatrixCursor, and every other field goes to queryDistance. createCursor defines the
 * column layout that the date-based queries here fill.
 */
package com.velbevik.cursor;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;

import com.velbevik.database.Database;
import com.velbevik.poi.Itinerary;
import com.velbevik.poi.Poi;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.sort.SubjectComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public final class DistanceAwareQuery implements CursorQuery {

	/**
	 * May be null; the distance branch tests it before building a GeoPoint.
	 */
	private Location location;

	public DistanceAwareQuery(final Location location) {
		this.location = location;
	}

	@Override
	public final Cursor query(final ArrayList<Integer> categoryWhereIds, final int database, final String sortField,
			final Date startDate, final Date endDate, final Database target, final int order_num,
			final String sortAscend, final int order, final Object attr, final int listSize,
			final String subtypeName, final Itinerary itinerary, final int status, final boolean matchExactly) {
		try {
			// A positive listSize is checked first, so it takes precedence over every sort field,
			// including distance and the date fields.
			if (listSize > 0) {
				return Poi.queryPoisByLocation(target, sortAscend, database, listSize, sortField, this.location);
			}
			if ("distance".equalsIgnoreCase(sortField)) {
				final boolean filterEnabled = itinerary != null && itinerary.isFilterEnabled();
				if (this.location == null && AppUtils.isLocationEnabled(target.context)) {
					return Poi.queryPoisWithFilter(sortAscend, database, sortField, filterEnabled, target);
				}
				// With no location and location services off, distance cannot be sorted, so the
				// default sort field from GuideUtils is used instead.
				if (this.location == null) {
					return queryDistance(GuideUtils.getDefaultSortField(), database, target, sortAscend, itinerary,
							matchExactly);
				}
				return Poi.queryFilteredPois(database, sortField, new org.mapsforge.core.GeoPoint(this.location),
						sortAscend, filterEnabled, target);
			}
			if ("ac_date".equalsIgnoreCase(sortField) || "trip_dates".equalsIgnoreCase(sortField)) {
				return queryDates(database, sortField, startDate, endDate, target, sortAscend);
			}
			return queryDistance(sortField, database, target, sortAscend, itinerary, matchExactly);
		} catch (final Exception exception) {
			AppUtils.logError(exception, false);
		}
		return null;
	}

	/**
	 * Loads POIs in the date range, keeps those with an update date, sorts them with
	 * SubjectComparator and copies their values into a fresh cursor; the parameter id is the
	 * database number.
	 */
	private Cursor queryDates(final int id, final String sortField, final Date startDate, final Date endDate,
			final Database target, final String sortAscend) {
		final MatrixCursor cursor = createCursor();
		final ArrayList<Poi> list = new ArrayList<Poi>();

		// Missing dates, or a failure inside the block, still yield the empty cursor with its
		// columns rather than null.
		if (startDate != null && endDate != null) {
			Cursor poiCursor = null;
			try {
				poiCursor = Poi.queryPoisByDateRange(sortAscend, id, sortField, startDate, endDate, location, target);
				final AppSettings settings = AppSettings.getInstance(target.context);
				final boolean dateUpdatesFilterActive = settings.dateUpdatesFilterActive;
				final double guideTripDays = TimeUtils.daysBetween(startDate.getTime(), endDate.getTime());

				while (poiCursor!=null && poiCursor.moveToNext()) {
					final Poi poi = Poi.fromCursor(guideTripDays, startDate, endDate, dateUpdatesFilterActive,
							poiCursor, target);
					if (poi.updateDate != null) {
						list.add(poi);
					}
				}
				Collections.sort(list, new SubjectComparator());
				AppUtils.closeCursor(poiCursor);
				for (final Poi poi : list) {
					cursor.addRow(poi.toValues());
				}

			} catch (final Exception exception) {
				AppUtils.logError(exception, false);
			} finally {
				// The finally block closes the source cursor even when reading or sorting throws.
				AppUtils.closeCursor(poiCursor);
			}
		}
		return cursor;
	}

	private static Cursor queryDistance(final String sortField, final int database, final Database target,
			final String sortAscend, final Itinerary itinerary, final boolean matchExactly) {
		// A null itinerary leaves the filter disabled. An unfiltered itinerary skips the filtered
		// query entirely.
		if (itinerary != null && itinerary.isUnfiltered()) {
			return Poi.queryPois(sortAscend, database, sortField, target);
		}
		return Poi.queryPoisWithFilter(sortAscend, database, sortField,
				itinerary != null && itinerary.isFilterEnabled(), target);
	}

	/**
	 * Returns a new empty cursor on each call, also used by DatesQuery and DistanceCursorQuery.
	 * MatrixCursor.addRow maps values by position, so each row from Poi.toValues is matched to
	 * these 23 columns in order; the numbered comments give each index, 0 to 22.
	 */
	public static MatrixCursor createCursor() {
		return new MatrixCursor(new String[] {
				// 0,1,2
				"_id", "ZA_ZNAME", "ZA_ZRATING",
				// 3,4
				"ZA_ZPICTURE", "ZA_ZPRICERANGE",
				// 5
				"ZCATEGORY_ZNAME",
				// 6
				"ZA_ZDISTANCE",
				// 7
				"ZA_ZUSEDINTRIP",
				// 8
				"ZSUBJECT_ZIDMTRIP",
				// 9
				"ZA_ZIDMTRIP",
				// 10
				"ZA_ZFAVORITE",
				// 11,12,13
				"ZPOIVISIT_ZVISITED", "ZPOIVISIT_ZTRIP", "ZCITYAREA_ZNAME",
				// 14,15,16,17
				"ZA_ZMUNICIPALITY", "ZA_ZFEATURED", "ZSYMBOL", "ZSHOW_PICTURE",
				// 18,19,20
				"ZA_HAS_YELP", "ZTYPE", "ZA_ZPICTURE_IDMTRIP",
				// 21,22
				"ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD", "ZA_MAINCOLOR" });
	}
}
