/*
 * Configures a pager list of places by its poiDialogMode: the mode picks the cursor query and its
 * extra, the owner class, and the preference keys that store dates, category, position and tags.
 * Fields such as poiDialogMode, location, poiId, subjectId, mPoiId, latitude, longitude and
 * mapMode come from the superclass and are only read here, except location, which onDestroy
 * clears. refresh only passes the call up to a parent that listens for it.
 */
package com.velbevik.view.fragment.dialog2;

import android.os.Bundle;

import com.velbevik.cursor.AccommodationQuery;
import com.velbevik.cursor.BookingQuery;
import com.velbevik.cursor.CategoryQuery;
import com.velbevik.cursor.CursorQuery;
import com.velbevik.cursor.DatesQuery;
import com.velbevik.cursor.DistanceAwareQuery;
import com.velbevik.cursor.ListQuery;
import com.velbevik.cursor.LocationCursorSource;
import com.velbevik.cursor.LocationTypeQuery;
import com.velbevik.cursor.ShareQuery;
import com.velbevik.cursor.ShareTypeQuery;
import com.velbevik.cursor.TypeIdCursor;
import com.velbevik.cursor.ValueQuery;
import com.velbevik.tools.AppConfig;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.browse.GuideBrowserGeofenceListActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.fragment.poi.detail.PoiDetailListener;
import com.velbevik.view.fragment.poi.detail.PoiPagerFragment;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.TripMapActivity;
import com.velbevik.view.more.MoreSearchPoiListActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.trip.TripActivity;

/**
 * Pager fragment whose query, query extra, owner class and stored-state keys all depend on
 * poiDialogMode. The keys embed poiDialogMode plus the trip or owner class, so each screen keeps its own
 * saved state.
 */
public final class PoiListFragment extends PoiPagerFragment implements PoiDetailListener {

    @Override
    public final CursorQuery getQueryProvider() {
        final Bundle bundle = getArguments();
        // Without arguments every mode falls through to the distance-aware query on location, the
        // same as an unknown mode.
        if (bundle != null) {
            switch (poiDialogMode) {
                case 9100:
                    return new LocationCursorSource(location);
                case 11000:
                case 61000:
                    return new TypeIdCursor(poiId);
                case 21000:
                    // Mode 21000 shows a single place by id unless the arguments flag a view
                    // pager, in which case the booking query is used.
                    if (!bundle.getBoolean("KY_HAS_VIEW_PAGER")) {
                        return new TypeIdCursor(poiId);
                    }
                    return new BookingQuery();
                case 31000:
                    return new ShareTypeQuery(poiId, subjectId);
                case 41000:
                    return new ValueQuery();
                case 51000:
                    return new CategoryQuery();
                case 71000:
                    return new LocationCursorSource(location);
                case 101000:
                    return new DistanceAwareQuery(location);
                case 111000:
                    return new DatesQuery();
                case 121000:
                    return new ListQuery();
                case 131000:
                    // Without location there is no point to build a location query from, so mode
                    // 131000 falls back to the plain list query.
                    if (null != location) {
                        // With a location, mode 131000 passes -1 and 0 where mode 141000 passes
                        // poiId and 1.
                        return new LocationTypeQuery(new org.mapsforge.core.GeoPoint(location), -1, 0);
                    }
                    return new ListQuery();
                case 141000:
                    // latitude and longitude are used even when location is null, so this mode
                    // does not depend on location.
                    return new LocationTypeQuery(new org.mapsforge.core.GeoPoint(latitude, longitude), poiId, 1);
                case 151000:
                    return new AccommodationQuery(mPoiId);
                case 161000:
                    return new ShareQuery(mPoiId);
                default:
                    break;
            }
        }
        return new DistanceAwareQuery(location);
    }

    @Override
    public final Object getQueryExtra() {
        // Only modes 111000, 41000 and 51000 supply their own extra; every other mode keeps the
        // superclass extra.
        if (poiDialogMode == 111000) {
            return location;
        } else if (poiDialogMode == 41000) {
            return poiId;
        } else if (poiDialogMode == 51000) {
            return subjectId;
        }
        return super.getQueryExtra();
    }

