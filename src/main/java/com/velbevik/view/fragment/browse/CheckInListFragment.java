/*
 * Shows check-in locations from a LocationNamedQuery in the guide browser. A selected row opens
 * the journal entries dialog for that location, and a saved journal entry opens the trip journal.
 * The base class calls the two button hooks to turn the add button into a "Done" button that goes
 * back and to make the footer open the check-in map. After the base state loads, filtering is
 * switched off for the subject.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;
import android.widget.TextView;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.CursorQuery;
import com.velbevik.cursor.LocationNamedQuery;
import com.velbevik.guides.R;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.map.GuideBrowserMapCheckInActivity;
import com.velbevik.view.component.adapter.RecyclerCursorAdapter;
import com.velbevik.view.fragment.journal.JournalEntriesDialogFragment;
import com.velbevik.view.fragment.journal.JournalNoteEditDialogFragment;

/**
 * Guide browser in list mode
 */
public final class CheckInListFragment
        extends
        GuideBrowserFragment
        implements JournalNoteEditDialogFragment.OnEntrySavedListener {

    /**
     * Returns the name of the activity
     *
     * @return The name of the activity
     */
    @Override
    public final String getFragmentName() {
        // The activity's class name is what identifies this fragment.
        return GuideBrowserCheckInListActivity.class.getName();
    }

    @Override
    protected final boolean isGuideMode() {
        return false;
    }

    @Override
    public final void loadState() {
        super.loadState();
        // The base loadState can leave subject null, so the flag is only cleared when a subject
        // exists.
        if (subject != null) {
            subject.filterable = false;
        }
    }

    @Override
    final void onItemClicked(View view) {
        // Only a TextView gets the keyboard hidden and the "Done" label; any other view is still
        // shown and still gets the back listener.
        if (view instanceof TextView) {
            KeyboardUtils.hideKeyboard((TextView) view);
            ((TextView) view).setText(getString(R.string.Done));
        }
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new BackClickListener(this));
    }

    @Override
    final void onFooterClicked(View view) {
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new OpenMapClickListener(this, GuideBrowserMapCheckInActivity.class));
    }

    @Override
    final RecyclerCursorAdapter createAdapter() {
        return new BrowserAdapter(1);
    }

    @Override
    public final void onResultSelected(int offset, int id, String title) {
        // The start date comes from the fragment arguments, or -1 when the fragment has no
        // arguments.
        JournalEntriesDialogFragment.show(
                getChildFragmentManager(),
                id,
                (getArguments() != null) ? getArguments().getLong("startDate") : -1L);
    }

    @Override
    public final CursorQuery getDataSource() {
        return new LocationNamedQuery(location);
    }

    /**
     * Adds a new item
     */
    @Override
    public final void onAddPlace() {
        AppNavigator.showAlertFragment((BaseMtripActivity) getActivity(), subjectId, getChildFragmentManager());
    }

    @Override
    public final void onEntrySaved(String comment, long startDate, boolean closeUi) {
        AppNavigator.openTripJournal(getActivity(), true);
    }

    @Override
    public final boolean isSearchEnabled() {
        // Saves the state and clears the stored selection, so the list opens without a remembered
        // row. Returns true only when an open search was reset.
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
