/*
 * Ship routing map screen whose presenter is always a Skobbler routing child, kept under the tag
 * "CURRENT_FRAGMENT_MAP". When it creates the presenter, it copies the "KGE" and "KGS" string
 * extras from the activity's intent into that child's arguments. Like the other routing screen, it
 * forwards search results, location picks and routing toggles to the presenter, then calls
 * AppNavigator.handleBackPress. It also sends GPS dialog close events for request code 645 to the
 * presenter. Unlike MapRoutingFragment, it makes the Skobbler child whether or not Google Maps is
 * installed, so the presenter is not left null at this step.
 */
package com.velbevik.view.fragment.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.AppNavigator;
import com.velbevik.guides.R;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.LocationHost;
import com.velbevik.view.fragment.map.skobbler.SkobblerRoutingFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.map.MapViewActivity;
import com.skobbler.ngx.search.SKSearchResult;

public class MapShipRoutingFragment extends BaseMapFragment<MapViewFragment>
        implements BaseMtripFragment.SearchCallbacks, LocationHost.LocationListener, BaseDialogFragment.DialogCallback, SearchFragment.SearchListener {

    @Override
    protected final int getLayoutId() {
        return R.layout.map_ship_routing_fragment;
    }

    @Override
    protected final MapViewFragment createPresenter() {

        // The tagged child is reused, or a Skobbler routing map is made the first time.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment == null) {
            fragment = new SkobblerRoutingFragment();
        }

        // The arguments are rebuilt on every call, including when the tagged child is reused. An
        // extra missing from the intent is stored as null.
        Intent intent = getActivity().getIntent();
        Bundle args = new Bundle();
        args.putString("KGE", intent.getStringExtra("KGE"));
        args.putString("KGS", intent.getStringExtra("KGS"));
        fragment.setArguments(args);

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

        // The search button always gets a listener; this screen has no config check for hiding it.
        getView().findViewById(R.id.searchBtn).setOnClickListener(new ShipRoutingSearchClickListener(this));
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
            // The result is shown only when a presenter exists, but back handling runs either way.
            presenter.showSearchResult(result);
        }
        AppNavigator.handleBackPress(getActivity(), getChildFragmentManager());
    }

    @Override
    public final void onRoutingReset() {
        // Only the presenter is checked here, not whether the activity is gone.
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

    @Override
    public final void onLocationSelected(int category, int requestCode, int size, String li) {
        if (presenter == null) {
            return;
        }

        // The first parameter is used as the POI id; a false result shows the out-of-bounds toast
        // before going back.
        if (!presenter.focusOnPoi(category)) {
            GuideUtils.showToastWithResId(getActivity(), "}", R.string.This_location_is_outside_the_map_boundaries, (ViewGroup) getView(), 0);
        }
        AppNavigator.handleBackPress(getActivity(), getChildFragmentManager());
    }

    static void onSearchClicked(MapShipRoutingFragment fragment) {
        // Shows the search screen in this fragment's child fragment manager.
        AppNavigator.showSearchFragment(fragment.getChildFragmentManager());
    }

}
