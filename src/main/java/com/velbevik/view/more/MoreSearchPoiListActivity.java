/*
 * Hosts the POI search screen. Picking a result switches to streets mode, opens the map and stores
 * the result id and message under keys for each guide. Each of the three key helpers loads the app
 * config before joining the class name with the guide id. Starting the activity and navigating
 * back both clear the stored search. POI and location picks open dialog fragments.
 */
package com.velbevik.view.more;

import android.os.Bundle;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.OfflineStorageUtils;
import com.velbevik.mode.MapMode;
import com.velbevik.guides.R;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.TextProvider;
import com.velbevik.view.fragment.dialog.AlertFragment;
import com.velbevik.view.fragment.dialog.PoiDetailFragment;
import com.velbevik.view.fragment.dialog.poi.PoiDialog;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.guide.GuideActivity;
import com.skobbler.ngx.search.SKSearchResult;

public class MoreSearchPoiListActivity extends BaseMtripActivity implements AlertFragment.AlertListener, PoiDetailFragment.Listener, PoiDialog.PoiListener, SearchFragment.SearchListener, TextProvider {
    @Override
    public final void onResultSelected(SKSearchResult sKSearchResult, String message) {
        // Streets mode is saved before the map opens, and the search state is written after it.
        // The cast narrows the result id to int.
        AppPreferences.setMapMode2(MapMode.STREETS.code, getApplicationContext());
        AppNavigator.openMapView(this, true, MapMode.STREETS);
        updateSearchState(true, (int) sKSearchResult.getId(), false, message);
    }

    @Override
    public final String getQuery() {
        // Returns the message stored by updateSearchState, or an empty string once it has been
        // cleared or was never set.
        return this.session.getString(getMessageKey(), "");
    }

    @Override
    public final String getName2() {
        return null;
    }

    @Override
    public final String getSubtitle() {
        return null;
    }

    /**
     * For guide id 7 this gives
     * KY_CURRENT_SUBJECT_com.velbevik.view.more.MoreSearchPoiListActivity_7, so each guide keeps
     * its own value.
     */
    @Override
    public final String getSubjectKey() {
        String name = getClass().getName();
        AppConfig.load(getApplicationContext());
        return "KY_CURRENT_SUBJECT_" + name + "_" + AppConfig.guideId;
    }

    private String getMessageKey() {
        String name = getClass().getName();
        AppConfig.load(getApplicationContext());
        return "mess_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public final String getDescription() {
        String name = getClass().getName();
        AppConfig.load(getApplicationContext());
        return "CURRENT_POSITION_POI_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public final void onPoiListChanged() {
        // Delegates with poiId -1. That handler ignores its arguments and only refreshes the
        // search pages.
        onPoiDetailClosed(-1, false);
    }

    public final void showTab(int keyId) {
        AlertFragment.show(getSupportFragmentManager(), keyId);
    }

    @Override
    public final void onPoiSelected(int poiId, int targetId, boolean animate) {
        AppNavigator.showPoiFragment(-1, poiId, targetId, -1, getSupportFragmentManager(), false);
    }

    @Override
    public final void onGuideFinished() {
        super.onGuideFinished();
        OfflineStorageUtils.openCurrentGuide(this);
    }

    /**
     * The layout must contain a SearchFragment with the id searchPoiFragment, because the lookup
     * result is cast and used directly.
     */
    @Override
    public final void onPoiDetailClosed(int poiId, boolean newPoi) {
        ((SearchFragment) getSupportFragmentManager().findFragmentById(R.id.searchPoiFragment)).refreshPages();
    }

    @Override
    public final void onLocationSelected(int objectId, int typeId, int subjectId, String query) {
        PoiDialogFragment.showPoiWithMess(getSupportFragmentManager(), objectId, subjectId, typeId, query);
    }

    // Stores the selected search state, or clears it when not searching.
    private void updateSearchState(boolean isSearching, int poiId, boolean isPoiSearch, String message) {
        // The clearing branch resets the street entry and map mode to -1 and removes the flag and
        // message keys. It ignores isPoiSearch and message.
        if (isSearching) {
            session.writeBoolean("KY_IS_POI_SEARCH", isPoiSearch);
            AppPreferences.setStreetUserEntry(poiId, getApplicationContext());
            session.writeStringPref(getMessageKey(), message);
        } else {
            AppPreferences.setStreetUserEntry(-1, getApplicationContext());
            AppPreferences.setMapMode2(-1, getApplicationContext());
            this.session.removeKeys(new String[]{"KY_IS_POI_SEARCH", getMessageKey()});
        }
    }

    @Override
    public final void onBackNavigate() {
        updateSearchState(false, -1, false, "");
        AppNavigator.startActivity(this, GuideActivity.class, true);
    }

    @Override
    public final void initBilling(Bundle bundle) {
        super.initBilling(bundle);
        setContentView(R.layout.more_search_poi_list_activity);
        // Every start discards search state left over from an earlier visit.
        updateSearchState(false, -1, true, "");
        AnalyticsTracker.trackPage("Search", true, false, this.getApplicationContext());
    }
}
