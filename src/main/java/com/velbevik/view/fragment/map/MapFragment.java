/*
 * Main map screen. It picks a Google or Skobbler map child as its presenter and keeps it in the
 * child fragment manager under the tag "CURRENT_FRAGMENT_MAP". When the activity is created it
 * logs a page view and starts a background task that decides which extra buttons to show. It hands
 * name-edit questions to the map child, and search and location picks to the presenter. After a
 * pick it calls AppNavigator.handleBackPress. All keys use MapViewActivity as the class name, so
 * they stay the same whichever fragment is shown.
 */
package com.velbevik.view.fragment.map;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.map.google.GoogleMapFragment;
import com.velbevik.view.fragment.map.skobbler.SkobblerMapFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.navigation.TextDisplayHolder;
import com.skobbler.ngx.search.SKSearchResult;

public class MapFragment extends BaseMapFragment<MapViewFragment> implements TextDisplayHolder.NameEditCallback, BaseMtripFragment.SearchCallbacks, SearchFragment.SearchListener {

    /**
     * Host of a shown location: asked whether it takes the back key, told when the location is
     * removed and when a refresh is asked.
     */
    public interface MapListener {
        boolean shouldInterceptBack();

        void onItemRemoved();

        void onRefreshRequested();
    }

    /** Shows the point on a map, with the time (ms, 0 for none) it was saved. */
    public static void show(androidx.fragment.app.FragmentManager fragmentManager, double latitude, double longitude, long time) {
        // The fourth argument to MapLocationDialog is always null from this entry point.
        MapLocationDialog.show(fragmentManager, latitude, longitude, null, time);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();

        // The offline toast shows only when Google Maps is installed and the device has no
        // network; the other map path shows no toast.
        if (AppUtils.isGoogleMapsInstalled(getContext())
                && !AppUtils.isNetworkConnected(context)) {
            GuideUtils.showToastWithResId(getActivity(), "}", R.string.No_network_is_detected, (ViewGroup) view, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Page tracking is skipped when the activity is already gone.
        if (!isActivityGone()) {
            AnalyticsTracker.trackPage("Map", true, false, getContext());
        }

        // Button visibility depends on a database lookup, so it is worked out off the main thread
        // and applied in onPostExecute.
        new ButtonVisibilityTask(this).execute();

        getView().findViewById(R.id.subjectBtn);
    }

    /**
     * Holds a strong reference to the fragment, so onPostExecute re-checks the fragment's activity
     * and view before touching any buttons.
     */
    static final class ButtonVisibilityTask extends AsyncTask<Void, Void, Boolean[]> {

        final MapFragment fragment;

        ButtonVisibilityTask(MapFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected Boolean[] doInBackground(Void[] voids) {
            return loadButtonVisibility();
        }

        @Override
        protected void onPostExecute(final Boolean[] arr) {
            super.onPostExecute(arr);
            // A null array means loading threw, and the buttons then keep their layout state.
            if (arr != null) {
                // The fragment may have lost its view or activity while the task ran in the
                // background.
                if (!fragment.isActivityGone() && fragment.getView() != null) {
                    View focusOnAccommodationBtn = fragment.getView().findViewById(R.id.focusOnAccommodationBtn);
                    if (focusOnAccommodationBtn != null) {
                        // Index 1 is the accommodation flag; it is true when findCurrentPoiLocated
                        // returned more than 0.
                        if (arr[1]) {
                            focusOnAccommodationBtn.setVisibility(View.VISIBLE);
                            focusOnAccommodationBtn.setOnClickListener(new AccommodationClickListener(this));
                        } else {
                            focusOnAccommodationBtn.setVisibility(View.GONE);
                        }
                    }
                    View metroMapBtn = fragment.getView().findViewById(R.id.metroMapBtn);
                    if (metroMapBtn != null) {
                        // Index 0 is always FALSE from loadButtonVisibility, so this branch hides
                        // the metro button.
                        if (arr[0]) {
                            metroMapBtn.setVisibility(View.VISIBLE);
                            metroMapBtn.setOnClickListener(new MetroMapClickListener(this));
                        } else {
                            metroMapBtn.setVisibility(View.GONE);
                        }
                    }
                    View displayOptionMapBtn = fragment.getView().findViewById(R.id.displayOptionMapBtn);
                    if (displayOptionMapBtn != null) {
                        // This branch only hides the button; when the flag is true, the button is
                        // left as the layout set it.
                        if (!arr[2]) {
                            displayOptionMapBtn.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        // [metro map, focus on accommodation, display options]
        private Boolean[] loadButtonVisibility() {
            try {
                // AppConfig is loaded before guideId is read. The display-options flag is false
                // when the id is empty or equals "ghost_city" in any case, so "Ghost_City" hides
                // the button.
                AppConfig.load(fragment.getContext());
                String category = AppConfig.guideId;
                return new Boolean[] {
                        Boolean.FALSE,
                        Trip.findCurrentPoiLocated(SharePostDao.getInstance(fragment.getContext())) > 0,
                        !(StringUtils.isEmpty(category) || "ghost_city".equalsIgnoreCase(category))
                };
            } catch (Exception exc) {
                // Any exception is logged and turns into a null result, which onPostExecute
                // ignores.
                AppUtils.logError(exc, false);
            }
            return null;
        }

        static void onFocusOnAccommodationClicked(ButtonVisibilityTask task) {
            // The presenter may be null if createPresenter returned null or the view was
            // destroyed.
            if (task.fragment.presenter != null) {
                task.fragment.presenter.focusOnAccommodation();
            }
        }

        static void onMetroMapClicked(ButtonVisibilityTask task) {
            AppNavigator.openTransportMap(task.fragment.getActivity());
        }

    }

    @Override
    protected final int getLayoutId() {
        return R.layout.map_explorator_fragment;
    }

    @Override
    protected final MapViewFragment createPresenter() {
        // A child kept under the tag, for example one restored after recreation, is reused instead
        // of building a second map.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment == null) {
            getContext();
            AppSettings.getInstance();
            // Google Maps is used when installed; if showNoGoogleApi returns true, no map is added
            // and the presenter stays null.
            if (AppUtils.isGoogleMapsInstalled(getContext())) {
                getActivity();
                if (BaseMtripActivity.showNoGoogleApi(getActivity())) {
                    return null;
                }
                fragment = new GoogleMapFragment();
            } else {
                fragment = new SkobblerMapFragment();
            }
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // A new child is added into map_fragment_container under the tag, while an existing one is
        // only shown again.
        if (!fragment.isAdded()) {
            transaction.add(R.id.map_fragment_container, fragment, "CURRENT_FRAGMENT_MAP");
        } else {
            transaction.show(fragment);
        }
        transaction.commit();
        // Runs the commit right away so the child is attached before it is returned as the
        // presenter.
        getChildFragmentManager().executePendingTransactions();
        // Every fragment kept under this tag must be a MapViewFragment, or this cast throws.
        return (MapViewFragment) fragment;
    }

    @Override
    protected final void setupViews() {
        setupOptionButton();

        AppConfig.load(getContext());
        // When search is hidden by config, the button gets no listener.
        if (AppConfig.isSearchHidden()) {
            getView().findViewById(R.id.searchBtn).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.searchBtn).setOnClickListener(new MapSearchClickListener(this));
        }
    }

    @Override
    public final Class getActivityClass() {
        return MapViewActivity.class;
    }

    /**
     * The key combines the MapViewActivity class name with the current guide, e.g.
     * "KY_CURRENT_SUBJECT_com.velbevik.view.map.MapViewActivity_" followed by the guide.
     */
    @Override
    public final String getSubjectKey() {
        String name = MapViewActivity.class.getName();
        AppConfig.load(getContext());
        return "KY_CURRENT_SUBJECT_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public final String getMessageKey() {
        // Same as the base form, with MapViewActivity fixed as the name: "mess_" + class name +
        // "_" + guide id.
        String name = MapViewActivity.class.getName();
        AppConfig.load(getContext());
        return "mess_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public final String getDescription() {
        // For example, "CURRENT_POSITION_POI_com.velbevik.view.map.MapViewActivity_" followed by
        // the guide id.
        String name = MapViewActivity.class.getName();
        AppConfig.load(getContext());
        return "CURRENT_POSITION_POI_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public final void onNameEdited() {
        Fragment fragment;
        // Hands the edit to the tagged map child only if it implements NameEditCallback; otherwise
        // nothing happens.
        fragment = getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (!(fragment instanceof TextDisplayHolder.NameEditCallback)){
            return;
        }
        ((TextDisplayHolder.NameEditCallback) fragment).onNameEdited();
    }

    @Override
    public final boolean isNameRequired() {
        Fragment fragment;
        fragment = getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (!(fragment instanceof TextDisplayHolder.NameEditCallback)) {
            // Without a map child that handles names, a name is neither required nor editable.
            return false;
        }
        return ((TextDisplayHolder.NameEditCallback) fragment).isNameRequired();
    }

    @Override
    public final boolean isNameEditable() {
        Fragment fragment;
        fragment = getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (!(fragment instanceof TextDisplayHolder.NameEditCallback)) {
            return false;
        }
        return ((TextDisplayHolder.NameEditCallback) fragment).isNameEditable();
    }

    static void onSearchClicked(MapFragment fragment) {
        // Shows the search screen in this fragment's child fragment manager.
        AppNavigator.showSearchFragment(fragment.getChildFragmentManager());
    }

    @Override
    public final String getName2() {
        return null;
    }

    @Override
    public final boolean isResultEmpty() {
        return false;
    }

    @Override
    public final String getSubtitle() {
        return null;
    }

    @Override
    public final void onLocationSelected(int id, int requestId, int pointIndex, String locationName) {
        // With no presenter the pick is dropped, and the back handling below is skipped too.
        if (presenter == null) {
            return;
        }
        // focusOnPoi returns false for a point the map cannot show; the user gets a toast, and the
        // back handling still runs.
        if (!presenter.focusOnPoi(id)) {
            GuideUtils.showToastWithResId(getContext(), "}", R.string.This_location_is_outside_the_map_boundaries, (ViewGroup) getView(), 0);
        }
        AppNavigator.handleBackPress(getActivity(), getChildFragmentManager());
    }

    @Override
    public final void onResultSelected(SKSearchResult result, String query) {
        if (presenter != null) {
            // The search result is shown only when a presenter exists, but back handling runs
            // either way.
            presenter.showSearchResult(result);
        }
        AppNavigator.handleBackPress(getActivity(), getChildFragmentManager());
    }

    @Override
    public final String getQuery() {
        // The query is read from appData under the message key; it is the empty string when
        // nothing was stored.
        return appData.getString(getMessageKey(), "");
    }

    @Override
    public final boolean isSearchEnabled() {
        // Calls handleBackPress and reports search as enabled only when that call returns false.
        return !AppNavigator.handleBackPress(getActivity(), getChildFragmentManager());
    }

}
