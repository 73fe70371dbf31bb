package com.velbevik.view.fragment.browse;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.model.BrowseSubject;
import com.velbevik.poi.Poi;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;

/**
 * The dates of a stay picked from the browse screens, and the texts of their rows.
 */
public final class DateRangePicker {

    private DateRangePicker() {
    }

    /**
     * An accommodation picked for the Trip Genius goes back to it; any other is given the dates
     * of the stay, which the activity receives as DatesSelectedListener.
     */
    public static void addPoiToTrip(int poiId, int dayIndex, BaseMtripActivity activity, BrowseSubject mode) {
        if (mode == BrowseSubject.ACCOMODATION_GENIUS) {
            Poi.computeVisitState(poiId, SharePostDao.getInstance(activity.getApplicationContext()));
            AppNavigator.openTripGenius(activity, true, -1);
            return;
        }
        DateSelectionDialog.showForPoi(activity.getSupportFragmentManager(), poiId);
    }

    /**
     * Asks for the dates of the POI of an optional component.
     */
    public static void show(int optCompId, int subjectId, boolean fromTrip, BrowseSubject mode, BaseMtripActivity activity,
                            FragmentManager fm, String title, int poiId, String poiName, String municipality) {
        DateSelectionDialog.showForPoi(fm, poiId);
    }

    /**
     * The category of a row, hidden when it has none.
     */
    public static void setCategoryText(TextView view, String categoryName, boolean dotSeparator) {
        if (view == null) {
            return;
        }
        view.setText(StringUtils.nullToEmpty(categoryName));
        view.setVisibility(StringUtils.isEmpty(categoryName) ? View.GONE : View.VISIBLE);
    }

    /**
     * The city area of a row, or its municipality when it has none; false when neither is known.
     */
    public static boolean setCityAreaText(TextView view, boolean metric, Cursor cursor, int municipalityColumn, int cityAreaColumn) {
        if (view == null) {
            return false;
        }
        String text = cityAreaColumn >= 0 ? cursor.getString(cityAreaColumn) : null;
        if (StringUtils.isEmpty(text) && municipalityColumn >= 0) {
            text = cursor.getString(municipalityColumn);
        }
        view.setText(StringUtils.nullToEmpty(text));
        view.setVisibility(StringUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return !StringUtils.isEmpty(text);
    }
}
