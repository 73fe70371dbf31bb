/*
 * A full-screen settings dialog that lists ancillary subjects, each with a geofence switch, plus a
 * tracking-radius seek bar and a save button. A loader (id 1) queries the subjects in the
 * background, and onLoadFinished installs a GeofenceAdapter over the result. Flipping a row writes
 * the new state to the database and then re-evaluates the save button. The save button is enabled
 * only while guide subjects exist and the radius is above 0. Saving goes through enableGeofence:
 * it requests location permission, stores the geofence flags, starts LocationService, notifies a
 * GeofenceSettingsListener and dismisses.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.guides.R;
import com.velbevik.poi.SubjectItem;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.LocationUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.SwitchButtonSmall;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;

import java.util.ArrayList;

public class GeofenceSettingsFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<ArrayList<GeofenceSettingsFragment.GeofenceItem>> {

    /**
     * Wraps the list delivered by the loader without copying it. Toggles change the GeofenceItem
     * objects in that list directly.
     */
    final class GeofenceAdapter extends RecyclerView.Adapter {

        /**
         * The row and its switch share one click handler. itemId and cursorPosition are copied
         * from the item on every bind.
         */
        final class GeofenceItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final TextView titleView;
            final SwitchButtonSmall activeSwitch;
            int itemId;
            int cursorPosition;

            public GeofenceItemViewHolder(View itemView) {
                super(itemView);

                titleView = (TextView) itemView.findViewById(R.id.titleTV);
                activeSwitch = (SwitchButtonSmall) itemView.findViewById(R.id.activeSB);
                activeSwitch.setOnClickListener(this);
                itemView.setOnClickListener(this);
            }

            @Override
            public final void onClick(View v) {

                // A holder that was never bound keeps itemId 0, and an item whose id was never set
                // has -1. Clicks on either are ignored.
                if (this.itemId <= 0)
                    return;

                // The item is looked up by the holder's current adapter position. getItem returns
                // null for a position outside the list, including -1.
                final GeofenceItem item = GeofenceAdapter.this.getItem(getAdapterPosition());
                if (item == null) {
                    return;
                }

                // The in-memory flag and the switch change at once; the database write follows in
                // the background.
                item.active = !item.active;
                activeSwitch.setChecked(item.active);
                titleView.setEnabled(item.active);

                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            // Update changes to DB
                            StringBuilder sql = new StringBuilder();
                            // Writes 1 or 0 to ZAGEOFENCEACTIVE for the subject row with this id.
                            // For example, id 42 being turned off gives "update zsubject set
                            // ZAGEOFENCEACTIVE=0 where zidmtrip =42".
                            sql.append("update zsubject set ZAGEOFENCEACTIVE=").append(item.active ? 1 : 0).append(" where zidmtrip =").append(item.id);
                            SharePostDao.getInstance(getContext()).execSql(sql.toString());

                            // After the write, whether any guide subjects exist is recomputed.
                            // That result drives the save button, and it is false on any
                            // exception.
                            final boolean hasGuide = SubjectItem.hasGuideSubjects(SharePostDao.getInstance(getContext()));

                            return hasGuide;
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean retVal) {
                        super.onPostExecute(retVal);
                        // views can be null in some case
                        if (isActivityUnavailable())
                            return;
                        // Uses the same rule as updateSaveButton: guide subjects must exist and
                        // the radius must be above 0.
                        if (saveButton != null && retVal != null && radiusSeekBar != null) {
                            saveButton.setEnabled(retVal && radiusSeekBar.getProgress() > 0);
                        }
                    }

                }.execute();

            }
        }
        private final ArrayList<GeofenceItem> items;

        private GeofenceAdapter(ArrayList<GeofenceItem> items) {
            this.items = items;
        }

        /**
         * Returns null for a negative position, a position past the end, or a null list, so
         * callers only need a null check.
         */
        final GeofenceItem getItem(int position) {

            if (position >= 0 && this.items != null && position < this.items.size()) {
                return this.items.get(position);
            } else {
                return null;
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.geofence_notification_settings_item, parent, false);
            return new GeofenceItemViewHolder(itemView);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            GeofenceItem item = this.getItem(position);
            if (item == null) {
                return;
            }

            GeofenceItemViewHolder itemHolder = (GeofenceItemViewHolder) holder;

            // Re-enables the fragment's root view on every bind.
            GeofenceSettingsFragment.this.getView().setEnabled(true);

            itemHolder.cursorPosition = item.cursorPosition;

            itemHolder.titleView.setText(item.title);
            itemHolder.itemId = item.id;
            itemHolder.activeSwitch.setChecked(item.active);
            itemHolder.titleView.setEnabled(item.active);
        }

        /**
         * Uses the subject id as the item id, or -1 when the position has no item.
         */
        @Override
        public final long getItemId(int position) {
            GeofenceItem item = this.getItem(position);
            return item != null ? item.id : -1;
        }

        @Override
        public final int getItemCount() {
            return this.items != null ? this.items.size() : 0;
        }

        @Override
        public final int getItemViewType(int position) {
            // Every row reports the same view type, 30, so any holder can be reused for any row.
            return 30;
        }

    }

    /**
     * One row from the subject query. id stays -1 until the loader assigns it, and active mirrors
     * ZAGEOFENCEACTIVE being 1.
     */
    public static final class GeofenceItem {
        public int id = -1;
        public int cursorPosition;
        String title;
        public boolean active;
    }

    /**
     * enableGeofence looks for this first on the parent fragment and then on the activity.
     */
    public interface GeofenceSettingsListener {
        void onGeofenceEnabled();
    }

    private StickyListHeadersRecyclerGridView recyclerView;

    private SeekBar radiusSeekBar;
    private View saveButton;

    /**
     * Any dialog already shown under this class's tag is dismissed first, so repeated calls leave
     * only the new full-screen instance.
     */
    public static void show(FragmentManager fm) {
        dismissDialog(fm, GeofenceSettingsFragment.class.toString());

        GeofenceSettingsFragment newGeofenceSettingsFragment = new GeofenceSettingsFragment();
        newGeofenceSettingsFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle geofenceBundle = new Bundle();
        newGeofenceSettingsFragment.setArguments(geofenceBundle);
        newGeofenceSettingsFragment.show(fm, GeofenceSettingsFragment.class.toString());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.trackScreen("Geofence setting");

        // Runs before the loader starts. The save button's state depends on a database check, not
        // on the list.
        updateSaveButton();

        final LoaderManager lm = getLoaderManager();
        // Loader id 1 is the same id that onDestroy destroys, and this fragment receives its
        // callbacks.
        lm.initLoader(1, null, this);

    }

    /**
     * Checks hasGuideSubjects in the background, then enables saving only when that is true and
     * the seek bar is above 0. For example, progress 0 disables the button even when guide
     * subjects exist.
     */
    private void updateSaveButton() {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return SubjectItem.hasGuideSubjects(SharePostDao.getInstance(getContext()));
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean retVal) {
                super.onPostExecute(retVal);
                if (isActivityUnavailable()) {
                    return;
                }

                if (saveButton != null && retVal != null && radiusSeekBar != null) {
                    saveButton.setEnabled(retVal && radiusSeekBar.getProgress() > 0);
                }
            }

        }.execute();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.geofence_notification_settings, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.backBtn).setOnClickListener(new DismissClickListener(this));

        saveButton = view.findViewById(R.id.saveBtn);
        saveButton.setOnClickListener(new SaveClickListener(this));

        recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);

        UtilsRecyclerView.setup(recyclerView, getContext(), false, 2);

        View trackRangeLL = view.findViewById(R.id.trackRangeLL);

        trackRangeLL.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ultraLightGreyBkgColor));

        radiusSeekBar = (SeekBar) view.findViewById(R.id.itemSB);
        final TextView itemName = (TextView) view.findViewById(R.id.itemName);

        // The radius is stored as a float, with a default of 500, and truncated to int; 750.9
        // becomes 750. Because setMax(1000) comes first, a stored value above 1000 appears as 1000
        // on the bar, while the label still shows the stored value.
        final int metric = (int) AppPreferences.getInstance(getContext()).readFloat("GEOFENCE_RADIUS_KEY", 500.0F);

        final boolean isItMetric = AppPreferences.isMetricDistance(getContext());

        // The label is the tracking-radius text followed by the distance, formatted in metric or
        // imperial units according to the user's preference.
        itemName.setText(String.format("%s: %s", getString(R.string.Tracking_Radius), LocationUtils.formatDistance(getContext(), metric, isItMetric)));

        radiusSeekBar.setMax(1000);
        radiusSeekBar.setProgress(metric);
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Receive when start/stop touch seekbar

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {

            }


            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                // The radius is saved only when the touch ends, not on every change. The save
                // button is then re-evaluated, because a radius of 0 disables it.
                AppPreferences.getInstance(getContext()).writeFloat("GEOFENCE_RADIUS_KEY", (float) seekBar.getProgress());
                itemName.setText(String.format("%s: %s", getString(R.string.Tracking_Radius), LocationUtils.formatDistance(getContext(), seekBar.getProgress(), isItMetric)));

                updateSaveButton();

            }

            // Receive when seekbar position changed

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the bar live, including during a drag before anything is
                // saved.
                itemName.setText(String.format("%s: %s", getString(R.string.Tracking_Radius), LocationUtils.formatDistance(getContext(), seekBar.getProgress(), isItMetric)));

            }
        });
    }

    /**
     * Handles the result code from requestLocationPermission(51). With 1149, a dialog asks the
     * user to turn on the location permission in settings, with message id 1445. With 1140,
     * nothing more happens here. Any other code goes on to the permission check below.
     */
    final void enableGeofence() {

        switch (requestLocationPermission(51)) {
            case 1149:
                AppNavigator.showProgressDialog(getActivity().getSupportFragmentManager(), getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1445, null);
                return;
            case 1140:
                return;
            default:

                if (AppUtils.hasLocationPermission(getContext())) {

                    Analytics.logEvent("Actived geofence");

                    final AppPreferences pref = AppPreferences.getInstance(getContext());
                    // Geofencing is marked active and the issue flag is cleared before the service
                    // starts. LocationService then receives both extras in the intent.
                    pref.writeBoolean("IS_GEOFENCE_ACTIVED", true);
                    pref.writeBoolean("IS_GEOFENCE_AS_ISSUE", false);

                    Intent intent = new Intent(getActivity(), LocationService.class);
                    intent.putExtra("fbMode", 233342343);
                    intent.putExtra("LOCATION_SERVICE_REQUEST_CODE", 399221);

                    getActivity().startService(intent);

                    // The listener is notified before dismiss, while getParentFragment and
                    // getActivity are still available.
                    if (getParentFragment() instanceof GeofenceSettingsListener) {
                        ((GeofenceSettingsListener) getParentFragment()).onGeofenceEnabled();
                    } else if (getActivity() instanceof GeofenceSettingsListener) {
                        ((GeofenceSettingsListener) getActivity()).onGeofenceEnabled();
                    }

                    dismiss();

                } else {
                    // Permission is still missing, so a message is shown through the child
                    // fragment manager, using the same string resource as its message id.
                    AppNavigator.showProgressDialog(getChildFragmentManager(), getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings), R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings, null);
                }
                break;
        }

    }

    /**
     * Request codes 51 and 5151 are handled the same way. A grant retries enableGeofence. An empty
     * result or a denial shows the settings prompt with id 1445. Any other code goes to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 51:
            case 5151: {
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    enableGeofence();
                } else {
                    ((BaseMtripActivity) getActivity()).showDialog(getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1445);
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys loader 1 started in onActivityCreated. The view fields are then cleared, so
        // late AsyncTask callbacks skip their work through their null checks.
        final LoaderManager lm = getLoaderManager();
        lm.destroyLoader(1);

        saveButton = null;
        radiusSeekBar = null;

        if (this.recyclerView != null) {
            this.recyclerView = null;
        }
    }

    @Override
    public final Loader<ArrayList<GeofenceItem>> onCreateLoader(int id, Bundle args) {
        // Builds the item list in the background from the ancillary-subject cursor, closing the
        // cursor in the finally block whether or not the query succeeds.
        return new AsyncTaskLoader<ArrayList<GeofenceItem>>(getActivity()) {
            @Override
            public final ArrayList<GeofenceItem> loadInBackground() {

                ArrayList<GeofenceItem> items = new ArrayList<GeofenceItem>();

                Cursor mCursor = null;
                try {

                    mCursor = SubjectItem.queryAncillarySubjects(SharePostDao.getInstance(GeofenceSettingsFragment.this.getContext()));

                    // A failure on one row is logged and only that row is skipped. A failure of
                    // the query itself still returns the items gathered so far.
                    while (mCursor != null && mCursor.moveToNext()) {

                        try {
                            int subjectId = mCursor.getInt(mCursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));

                            // Subjects with an id of 900000 or more are left out of the list.
                            if (subjectId >= 900000)
                                continue;

                            GeofenceItem item = new GeofenceItem();

                            // The item is active only when the column holds exactly 1; any other
                            // value counts as inactive.
                            item.active = mCursor.getInt(mCursor.getColumnIndex("ZAGEOFENCEACTIVE")) == 1 ? true : false;

                            item.cursorPosition = mCursor.getPosition();
                            item.id = subjectId;
                            item.title = mCursor.getString(mCursor.getColumnIndex("ZSUBJECT_TRANSLATION"));
                            items.add(item);
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }
                    }

                } catch (Exception e) {
                    AppUtils.logError(e, false);
                } finally {
                    AppUtils.closeCursor(mCursor);
                }
                return items;
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();

                // forceLoad on every start means the list is queried again each time the loader is
                // started.
                forceLoad();
            }

        };
    }

    @Override
    public final void onLoadFinished(Loader<ArrayList<GeofenceItem>> loader, ArrayList<GeofenceItem> data) {
        if (isActivityUnavailable())
            return;

        // Each result gets a new adapter, and a null result clears the list.
        if (data != null) {
            GeofenceAdapter adapter = new GeofenceAdapter(data);
            recyclerView.setAdapter(adapter);
        } else {
            recyclerView.setAdapter(null);
        }

    }

    @Override
    public final void onLoaderReset(Loader<ArrayList<GeofenceItem>> loader) {
        if (isActivityUnavailable())
            return;

        // The adapter is cleared so the list no longer holds the data from the reset loader.
        recyclerView.setAdapter(null);
    }

}
