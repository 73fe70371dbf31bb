/*
 * Lists the trips awaiting approval from a cursor loaded in the background, with a search box that
 * filters rows while they are bound, swipe-to-refresh, and a delete action on each row. The
 * loader, always id 0, queries the voyage list. onLoadFinished() installs or swaps the cursor in
 * ApprovalCursorAdapter, restores a scroll position saved in onPause(), then stops or keeps the
 * spinner depending on the parent fragment or activity. requestRefresh() only notifies that parent
 * or activity, and restartLoader() re-runs the query. Typing stores the query and rebinds every
 * row, and load() hides the rows that do not match it.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.api.GuideCatalog;
import com.velbevik.cursor.GuideActions;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.CircleImageView;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.list.BaseListAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.loader.CursorAsyncLoader;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.text.DateFormat;
import java.util.Date;

/**
 * Pending travels
 */
public final class TravelApprovalFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks<Cursor>, DeleteTripDialog.DeleteResultListener, TravelApprovalContract {

    /**
     * Package-private so ApprovalRefreshListener can reach it. Set in onViewCreated and cleared in
     * onDestroy, so callbacks check it for null.
     */
    StickyListHeadersRecyclerGridView recyclerView;

    SwipeRefreshLayout refreshLayout;

    EditText searchEditText;

    /// The adapter
    private ApprovalCursorAdapter adapter;

    /// The date formatter
    private DateFormat dateFormat;

    /// The system services
    private InputMethodManager inputMethodManager;

    /// The search filter
    private CharSequence searchQuery;

    /// The listener for search toggles
    public interface OnSearchToggleListener {
        void onSearchToggled(boolean showSearchView);
    }

    /**
     * Create a new instance of this fragment
     *
     * @param executeFetch whether the fetch operation is executed
     * @return the new fragment
     */
    public static TravelApprovalFragment newInstance(final boolean executeFetch) {

        // Prepare the arguments
        final TravelApprovalFragment fragment = new TravelApprovalFragment();
        final Bundle arguments = new Bundle();
        // Kept in the arguments Bundle so the flag survives the fragment being recreated by the
        // system.
        arguments.putBoolean("EXECUTE_FETCH_OPERATION", executeFetch);

        // Set arguments
        fragment.setArguments(arguments);

        // Return the fragment
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedState) {

        super.onCreate(savedState);

        // Needs the activity, so this relies on the fragment being attached when onCreate runs.
        this.inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Long date style in the default locale, shared by every row the adapter binds.
        this.dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        // An empty query disables filtering in load() until the user types.
        this.searchQuery = "";

    }

