/*
 * Routing map screen that only ever creates a Skobbler routing child as its presenter, kept under
 * the tag "CURRENT_FRAGMENT_MAP". It forwards search results, location picks and routing toggles
 * to that presenter, then calls AppNavigator.handleBackPress. It sends GPS dialog close events for
 * request code 645 to the presenter. Keys are built from MapViewActivity, as in the other map
 * screens.
 */
package com.velbevik.view.fragment.map;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.AppNavigator;
import com.velbevik.guides.R;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.LocationHost;
import com.velbevik.view.fragment.map.skobbler.SkobblerRoutingFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.tools.AppUtils;
import com.skobbler.ngx.search.SKSearchResult;

public class MapRoutingFragment extends BaseMapFragment<MapViewFragment>
        implements BaseMtripFragment.SearchCallbacks, LocationHost.LocationListener, BaseDialogFragment.DialogCallback, SearchFragment.SearchListener {

    @Override
    protected final int getLayoutId() {
        return R.layout.map_routing_fragment;
    }

    @Override
    protected final MapViewFragment createPresenter() {

        Fragment fragment = getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        // If no child exists yet and Google Maps is installed, no routing map is made and the
        // presenter stays null.
        if (fragment == null) {
            if (AppUtils.isGoogleMapsInstalled(getContext())) {
                return null;
            }
            fragment = new SkobblerRoutingFragment();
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
        // Runs the commit right away so the child is attached before it is returned.
        getChildFragmentManager().executePendingTransactions();

        // The tagged child must be a MapViewFragment, or this cast fails.
        return (MapViewFragment) fragment;
    }

    @Override
    protected final void setupViews() {
        setupOptionButton();

        // This screen has no config check for hiding search, unlike the main map screen.
        getView().findViewById(R.id.searchBtn).setOnClickListener(new RoutingSearchClickListener(this));
    }

    @Override
    public final Class getActivityClass() {
        return MapViewActivity.class;
    }

    @Override
    public final String getQuery() {
        // The query is read from appData under the message key, defaulting to "".
        return appData.getString(getMessageKey(), "");
    }

    @Override
    public final boolean isResultEmpty() {
        return false;
    }

    @Override
    public final boolean isSearchEnabled() {
        // Search counts as enabled only when handleBackPress returns false.
        return !AppNavigator.handleBackPress(getActivity(), getChildFragmentManager());
    }

    @Override
    public final void onResultSelected(SKSearchResult result, String query) {
        if (presenter != null) {
            presenter.showSearchResult(result);
        }
        AppNavigator.handleBackPress(getActivity(), getChildFragmentManager());
    }

    @Override
    public final void onLocationSelected(int category, int requestCode, int size, String li) {
        if (presenter == null) {
            return;
        }

        // The first parameter is passed to focusOnPoi as the POI id; a false result shows the
        // out-of-bounds toast.
        if (!presenter.focusOnPoi(category)) {
            GuideUtils.showToastWithResId(getActivity(), "}", R.string.This_location_is_outside_the_map_boundaries, (ViewGroup) getView(), 0);
        }
        AppNavigator.handleBackPress(getActivity(), getChildFragmentManager());
    }

    @Override
    public final void onRoutingReset() {
        // Unlike the base version, this only checks the presenter and not whether the activity is
        // gone.
        if (presenter == null) {
            return;
        }

        presenter.updateRouting(false);
    }

    /**
     * Confirming a dialog needs no action on this screen.
     */
    @Override
    public final void onDialogConfirmed(int requestCode, String groupId, Object data) {

    }

    @Override
    public final void onDialogCancelled(int requestCode, String groupId, Object data) {
        // Cancel and dismiss both send request code 645 to presenter.onGpsDialogClosed; other
        // codes are ignored.
        if (requestCode == 645) {
            presenter.onGpsDialogClosed();
        }
    }

    @Override
    public final void onDialogDismissed(int requestCode) {
        if (requestCode == 645) {
            presenter.onGpsDialogClosed();
        }
    }

    @Override
    public final void setRoutingEnabled(boolean routingEnabled) {
        if (presenter == null) {
            return;
        }

        presenter.updateRouting(routingEnabled);
    }

    static void onSearchClicked(MapRoutingFragment fragment) {
        AppNavigator.showSearchFragment(fragment.getChildFragmentManager());
    }

}
