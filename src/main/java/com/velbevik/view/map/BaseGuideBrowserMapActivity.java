package com.velbevik.view.map;

import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velbevik.cursor.CursorQuery;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisits;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.fragment.map.google.BrowseMapFragment;
import com.velbevik.view.fragment.map.skobbler.SkobblerMapFragment;
import com.velbevik.view.loader.CursorAsyncLoader;

/**
 * Map of the POIs of the subject browsed in the list. A tapped marker shows its POI in the panel
 * below the map: the panel opens it, its button adds it to the trip or removes it.
 */
public abstract class BaseGuideBrowserMapActivity extends BaseMapViewActivity<MapViewFragment>
        implements MapViewFragment.MapFragmentHost, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The POI shown in the panel.
     */
    public static final class BrowserItem {
        public int poiId;
        public int subject;
        public boolean inTrip;
        public AddRemoveButtonTextView checkBox;
    }

    protected int subjectId;
    protected int dayOffset = -1;
    protected int dayPeriod = -1;
    protected int currentTripId = -1;
    protected String selectionKey;
    /**
     * The POI and button waiting for the answer of the closed-POI dialog.
     */
    protected int pendingPoiId = -1;
    protected AddRemoveButtonTextView pendingCheckBox;
    protected Location location;
    private final BrowserItem selectedItem = new BrowserItem();
    private View itemPanel;
    private TextView itemTitle;

    abstract void openListScreen();

    protected abstract void onItemSelected(int motherId, int poiId);

    public abstract void onItemAction(BrowserItem item);

    protected abstract void showDatePicker(int optCompId, int poiId, String poiName);

    public abstract CursorQuery createLocationProvider();

    /**
     * Reads the subject of the list and the day of the trip the POIs go to; false without a
     * subject.
     */
    protected boolean initSubjectType() {
        subjectId = session.readInt(getCurrentSubjectKey(), -1);
        selectionKey = getCurrentSelectionKey();
        try {
            Trip trip = Trip.getMain(SharePostDao.getInstance(getApplicationContext()));
            dayOffset = trip.currentDay;
            dayPeriod = trip.currentPeriod;
            currentTripId = trip.primaryKey;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return subjectId > 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.guide_browser_map_activity;
    }

    /**
     * Google Maps draws the map on tablets with Play services, Skobbler everywhere else.
     */
    @Override
    protected MapViewFragment createMapFragment() {
        initSubjectType();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment == null) {
            if (AppUtils.isTabletScreen(getResources()) && checkPlayServicesAvailable()) {
                fragment = new BrowseMapFragment();
                Bundle arguments = new Bundle();
                arguments.putString("entryId", String.valueOf(subjectId));
                fragment.setArguments(arguments);
            } else {
                fragment = new SkobblerMapFragment();
            }
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!fragment.isAdded()) {
            transaction.add(R.id.map_fragment_container, fragment, "CURRENT_FRAGMENT_MAP");
        } else {
            transaction.show(fragment);
        }
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();
        return (MapViewFragment) fragment;
    }

    @Override
    protected void initMapFragment() {
        findViewById(R.id.listBtn).setOnClickListener(new BrowserMapClickListener(this));
        itemPanel = findViewById(R.id.poiPanelLL);
        itemTitle = (TextView) findViewById(R.id.poiTitleTV);
        selectedItem.checkBox = (AddRemoveButtonTextView) findViewById(R.id.addRemoveBtn);
        itemPanel.setVisibility(View.GONE);
        itemPanel.setOnClickListener(v -> onItemSelected(subjectId, selectedItem.poiId));
        selectedItem.checkBox.setOnClickListener(v -> onItemAction(selectedItem));
        getSupportLoaderManager().initLoader(0, null, this);
    }

    void onActionButtonClick() {
        openListScreen();
    }

    /**
     * Shows the tapped POI in the panel.
     */
    @Override
    public boolean selectItemById(final int poiId) {
        new AsyncTask<Void, Void, Poi>() {
            @Override
            protected Poi doInBackground(Void... voids) {
                return Poi.findById(poiId, SharePostDao.getInstance(getApplicationContext()));
            }

            @Override
            protected void onPostExecute(Poi poi) {
                if (poi == null || isFinishing() || itemPanel == null) {
                    return;
                }
                selectedItem.poiId = poiId;
                // The browse map builds new Poi(poiId, subject) for the opening check, whose second
                // argument is the POI's server id (the id of its opening hours).
                selectedItem.subject = poi.mtripId;
                selectedItem.inTrip = poi.usedInTrip;
                // Checked shows "add".
                selectedItem.checkBox.setChecked(!poi.usedInTrip);
                itemTitle.setText(poi.name);
                itemPanel.setVisibility(View.VISIBLE);
            }
        }.execute();
        return true;
    }

    @Override
    public void onReloadRequested() {
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Redraws the markers after the trip state of a POI changed.
     */
    protected void refreshPoiMarker(int poiId) {
        if (mapFragment != null) {
            mapFragment.refresh(false);
        }
    }

    /**
     * The POIs of the subject, with the search text and municipality of the list.
     */
    public Loader<Cursor> createCursorLoader(final int id, final Bundle args) {
        return new CursorAsyncLoader(this) {
            @Override
            public Cursor loadInBackground() {
                try {
                    return createLocationProvider().query(null, subjectId, "distance", null, null,
                            SharePostDao.getInstance(getApplicationContext()), 0, session.getString(getMessKey(), ""), 1,
                            null, -1, session.getString(getCurrentMunicipalityKey(), ""), null, -1, true);
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }
        };
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return createCursorLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (!isFinishing() && mapFragment != null) {
            mapFragment.onCursorReady(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onLocationResult(int fbMode, int requestCode, Location result) {
        if (result != null) {
            location = result;
        }
    }

    @Override
    public void onDialogConfirmed(int dialogId, String value, Object extra) {
        super.onDialogConfirmed(dialogId, value, extra);
        if (dialogId != R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__) {
            onResult(dialogId, value, extra);
        }
    }

    /**
     * The app's dialogs report their positive button here: "Add to the trip" of the closed-POI
     * dialog, as in the browse list.
     */
    @Override
    public void onDialogCancelled(int dialogId, String value, Object extra) {
        super.onDialogCancelled(dialogId, value, extra);
        if (dialogId == R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__) {
            onResult(dialogId, value, extra);
        }
    }

    /**
     * "Add it anyway" of the closed-POI dialog adds the pending POI to the trip.
     */
    public void onResult(int requestCode, String key, Object value) {
        if (requestCode != R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__
                || pendingPoiId <= 0) {
            return;
        }
        if (TripVisits.addNearestVisit(pendingPoiId, dayOffset, dayPeriod, currentTripId, this,
                SharePostDao.getInstance(getApplicationContext()))) {
            if (pendingCheckBox != null) {
                pendingCheckBox.setChecked(false);
            }
            refreshPoiMarker(pendingPoiId);
        }
        pendingPoiId = -1;
        pendingCheckBox = null;
    }

    @Override
    public String getName2() {
        return null;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public String getSubjectKey() {
        return getCurrentSubjectKey();
    }

    @Override
    public String getDescription() {
        return getCurrentPositionPoiKey();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        itemPanel = null;
        itemTitle = null;
        selectedItem.checkBox = null;
        pendingCheckBox = null;
    }
}