    @Override
    public void onDestroy() {

        // The loader with id 0, the same id used by initLoader and restartLoader, is destroyed so
        // it stops delivering results. The view and helper references are then cleared, and later
        // callbacks find refreshLayout or recyclerView null and return early.
        super.onDestroy();

        // Clear the loader
        getLoaderManager().destroyLoader(0);

        // Reset variables
        recyclerView = null;
        dateFormat = null;
        refreshLayout = null;
        adapter = null;
        searchEditText = null;
        searchQuery = null;
        inputMethodManager = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.guide_load_travel_approval_fragment, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Get views
        refreshLayout = view.findViewById(R.id.swiperefresh);
        // The spinner shows from the start; only onLoadFinished() turns it off, and only when no
        // loading-state listener asks to keep it.
        refreshLayout.setRefreshing(true);
        refreshLayout.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
        refreshLayout.setDistanceToTriggerSync(appData.dp150Px);
        // The listener scrolls to the top, shows the spinner and calls requestRefresh().
        refreshLayout.setOnRefreshListener(new ApprovalRefreshListener(this));

        recyclerView = view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.setup(recyclerView, getContext(), false, 33);

        this.searchEditText = view.findViewById(R.id.searchEditText);
        // Hides the keyboard and drops focus, so the screen does not open with search active.
        this.clearSearchFocus();

        final View cancelButton = view.findViewById(R.id.cancelSearchBtn);
        this.searchEditText.setOnFocusChangeListener(new SearchFocusListener(this, cancelButton));
        this.searchEditText.setText("");

        final View cleanButton = view.findViewById(R.id.cleanITV);

        cleanButton.setOnClickListener(new CleanSearchListener(this));
        cancelButton.setOnClickListener(new CancelSearchListener(this, cancelButton));

        // Filtering is not applied here. The watcher only stores the query and forces a rebind,
        // and each row decides its own visibility in load().
        this.searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clean button appears only after more than two characters: "ab" keeps it
                // invisible, while "abc" shows it.
                if (s != null && s.length() > 2) {
                    cleanButton.setVisibility(View.VISIBLE);
                } else {
                    cleanButton.setVisibility(View.INVISIBLE);
                }

                // notifyDataSetChanged() rebinds every visible row, so load() re-evaluates the new
                // query. The list then scrolls to the top so the first match is in view.
                searchQuery = s;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    adapter.getFragment().recyclerView.scrollToPosition(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader with id 0 starts the query. If a loader with that id already exists, its last
        // result is delivered again to onLoadFinished().
        refreshLayout.setRefreshing(true);

        getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public void onPause() {

        // Only the first visible position is saved. onLoadFinished() reads it once and then
        // removes the key.
        super.onPause();

        // Save scroll state and position
        if (recyclerView != null) {
            // Get the first visible position
            final int scrollState = recyclerView.getFirstVisiblePosition();

            // Save the state
            appData.writeInt("KY_KEY_SCROLL_STATE_LTPFAPP", scrollState);
        }
    }

    /**
     * No reload happens here. The parent fragment, or failing that the activity, is told that a
     * refresh was requested; with neither listener the request goes nowhere.
     */
    void requestRefresh() {
        if (getParentFragment() instanceof TripListFragment.LoadingStateListener) {
            ((TripListFragment.LoadingStateListener) getParentFragment()).onRefreshRequested();
        } else if (getActivity() instanceof TripListFragment.LoadingStateListener) {
            ((TripListFragment.LoadingStateListener) getActivity()).onRefreshRequested();
        }
    }

    /**
     * Requires searchEditText to be set, so it is only valid after onViewCreated has found the
     * view.
     */
    void clearSearchFocus() {
        AppUtils.hideKeyboard(getActivity());
        this.searchEditText.clearFocus();
    }

    /**
     * When search closes, the soft keyboard is hidden using the search field's window token. The
     * parent fragment, or else the activity, is then told whether search is active.
     */
    void onSearchActiveChanged(final boolean isActive) {

        if (!isActive) {
            this.inputMethodManager.hideSoftInputFromWindow(this.searchEditText.getWindowToken(), 0);
        }

        if (getParentFragment() instanceof OnSearchToggleListener) {
            ((OnSearchToggleListener) getParentFragment()).onSearchToggled(isActive);
        } else if (getActivity() instanceof OnSearchToggleListener) {
            ((OnSearchToggleListener) getActivity()).onSearchToggled(isActive);
        }

    }

    /**
     * A recycler adapter to use with a cursor as data source
     */
    final class ApprovalCursorAdapter extends BaseListAdapter {

        /// The column indexes
        private final int nameColumn = 1;
        /**
         * Fixed positions in the cursor returned by VoyageQueries.queryAllVoyageList. Column 0 is
         * not read here, and any change to the query's column order shifts every field shown in a
         * row.
         */
        private final int startDateColumn = 2;
        private final int endDateColumn = 3;
        private final int tripIdColumn = 4;
        private final int headerColumn = 5;
        private final int photoColumn = 6;
        private final int extraColumn = 7;
        private final int travelersColumn = 8;

        /**
         * The cursor may be null; BaseListAdapter receives it as is.
         */
        private ApprovalCursorAdapter(Cursor cursor) {
            super(cursor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ApprovalViewHolder(LayoutInflater.from(TravelApprovalFragment.this.getContext()).inflate(R.layout.guide_load_trip_items_approval_rq_travel, parent, false));
        }

        /**
         * All binding logic lives in the holder, which reads the cursor row the base class has
         * already positioned.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor, int position) {

            ((ApprovalViewHolder) viewHolder).load(cursor);
        }

        // The local holders
        final class ApprovalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            /**
             * Overwritten on every bind, so after recycling it always holds the trip of the row
             * currently shown; onClick relies on this.
             */
            public int tripId;

            final CircleImageView photoView;
            public final TextView dateView;
            public final TextView titleView;
            public final TextView travelersView;

            public ApprovalViewHolder(final View view) {

                super(view);

                titleView = view.findViewById(R.id.titleNameTV);
                dateView = view.findViewById(R.id.dateTV);
                travelersView = view.findViewById(R.id.travelersTV);

                photoView = view.findViewById(R.id.travelImg);
                photoView.setNoImageIcon("~");
                // Falls back to the bundled default image unless the activity is gone, and returns
                // false in both cases.
                photoView.setImageCallBack(new ImageCallback() {
                    @Override
                    public void onLoaded() {

                    }

                    @Override
                    public boolean onError() {

                        if (isActivityGone()) {
                            return false;
                        }

                        photoView.setVisibility(View.VISIBLE);
                        photoView.setImageBitmap(AppUtils.getBitmapFromResource(getResources(), R.drawable.default_destination_bkg));

                        return false;
                    }
                });

                // Handle events manually
                view.findViewById(R.id.moreSettingBtn).setOnClickListener(this);
                // The row and its more button share one onClick, which tells them apart by view
                // id.
                view.setOnClickListener(this);
            }

            /**
             * Fills the row from the current cursor position: picture, name, dates and travelers.
             * It also decides whether the row passes the search query, which is checked against
             * the trip name first and then each traveler.
             */
            public void load(final Cursor cursor) {

                // Get the context
                final Context ct = getFragment().getContext();

                // Recover trip information
                final String tripCode = cursor.getString(headerColumn);
                final String tripPicture = cursor.getString(photoColumn);

                // Recover picture then display if any specified
                if (!StringUtils.isBlank(tripPicture)) {
                    // A stored trip picture is loaded from its own address and cached under
                    // StringUtils.cacheKey of that address.
                    PictureLoader.load(
                            StringUtils.cacheKey(tripPicture), tripPicture, photoView
                            , StoragePaths.getInstance(ct).getBaseDir());
                } else {

                    // Define the file name
                    String pictureFileName = "";

                    if (!StringUtils.isBlank(tripCode)) {
                        pictureFileName = tripCode + "_header_img@2x.jpg";
                    }

                    // Try to display the picture if any
                    PictureLoader.load(pictureFileName, GuideCatalog.buildUrl(pictureFileName, "graphics", ct), photoView, StoragePaths.getInstance(ct).getBaseDir());
                }

                // Set name
                boolean filterMatch = false;
                // Matching uses String.contains, so it is case-sensitive: query "Par" matches
                // "Paris trip" but "par" does not.
                final String tripName = StringUtils.nullToEmpty(cursor.getString(nameColumn));

                // Check the filter
                if (!StringUtils.isEmpty(searchQuery) && tripName.contains(getFragment().searchQuery)) {
                    filterMatch = true;
                }

                // Set the values
                titleView.setText(tripName);

                // Get & set dates
                long startDate = cursor.getLong(startDateColumn);
                long endDate = cursor.getLong(endDateColumn);

                dateView.setVisibility(View.VISIBLE);

                // A date of 0 or less counts as missing. One date shows alone, and with neither
                // the view is hidden. Both pass through StringUtils.toLocalTime before
                // formatting.
                if (startDate > 0 && endDate > 0) {
                    dateView.setText(String.format("%s - %s", getFragment().dateFormat.format(new Date(StringUtils.toLocalTime(startDate, true))),
                            getFragment().dateFormat.format(new Date(StringUtils.toLocalTime(endDate, true)))));
                } else if (startDate > 0) {
                    dateView.setText(getFragment().dateFormat.format(new Date(StringUtils.toLocalTime(startDate, true))));
                } else if (endDate > 0) {
                    dateView.setText(getFragment().dateFormat.format(new Date(StringUtils.toLocalTime(endDate, true))));
                } else {
                    dateView.setVisibility(View.GONE);
                }

                // Get the trip id and travelers
                this.tripId = cursor.getInt(tripIdColumn);
                // Collects the travelers' display text. It stays empty when the column is blank,
                // equals "[]" or fails to decode, and in that case the travelers view is hidden.
                final StringBuilder travelerList = new StringBuilder();
                final String travelers = cursor.getString(travelersColumn);

                // Blank values and the literal "[]" skip decoding entirely.
                if (!StringUtils.isBlank(travelers) && !"[]".equalsIgnoreCase(travelers)) {

                    try {

                        // Compute the transformation
                        final String transform = StringUtils.decrypt(StringUtils.buildKey(ct.getString(R.string.ASDADFGTT_sk), ct.getString(R.string.ASDADFGTT_em), ct.getString(R.string.ASDADFGTT_ss)), travelers);

                        // Parse the travelers array
                        final org.json.JSONArray travelersArray = new org.json.JSONArray(transform);

                        // The column text goes through StringUtils.decrypt, keyed by three string
                        // resources, and the result must parse as a JSON array of objects.
                        org.json.JSONObject jsInfo = null;
                        String firstName = null;
                        String lastName = null;
                        String email = null;

                        // Parse the transformed info array
                        for (int index = 0; index < travelersArray.length(); index++) {

                            // Get the object
                            jsInfo = travelersArray.optJSONObject(index);
                            // org.json's optString returns "" for a missing key, so absent fields
                            // are skipped by the isBlank checks below.
                            firstName = StringUtils.nullToEmpty(jsInfo.optString("first_name"));
                            lastName = StringUtils.nullToEmpty(jsInfo.optString("last_name"));
                            email = StringUtils.nullToEmpty(jsInfo.optString("email"));

                            // Set or unset the filter and check the names
                            if (!StringUtils.isEmpty(searchQuery) && !filterMatch && (firstName.contains(getFragment().searchQuery) || lastName.contains(getFragment().searchQuery) || email.contains(getFragment().searchQuery))) {
                                // When the name did not match, a traveler whose first name, last
                                // name or email contains the query keeps the row. After the first
                                // match, later travelers are not tested.
                                filterMatch = true;
                            }

                            // Join info
                            if (!StringUtils.isEmpty(travelerList)) {
                                // Travelers are separated by a comma and a newline; the email is
                                // wrapped in parentheses after a space. Two travelers with names
                                // F1 L1 and F2 L2 and no emails give "F1 L1,\nF2 L2".
                                travelerList.append(",\n");
                            }
                            if (!StringUtils.isBlank(firstName)) {
                                travelerList.append(firstName);
                            }
                            if (!StringUtils.isBlank(lastName)) {
                                if (!StringUtils.isEmpty(travelerList)) {
                                    travelerList.append(" ");
                                }
                                travelerList.append(lastName);
                            }
                            if (!StringUtils.isBlank(email)) {
                                if (!StringUtils.isEmpty(travelerList)) {
                                    travelerList.append(" ");
                                }
                                travelerList.append(String.format("(%s)", email));
                            }
                        }
                    } catch (Exception ex) {
                        // Any decoding or parsing error is logged, and whatever text was built
                        // before the error is still shown.
                        AppUtils.logError(ex, false);
                    }
                }

                // Handle the travelers
                if (!StringUtils.isEmpty(travelerList)) {
                    // Visibility is set on both branches because recycled holders keep the
                    // previous row's state.
                    travelersView.setText(travelerList);
                    travelersView.setVisibility(View.VISIBLE);
                } else {
                    travelersView.setVisibility(View.GONE);
                }

                // Are we filtering ?
                if (!StringUtils.isEmpty(searchQuery) && !filterMatch) {
                    // A filtered-out row is hidden and shrunk to 0x0 so it leaves no gap in the
                    // list.
                    itemView.setVisibility(View.GONE);
                    itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                } else {
                    // Matching rows get full-width, wrap-height params back, because a recycled
                    // holder may still carry the 0x0 params from a hidden row.
                    itemView.setVisibility(View.VISIBLE);
                    itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                }

            }

            /**
             * The more button opens the delete dialog in the child fragment manager; its result
             * comes back through onDismissed(). Any other tap opens the trip, except while
             * refreshing or after the view is destroyed.
             */
            @Override
            public void onClick(View v) {

                // Check what event we received
                if (v.getId() == R.id.moreSettingBtn) {

                    // Requested deletion
                    DeleteTripDialog.showDialog(getChildFragmentManager(), this.tripId);

                    return;
                }

                // Ignore clicks while refreshing
                if (refreshLayout == null || refreshLayout.isRefreshing()) {
                    return;
                }

                // Get the caller activity
                final BaseMtripActivity activity = (BaseMtripActivity) getActivity();

                // The cast assumes the host activity is a BaseMtripActivity.
                GuideActions.saveTourAndOpen(tripId, activity);
            }
        }

        /**
         * Gives the nested holder access to the outer fragment's fields: search query, date format
         * and refresh layout.
         */
        private TravelApprovalFragment getFragment() {
            return TravelApprovalFragment.this;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The loader runs the voyage query off the main thread. rewindCursor is applied to the
        // result before it is delivered to onLoadFinished().
        return new CursorAsyncLoader(getActivity()) {

            @Override
            public void onStartLoading() {
                super.onStartLoading();
            }

            @Override
            public Cursor loadInBackground() {

                final Cursor queryCursor = VoyageQueries.queryAllVoyageList(SharePostDao.getInstance(TravelApprovalFragment.this.getContext()));

                return AppUtils.rewindCursor(queryCursor);
            }

        };
    }

    /**
     * Drops the result if the activity is gone or the views are cleared. It creates the adapter on
     * the first load and swaps the cursor on later loads. It then restores any saved scroll
     * position, settles the spinner, and tells the trip-list listener that trips are loaded.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Check the fragment state
        if (isActivityGone()) {
            return;
        }

        // Check the objects
        if (refreshLayout == null || recyclerView == null) {
            return;
        }

        // Set adapter if null
        if (adapter == null) {
            adapter = new ApprovalCursorAdapter(data);
            recyclerView.setAdapter(adapter);
        } else { // Renew the cursor if adapter exists
            adapter.swapCursor(data);
        }

        // Get the last scroll state
        final int scrollState = appData.readInt("KY_KEY_SCROLL_STATE_LTPFAPP", 0);

        // Restore the state if any
        if (scrollState > 0 && data != null && data.getCount() > 0) {

            // Restores at most once: the key is removed afterwards. Example: saved position 5 with
            // a non-empty cursor selects row 5, while a saved 0 or an empty cursor leaves the list
            // where it is and keeps the key.
            recyclerView.setSelection(scrollState);

            // Reset the scroll state
            appData.removeKey("KY_KEY_SCROLL_STATE_LTPFAPP");
        }

        // Stop animation
        if (getParentFragment() instanceof TripListFragment.LoadingStateListener) {

            // While the listener wants refreshing to continue, the spinner stays on and the list
            // jumps to the top; otherwise the spinner stops.
            if (((TripListFragment.LoadingStateListener) getParentFragment()).shouldKeepRefreshing()) {
                recyclerView.setSelection(0);
            } else {
                refreshLayout.setRefreshing(false);
            }
        } else if (getActivity() instanceof TripListFragment.LoadingStateListener) {

            if (((TripListFragment.LoadingStateListener) getActivity()).shouldKeepRefreshing()) {
                recyclerView.setSelection(0);
            } else {
                refreshLayout.setRefreshing(false);
            }
        } else {
            // With no loading-state listener, the spinner always stops once data arrives.
            refreshLayout.setRefreshing(false);
        }

        // Notify the caller
        if (getParentFragment() instanceof TripListFragment.TripListListener) {
            ((TripListFragment.TripListListener) getParentFragment()).onTripsLoaded();
        } else if (getActivity() instanceof TripListFragment.TripListListener) {
            ((TripListFragment.TripListListener) getActivity()).onTripsLoaded();
        }

    }

    /**
     * Called when the loader's data becomes invalid. The adapter lets go of the old cursor and the
     * trip-list listener is told the refresh is complete.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Check the fragment state
        if (isActivityGone()) {
            return;
        }

        // Check the objects
        if (refreshLayout == null || recyclerView == null) {
            return;
        }

        // Release the cursor
        adapter.swapCursor(null);

        // Notify the caller
        if (getParentFragment() instanceof TripListFragment.TripListListener) {
            ((TripListFragment.TripListListener) getParentFragment()).onRefreshComplete();
        } else if (getActivity() instanceof TripListFragment.TripListListener) {
            ((TripListFragment.TripListListener) getActivity()).onRefreshComplete();
        }
    }

    /**
     * Called when the delete dialog closes. It shows the spinner and requests a refresh so the
     * list reflects the deletion.
     */
    @Override
    public void onDismissed() {
        refreshLayout.setRefreshing(true);
        requestRefresh();
    }

    @Override
    public String getTravelType() {
        // A fixed travel type string for this list, the same value for every instance.
        return "APPROUVER";
    }

    @Override
    public void restartLoader() {
        // Re-runs the query with id 0. The new cursor reaches onLoadFinished(), which swaps it
        // into the existing adapter.
        getLoaderManager().restartLoader(0, null, this);
    }
}
