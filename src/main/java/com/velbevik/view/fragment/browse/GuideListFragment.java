package com.velbevik.view.fragment.browse;

import android.view.View;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.CursorQuery;
import com.velbevik.cursor.DistanceAwareQuery;
import com.velbevik.tools.AppConfig;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.component.adapter.RecyclerCursorAdapter;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.map.GuideBrowserMapActivity;

/**
 * The POIs of the subject chosen in the guide, sorted and filtered by the user; a row opens the
 * POI pager, the map button the browse map.
 */
public class GuideListFragment extends GuideBrowserFragment {

    /**
     * The keys are those AppNavigator writes for the hosting list activity; the guide list's
     * subject key also names the browse subject it was opened for.
     */
    @Override
    public String getFragmentName() {
        return getActivity().getClass().getName();
    }

    @Override
    public String getSubjectKey() {
        if (!(getActivity() instanceof GuideBrowserListActivity)) {
            return super.getSubjectKey();
        }
        AppConfig.load(getContext());
        return "KY_CURRENT_SUBJECT_" + appMode + "_" + getFragmentName() + "_" + AppConfig.guideId;
    }

    @Override
    final RecyclerCursorAdapter createAdapter() {
        return new BrowserAdapter(getColumnCount());
    }

    @Override
    public CursorQuery getDataSource() {
        return new DistanceAwareQuery(location);
    }

    @Override
    final void onResultSelected(int position, int poiId, String sortField) {
        // As in showPoiAtLocation: the id goes under ID_POI_KEY, the row under CURRENT_POSITION_POI (the pager's page).
        PoiDialogFragment.showPoiWithFilters(getChildFragmentManager(), getPoiDialogMode(), poiId, subjectId, position, null,
                sortField, municipality);
    }

    /**
     * The mode of the POI pager, which lists the POIs from the same query as this list.
     */
    int getPoiDialogMode() {
        return 101000;
    }

    /**
     * The add button of the favourites adds a place.
     */
    @Override
    final void onItemClicked(View view) {
        view.setOnClickListener(v -> onAddPlace());
    }

    @Override
    final void onFooterClicked(View view) {
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new OpenMapClickListener(this, GuideBrowserMapActivity.class));
    }

    @Override
    public final void onAddPlace() {
        AppNavigator.showAlertFragment((BaseMtripActivity) getActivity(), subjectId, getChildFragmentManager());
    }

    /**
     * Back closes an open search first; the state is kept for the next opening either way.
     */
    @Override
    public final boolean isSearchEnabled() {
        saveState(false);
        appData.removeKey(getSelectionKey());
        keepScrollPosition = true;
        if (isSearchOpen) {
            resetSearch(true);
            return true;
        }
        return false;
    }
}
