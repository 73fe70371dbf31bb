/*
 * Shows a dialog listing sort options loaded from the database, lets the user pick one, and
 * reports the pick to the parent fragment or activity through SubjectSelectionListener.
 * showSubjectDialog packs the arguments, onCreate reads them, and onActivityCreated starts loader
 * 0. That loader's background task turns cursor rows from createCursor into SubjectItem entries
 * and, when a date row appears, appends thirteen month ranges. onLoadFinished wraps the list in
 * SubjectAdapter for the ListView. Clicking an entry toggles it and reports it, except for the
 * distance entry, which first passes the location permission and location lookup before
 * applySelection reports the remembered position.
 */
package com.velbevik.view.fragment.subject;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.download.DownloadItem;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.LocationPermissionFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SubjectListFragment extends LocationPermissionFragment implements  AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<ArrayList<SubjectListFragment.SubjectItem>> {
    /**
     * Dismisses any dialog already shown under this class's tag before showing a new one, so
     * repeated calls keep a single instance; the three values travel as fragment arguments so the
     * framework restores them when the fragment is recreated.
     */
    public static void showSubjectDialog(FragmentManager fm, int optionType, boolean isOnMyAccount, boolean onMyWay) {
        BaseDialogFragment.dismissDialog(fm, SubjectListFragment.class.toString());
        SubjectListFragment chooseDialog = new SubjectListFragment();

        final Bundle bundle = new Bundle();
        bundle.putInt("KY_CURRENT_SUBJECT", optionType);
        bundle.putBoolean("is_near_my_acco", isOnMyAccount);
        bundle.putBoolean("is_on_my_way", onMyWay);
        chooseDialog.setArguments(bundle);
        chooseDialog.show(fm, SubjectListFragment.class.toString());
    }

    /**
     * Copied from the arguments in onCreate; subjectId selects the rows that createCursor queries.
     */
    private int subjectId;
    private boolean nearMyAccount, onMyWay;
    private ListView listView;
    /**
     * Position of the distance entry clicked last, kept while the permission and location requests
     * run so applySelection can find the entry afterwards.
     */
    private int selectedPosition;

    /**
     * Read argument and assign data
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read arguments and save in fields
        final Bundle bundle = getArguments();
        // Without arguments the fields keep their defaults: subjectId 0 and both flags false.
        if (bundle != null) {
            subjectId = bundle.getInt("KY_CURRENT_SUBJECT");
            nearMyAccount = bundle.getBoolean("is_near_my_acco");
            onMyWay = bundle.getBoolean("is_on_my_way");
        }
    }

    /**
     * Init loader
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Init the loader
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * @param inflater           LayoutInflater
     * @param container          ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_view_v3, container);
    }

    private int darkTextColor;
    private int lightTextColor;

    /**
     * Resolve the text colors and set up the list view
     *
     * @param view               View
     * @param savedInstanceState Bundle
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cached here because getView reads them for every row: dark for enabled entries, light
        // for the rest.
        darkTextColor = ContextCompat.getColor(getContext(), R.color.darkGreyColor);
        lightTextColor = ContextCompat.getColor(getContext(), R.color.ultraLightGreyColor);

        listView = view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
    }

    /**
     * @param requestCode  int
     * @param permissions  String[]
     * @param grantResults int[]
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the request codes 51 and 5151 are handled; onItemClick asks with 51.
        if (requestCode != 51 && requestCode != 5151) {
            return;
        }

        // Only the first result is checked; a grant resumes the distance selection that the click
        // started.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            selectWithLocation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing dateFormat makes a later load build a fresh month format; the loader is
        // destroyed with the same id 0 it was created with.
        dateFormat = null;
        getLoaderManager().destroyLoader(0);
        adapter = null;
        listView = null;
    }

    @Override
    public final void onLocationResult(int code, int requester, Location location) {
        // Only answers the request made by selectWithLocation, which passes R.id.itemBtn1 as the
        // requester id, and only when a location arrived.
        if (R.id.itemBtn1 == requester && location != null) {
            applySelection();
        }
    }

    private void selectWithLocation() {
        // With no cached location, a location request is started and the selection waits for
        // onLocationResult; otherwise it is applied at once.
        if (LocationProvider.getInstance().getLastLocation() == null) {
            startLocationService(R.id.itemBtn1, true);
        } else {
            applySelection();
        }
    }

    private void applySelection() {
        // The adapter may be gone when a late location or permission callback arrives, in which
        // case the selection is dropped.
        if (adapter == null || isActivityUnavailable()) {
            return;
        }

        // Uses the selectedPosition stored by onItemClick before the permission flow began.
        final SubjectItem tag = adapter.getItem(selectedPosition);
        if (tag == null) {
            return;
        }
        // The toggle flips the shown state before the listener receives the entry's code, date
        // range and sort direction; the dialog then closes.
        tag.enabled = !tag.enabled;
        getListener().onSubjectChosen(tag.code, tag.startDate, tag.endDate, tag.ascending);
        dismiss();
    }

    /**
     * @return SubjectSelectionListener
     */
    public final SubjectSelectionListener getListener() {
        // The parent fragment takes precedence over the activity; null is returned when neither
        // implements the interface.
        if (getParentFragment() instanceof SubjectSelectionListener) {
            return (SubjectSelectionListener) getParentFragment();
        } else if (getActivity() instanceof SubjectSelectionListener) {
            return (SubjectSelectionListener) getActivity();
        }
        return null;
    }

    /**
     * @param parent   AdapterView<?>
     * @param view     View
     * @param position int
     * @param id       long
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final SubjectItem item = adapter.getItem(position);
        if (item == null) {
            return;
        }

        // Only the distance entry needs a location, so only it goes through the permission flow;
        // selectedPosition is saved first because the flow may finish in a later callback.
        if ("distance".equalsIgnoreCase(item.code)) {
            selectedPosition = position;
            // state of the location permission request
            final int locationState = this.requestLocationPermission(51);
            // A result of 1140 does nothing here; 1149 shows a dialog with a Settings button
            // asking to turn on location; any other result checks the permission and either shows
            // the GPS message or continues to the location lookup.
            switch (locationState) {
                case 1140:
                    break;
                case 1149:
                    AppNavigator.showProgressDialog(getActivity().getSupportFragmentManager(), getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1445, null);
                    break;
                default:
                    if (!AppUtils.hasLocationPermission(getContext())) {
                        AppNavigator.showProgressDialog(getChildFragmentManager(), getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings), R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings, null);
                    } else {
                        selectWithLocation();
                    }
                    break;
            }
        } else {
            // Any other entry needs no location and is reported right away.
            item.enabled = !item.enabled;
            getListener().onSubjectChosen(item.code, item.startDate, item.endDate, item.ascending);
            dismiss();
        }
    }

    /**
     * @return Loader<ArrayList<SubjectItem>>
     */
    @NonNull
    @Override
    public final Loader<ArrayList<SubjectItem>> onCreateLoader(int id, Bundle args) {
        // The task runs off the main thread and builds one SubjectItem list per load, which
        // onLoadFinished receives.
        return new AsyncTaskLoader<ArrayList<SubjectItem>>(getActivity()) {
            @Nullable
            @Override
            public final ArrayList<SubjectItem> loadInBackground() {
                final ArrayList<SubjectItem> items = new ArrayList<>();
                Cursor cursor = null;
                try {
                    final SubjectSelectionListener listener = getListener();
                    // The listener's current subject type decides which row starts out selected.
                    final String subType = listener.getSubjectType();
                    cursor = createCursor();
                    boolean hasDateSubject = false;
                    int dateSubjectSize = 0;
                    // Each row gives the count in column 0, the title in column 1 and the type in
                    // column 2.
                    while (cursor != null && cursor.moveToNext()) {
                        final int size = cursor.getInt(0);
                        final String type = cursor.getString(2);
                        final String url;
                        final boolean selected;
                        // For a date row, the main trip's date range is added as one entry, but
                        // only when the trip has dates.
                        if ("trip_dates".equalsIgnoreCase(type) || "ac_date".equalsIgnoreCase(type)) {
                            final Trip trip = Trip.getMain(SharePostDao.getInstance(SubjectListFragment.this.getContext()));
                            if (trip.hasDates()) {
                                url = cursor.getString(1);
                                selected = type.equalsIgnoreCase(subType);
                                final Date startDate = new Date(trip.startDate);
                                final Date endDate = new Date(trip.endDate);
                                final boolean ascending = cursor.getInt(cursor.getColumnIndex("ZSORTKEYCONFITEM_ZASCEND")) == 1;
                                items.add(new SubjectItem(type, url, size, selected, startDate, endDate, ascending));
                            }
                            // the first date subject ends the scan, the month entries follow it
                            hasDateSubject = true;
                            dateSubjectSize = size;
                            // Breaking here leaves the cursor on the date row, which the month
                            // loop below reads for its ascending flag.
                            break;
                        } else if (size > 0) {
                            url = cursor.getString(1);
                            selected = type.equalsIgnoreCase(subType);
                            final boolean ascending = cursor.getInt(cursor.getColumnIndex("ZSORTKEYCONFITEM_ZASCEND")) == 1;
                            items.add(new SubjectItem(type, url, size, selected, null, null, ascending));
                        }

                    }

                    // Without a date row the list holds only the non-date rows.
                    if (!hasDateSubject) {
                        return items;
                    }

                    // datePointer is the current instant and endDate becomes the last millisecond
                    // of the current month, so the first month entry runs from now rather than
                    // from the first of the month.
                    final Calendar calendar = Calendar.getInstance();
                    Date datePointer = calendar.getTime();

                    calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
                    calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
                    calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    Date endDate = calendar.getTime();
                    final Date startDate, endDate2;

                    // Resetting to now makes the month stepping below start from the current
                    // month.
                    calendar.setTime(datePointer);

                    startDate = listener.getStartDate();
                    endDate2 = listener.getEndDate();
                    // Thirteen entries cover the current month and the next twelve. Example:
                    // started on 15 March, the first entry runs from that instant to 31 March
                    // 23:59:59.999, the second from 1 April 00:00 to 30 April 23:59:59.999, and
                    // the last covers March of the following year.
                    for (int i = 0; i < 13; ++i) {
                        final Date startDate2 = datePointer; // start of the month
                        // Created lazily on the loader thread and kept in the field until
                        // onDestroy clears it.
                        if (dateFormat == null) {
                            dateFormat = AppUtils.getMonthYearFormat(SubjectListFragment.this.getContext());
                        }
                        final String year = dateFormat.format(datePointer);
                        // An entry is marked only when the current subject is ac_date and both its
                        // start and its end fall inside the listener's range. Example: with a
                        // chosen range of 1 April to 31 May, April and May are marked, while a
                        // first entry starting mid-March is not.
                        final boolean selected = "ac_date".equalsIgnoreCase(subType) && startDate != null && endDate2 != null && datePointer.compareTo(startDate) >= 0 && datePointer.compareTo(endDate2) <= 0 &&
                                endDate.compareTo(endDate2) <= 0 && endDate.compareTo(startDate) >= 0; // the month lies inside the chosen range

                        // Every month entry takes its flag from the date row the cursor stopped
                        // on.
                        final boolean ascending = cursor.getInt(cursor.getColumnIndex("ZSORTKEYCONFITEM_ZASCEND")) == 1;
                        items.add(new SubjectItem("ac_date", year, dateSubjectSize, selected, startDate2, endDate, ascending));

                        // The calendar still holds the previous entry's day; adding a month and
                        // then setting day 1 and the minimum time gives the first instant of the
                        // next month, whatever day the add lands on.
                        calendar.add(Calendar.MONTH, 1);
                        calendar.set(Calendar.DAY_OF_MONTH, 1); // set the first of next month
                        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
                        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
                        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
                        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
                        datePointer = calendar.getTime();

                        // The day is set from the maximum of the month now held, so 28, 29, 30 or
                        // 31 comes out right before the time fields are raised.
                        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)); // set the last day of that month
                        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
                        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
                        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
                        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
                        endDate = calendar.getTime();

                    }
                } catch (Exception error) {
                    // An error ends the scan, but the items gathered so far are still returned
                    // below.
                    AppUtils.logError(error, false);
                } finally {
                    // The cursor is closed whether the scan ends normally or by an exception.
                    AppUtils.closeCursor(cursor);
                }
                return items;
            }

            /**
             * Handles a request to start the Loader.
             */
            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                // forceLoad makes each start of the loader run a fresh query instead of waiting
                // for a content change.
                forceLoad();
            }
        };
    }

    /**
     * Returns the sort-key rows for subjectId; subclasses replace the query while keeping the
     * loader's row handling.
     */
    protected Cursor createCursor() {
        return com.velbevik.poi.SubjectItem.querySortKeys(SharePostDao.getInstance(getContext()), subjectId);
    }

    DateFormat dateFormat;

    /**
     * @param loader Loader
     * @param data   ArrayList<SubjectItem>
     */
    @Override
    public final void onLoadFinished(@NonNull Loader<ArrayList<SubjectItem>> loader, ArrayList<SubjectItem> data) {
        // The result is dropped when the view is destroyed or the activity is unavailable;
        // otherwise a new adapter replaces the old one.
        if (listView == null || isActivityUnavailable()) {
            return;
        }

        adapter = new SubjectAdapter(data, getContext());
        listView.setAdapter(adapter);
    }

    /**
     * @param loader Loader
     */
    @Override
    public final void onLoaderReset(@NonNull Loader<ArrayList<SubjectItem>> loader) {
        if (listView == null || isActivityUnavailable()) {
            return;
        }

        // Detaching the adapter releases the list before the loader's data goes away.
        listView.setAdapter(null);
        adapter = null;
    }

    //region ===Adapter===

    /**
     * @return boolean
     */
    @Override
    public final boolean isLocationRequired() {
        return true;
    }

    private ArrayAdapter<SubjectItem> adapter;

    public final class SubjectAdapter extends ArrayAdapter<SubjectItem> {

        public SubjectAdapter(List<SubjectItem> objects, Context context) {
            // Resource ids of 0 are passed because getView inflates its own row layout.
            super(context, 0, 0, objects);
        }

        /**
         * @return boolean
         */
        @Override
        public final boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * @param position int
         * @return boolean
         */
        @Override
        public final boolean isEnabled(int position) {
            return true;
        }

        /**
         * @param position int
         * @return long
         */
        @Override
        public final long getItemId(int position) {
            final SubjectItem item = getItem(position);
            // The entry's count serves as the item id, so ids repeat when counts match; -1 marks a
            // missing item.
            return item == null ? -1 : item.size;
        }

        /**
         * @param position    int
         * @param convertView View
         * @param parent      ViewGroup
         * @return View
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Rows are inflated once and their ViewHolder kept in the tag, so recycled rows skip
            // the view lookups.
            if (convertView == null) {
                convertView = ((LayoutInflater) parent.getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_view_v3_item_checked_only, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final SubjectItem object = getItem(position);
            holder.titleView.setText(object.url);
            holder.checkBox.setChecked(object.enabled);
            // Disabled entries show light text and an invisible toggle, which keeps its space so
            // the row layout does not shift.
            holder.titleView.setTextColor(object.enabled ? darkTextColor : lightTextColor);
            holder.checkBox.setVisibility(object.enabled ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
    //endregion

    public static final class ViewHolder {
        public TextView titleView;
        final ToggleButton checkBox;

        public ViewHolder(View view) {
            titleView = view.findViewById(R.id.itemBtn1);
            // This dark default is overwritten by getView for each bound entry.
            titleView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.darkGreyColor));
            checkBox = view.findViewById(R.id.checkVisiteIV);
        }
    }

    //region ===SubjectItem===

    public static final class SubjectItem extends DownloadItem {
        /**
         * Passed unchanged to onSubjectChosen; the dates stay null for rows that are not date
         * rows.
         */
        Date startDate, endDate;
        String code;
        boolean ascending;

        /**
         * @param code     String
         * @param title    String
         * @param size     int
         * @param enabled  boolean
         * @param ascending boolean
         */
        public SubjectItem(String code, String title, int size, boolean enabled, Date startDate, Date endDate, boolean ascending) {
            // The first DownloadItem argument is always empty here; title, count and enabled state
            // are held by the parent class.
            super("", title, size, enabled);
            this.startDate = startDate;
            this.endDate = endDate;
            this.code = code;
            this.ascending = ascending;
        }
    }
    //endregion

    public interface SubjectSelectionListener {
        Date getStartDate();

        Date getEndDate();

        String getSubjectType();

        void onSubjectChosen(String type, Date startDate, Date endDate, boolean ascending);
    }
}