    @Override
    public final Class<?> getOwnerClass() {
        final Bundle bundle = getArguments();
        // n is 0 when there are no arguments. It only matters in the 21000 test further down, and
        // every poiDialogMode test before that one wins first.
        final int n = bundle != null ? bundle.getInt("mode_poi_dialog", 0) : 0;
        // Modes 161000, 131000 and 41000 all map to PoiDialogFragment, so they share the tag key
        // built from the owner class name.
        if (poiDialogMode == 161000) {
            return PoiDialogFragment.class;
        } else if (poiDialogMode == 151000) {
            return GuideBrowserCouponListActivity.class;
        } else if (poiDialogMode == 131000) {
            return PoiDialogFragment.class;
        } else if (poiDialogMode == 121000) {
            return GuideBrowserListPassTourActivity.class;
        }else if (poiDialogMode == 111000) {
            return GuideBrowserNearAccomodationListActivity.class;
        }else if (poiDialogMode == 101000) {
            return GuideBrowserGeofenceListActivity.class;
        }
        else if (poiDialogMode == 9100) {
            return MoreSearchPoiListActivity.class;
        } else if (poiDialogMode == 71000) {
            return GuideBrowserOnMyWayListActivity.class;
        } else if (poiDialogMode == 11000) {
            return MapViewActivity.class;
        } else if (poiDialogMode == 31000) {
            return GuideVoyageActivity.class;
        } else if (poiDialogMode == 41000) {
            return PoiDialogFragment.class;
        } else if (n == 21000 || poiDialogMode == 51000) {
            if (mapMode) {
                return TripMapActivity.class;
            }
            return TripActivity.class;
        } else {
            return GuideBrowserListActivity.class;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // location is dropped only after super.onDestroy(), so it stays set during the superclass
        // teardown.
        location = null;
    }

    @Override
    public final String getStartDateKey() {
        // A subjectId of -1 yields an empty key, so nothing is stored per subject.
        if (subjectId == -1) {
            return "";
        }
        // init runs before suffix is read. Example: poiDialogMode 51000 and subjectId 7 give
        // "optComp_new_startdate_51000_7_" followed by the suffix.
        AppConfig.load(getContext());
        return "optComp_new_startdate_" + poiDialogMode + "_" + subjectId + "_" + AppConfig.guideId;
    }

    @Override
    public final String getEndDateKey() {
        if (subjectId == -1) {
            return "";
        }
        AppConfig.load(getContext());
        // Same shape as the start-date key with enddate in place of startdate, so the two keys
        // differ only in that word.
        return "optComp_new_enddate_" + poiDialogMode + "_" + subjectId + "_" + AppConfig.guideId;
    }

    @Override
    public final String getSubtitle() {
        if (subjectId == -1) {
            return "";
        }
        AppConfig.load(getContext());
        // Returns a preference key, not display text: mode 51000 with subjectId 7 gives
        // current_category_key_51000_7_ followed by AppConfig.guideId.
        return "current_category_key_" + poiDialogMode + "_" + subjectId + "_" + AppConfig.guideId;
    }

    @Override
    public final String getDescription() {
        // Built from the owner class, so it calls getOwnerClass and takes on its dependence on the
        // mode_poi_dialog argument.
        final String name = getOwnerClass().getName();
        AppConfig.load(getContext());
        return "CURRENT_POSITION_POI_" + poiDialogMode + "_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public final String getTagKey() {
        final String name = getOwnerClass().getName();
        AppConfig.load(getContext());
        // Unlike the other keys this one leaves out poiDialogMode, so two modes with the same
        // owner class read and write the same tag key.
        return "KY_KEY_TAG_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public final void refresh() {
        // With no listening parent the call is dropped.
        if (getParentFragment() instanceof PoiDetailListener) {
            ((PoiDetailListener) getParentFragment()).refresh();
        }
    }
}
