/*
 * Hosts the trip journal screen: a date strip child on top and, beneath it, either the paged entry
 * list or a map, picked by a session flag that the map toggle writes. Date changes from the strip,
 * the pager, returned activity results and saved entries all end in showJournalDate, which moves
 * the strip and the list to the same day. Edit mode hides the other header buttons and is passed
 * to the list. The share button starts hidden and appears only after a background check finds
 * active entries; its tag remembers that result so later checks are skipped.
 */
package com.velbevik.view.fragment.journal;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.guides.R;
import com.velbevik.poi.JournalStore;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.navigation.DateSelector;
import com.velbevik.view.component.calendar.JournalDateFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.BaseFragment;
import com.velbevik.view.fragment.dialog.checkin.CheckInDialogFragment;
import com.velbevik.view.fragment.login2.LoginFragment;
import com.velbevik.view.fragment.dialog.share.ShareJournalDialog;
import com.velbevik.view.fragment.dialog.share.ShareOptionsFragment;
import com.velbevik.view.fragment.map.tiles.TileJournalMapFragment;
import com.velbevik.view.fragment.map.google.JournalMapFragment;
import com.velbevik.view.journal.GuideTripJournalActivity;

import java.util.Date;

public class JournalContainerFragment
        extends BaseFragment
        implements View.OnClickListener, ShareOptionsFragment.ShareListener,
        CheckInDialogFragment.CheckInListener,
        LoginFragment.LoginSelectionListener, JournalSettingsDialog.DeleteListener,
        JournalNoteEditDialogFragment.OnEntrySavedListener,
        JournalPagerFragment.OnDateSelectedListener,
        JournalEntriesFragment.PageHost,
        DateSelector.DateSelectionListener, PublishJournalDialogFragment.OnPublishListener {
    /**
     * Prefix of the session flag key; every use appends the journal activity's class name.
     */
    private static final String IS_MAP_MODE = "IS_MAP_MODE";
    /**
     * Argument key for the date to show; switchContentView copies it into the child's new
     * arguments.
     */
    private static final String KEY_DATE_J = "KEY_DATE_J";
    private static final String ISEDITMODE = "isEditMode";
    /**
     * Key for the last saved journal date, written to app preferences and to the arguments alike.
     */
    private static final String KY_T_J_D = "KY_T_J_D";
    /**
     * Child tags: replaceFragment hides the child under one tag and shows or adds the other, and
     * lookups by these tags decide which child receives dates.
     */
    private static final String CURRENT_FRAGMENT_LIST = "CURRENT_FRAGMENT_LIST";
    private static final String CURRENT_FRAGMENT_MAP = "CURRENT_FRAGMENT_MAP";
    private View backButton;
    /**
     * Toggle button to switch between the list view and the map view.
     */
    private ToggleButton mapToggle;
    private TextView editButton;
    /**
     * True while the list is in edit mode; dismissOrFinish leaves edit mode before it ever closes
     * the journal.
     */
    private boolean editMode;
    private View settingsButton;
    /**
     * Its tag holds View.VISIBLE or View.GONE as set by setShareVisible and is read back as
     * remembered share availability.
     */
    private WaitingButton shareButton;
    /**
     * loadShareState treats this as still set only while the view is alive; onDestroy clears it.
     */
    private View shareJournalButton;
    /**
     * Set from a returned activity result and then saved in the session data as the last POI id.
     */
    private int poiId;
    private JournalDateFragment calendarFragment;

    @Override
    public final void onDateChanged(final long timestamp) {
        long date = timestamp;
        Bundle args = getArguments();
        if (args != null) {
            // A positive timestamp becomes the stored date; zero or less re-shows the stored one,
            // e.g. onDateChanged(0) shows the saved KEY_DATE_J, or 0 if none was saved. With null
            // arguments the value is used as given.
            if (date > 0) {
                args.putLong(KEY_DATE_J, date);

            } else {
                date = args.getLong(KEY_DATE_J);
            }
        }
        this.showJournalDate(date);
        // Rechecks share availability, unless the tag already marks it available.
        this.loadShareState();
    }

    @Override
    public final void onPageChanged(final int position) {
        // Keeps the strip's index in step with the pager; nothing happens before the strip and its
        // navigator exist.
        if (this.calendarFragment != null && this.calendarFragment.dateNavigator != null) {
            this.calendarFragment.dateNavigator.setCurrentIndex(position);
        }
    }

    @Override
    public final void onSelectionChanged(final int position) {
        updateChildFragment(position);
    }

    @Override
    public final void onNext(final int position) {
        updateChildFragment(position);
    }

    @Override
    public final void onPrevious(final int position) {
        updateChildFragment(position);
    }

    /**
     * Sends a strip index to whichever child is showing: the map gets the date at that index, the
     * list gets the page index. Returns quietly when that child has not been added yet.
     */
    private void updateChildFragment(final int position) {
        if (((BaseMtripActivity) getActivity()).getSessionData().getBoolean(
                IS_MAP_MODE + GuideTripJournalActivity.class.getName(), false)) {
            final Fragment fragment = getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
            if (fragment == null) {
                return;
            }

            getContext();
            AppConfig.load(getContext());
            // Repeats switchContentView's Google Maps check so the cast matches the map class
            // created there.
            if (AppUtils.isGoogleMapsInstalled(getContext())) {
                ((JournalMapFragment) fragment).showDate(this.calendarFragment.getDateAt(position));
            } else {
                ((TileJournalMapFragment) fragment).showDate(this.calendarFragment.getDateAt(position));
            }
        } else {
            final Fragment fragment = getChildFragmentManager().findFragmentByTag(CURRENT_FRAGMENT_LIST);
            if (fragment == null) {
                return;
            }
            ((JournalPagerFragment) fragment).setPage(position);
        }
    }

    @Override
    public final void onDateSelected(final long timestamp) {
        this.setCalendarDate(timestamp);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only this request code with data is handled; a missing "date" extra gives -1, which
            // is still saved and shown.
            if (requestCode == 249 && data != null) {
                final long date = data.getLongExtra("date", -1);
                this.saveJournalDate(date, false);

                // For this action the returned POI id must be positive; otherwise the method
                // returns before showing the date and before calling super.onActivityResult.
                if ("send_by_fbk".equalsIgnoreCase(data.getAction())) {
                    this.poiId = data.getIntExtra("ID_POI_KEY", -1);
                    if (this.poiId <= 0) {
                        return;
                    }
                    ((BaseMtripActivity) getActivity()).getSessionData()
                            .saveLastPoiId(this.poiId);
                }
                this.showJournalDate(date);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing view references lets callbacks that arrive later, such as loadShareState's
        // onPostExecute, see null and stop.
        this.calendarFragment = null;
        this.shareJournalButton = null;
        this.backButton = null;
        this.mapToggle = null;
        this.editButton = null;
        this.settingsButton = null;
        this.shareButton = null;
    }

    @Override
    public final void dismissOrFinish() {
        // The first back only leaves edit mode. Otherwise the saved tab and map-mode keys are
        // cleared, so the journal reopens in list mode, and the journal closes.
        if (this.editMode) {
            this.setEditMode(false);
        } else {
            this.appData.removeKeys(new String[]{"SELECTED_TAB_INDEX" + getClass().getName(),
                    IS_MAP_MODE + GuideTripJournalActivity.class.getName()});
            this.closeJournal();
        }
    }

    @Override
    public final void openCheckIn(final int id) {
        // Stores the check-in subject under a key built from the list activity's class name and
        // the loaded guide id, then starts that activity.
        if (this.isActivityGone()) {
            return;
        }
        final AppPreferences prefs =
                ((BaseMtripActivity) getActivity()).getSessionData();
        final String name = GuideBrowserCheckInListActivity.class.getName();
        AppConfig.load(getContext());
        prefs.writeInt("KY_CURRENT_SUBJECT_" + name + "_" + AppConfig.guideId,
                id);
        AppNavigator.startActivity(getActivity(),
                GuideBrowserCheckInListActivity.class, true);
    }

    private void setEditMode(final boolean enable) {
        // Editing hides every other header button. Leaving it restores them, shows share again
        // only when its tag marks it available, and starts a sync if sync is enabled.
        if (enable) {
            this.editButton.setText("T");
            this.mapToggle.setVisibility(View.GONE);
            this.shareButton.setVisibility(View.GONE);
            this.settingsButton.setVisibility(View.GONE);
            this.backButton.setVisibility(View.GONE);
        } else {
            this.mapToggle.setVisibility(View.VISIBLE);
            // A missing or unreadable tag falls back to View.GONE, so the button counts as hidden.
            if (StringUtils.parseIntOrDefault(this.shareButton.getTag(), View.GONE) == View.VISIBLE) {
                this.shareButton.setVisibility(View.VISIBLE);
            }
            this.editButton.setText(getString(R.string.edit_icon));
            this.settingsButton.setVisibility(View.VISIBLE);
            this.backButton.setVisibility(View.VISIBLE);
            SyncScheduler.startSyncIfEnabled(getContext());
        }
        // The flag is set before the list lookup so it holds even without a list child, e.g. while
        // the map is shown.
        this.editMode = enable;
        final Fragment fragment = getChildFragmentManager().findFragmentByTag(CURRENT_FRAGMENT_LIST);
        if (fragment == null) {
            return;
        }
        ((JournalPagerFragment) fragment).setEditMode(enable);
    }

    private void closeJournal() {
        final Fragment parent = getParentFragment();
        // Inside a dialog the dialog is dismissed; otherwise the activity navigates back.
        if (parent instanceof DialogFragment) {
            ((DialogFragment) parent).dismiss();
        } else {
            ((BaseMtripActivity) getActivity()).onBackNavigate();
        }
    }

    @Override
    public final void onEntrySaved(final String id, final long entryDate, final boolean showToast) {
        // Saves the date, moves the strip and list to it, then rechecks share availability, in
        // that order.
        this.saveJournalDate(entryDate, showToast);
        this.showJournalDate(entryDate);
        this.loadShareState();
    }

    private void saveJournalDate(final long journalDate, final boolean showToast) {
        AppPreferences.getInstance(getContext()).setLong(KY_T_J_D, journalDate);

        // Arguments may be null here, unlike in switchContentView.
        if (getArguments() != null) {
            getArguments().putLong(KY_T_J_D, journalDate);
        }
        if (showToast) {
            this.showAddedToast();
        }
    }

    private void showJournalDate(final long timestamp) {
        // Does nothing once the activity is gone. The strip always moves; the list follows only if
        // it has been added.
        if (this.isActivityGone()) {
            return;
        }
        this.setCalendarDate(timestamp);
        final JournalPagerFragment fragment = (JournalPagerFragment) this.getChildFragmentManager().findFragmentByTag(CURRENT_FRAGMENT_LIST);
        if (fragment != null) {
            fragment.navigateToDate(timestamp, false);
        }
    }

    private void showAddedToast() {
        GuideUtils.showShortToastRes(getActivity(), R.string.Added_to_your_Journal);
    }

    private void setCalendarDate(final long time) {
        // A no-op before onViewCreated sets the strip and after onDestroy clears it.
        if (this.calendarFragment != null)
            this.calendarFragment.loadDate(new Date(time));
    }

    private void setShareVisible(final Boolean show) {
        // The tag keeps availability apart from visibility, because edit mode hides the button
        // without changing whether sharing is available.
        shareButton.setTag(show ? View.VISIBLE : View.GONE);
        shareButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void confirm() {
        this.closeJournal();
    }

    @Override
    public final void onShareAvailable() {
        this.setShareVisible(true);
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.guide_trip_journal_view_fragment,
                container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reuses a strip child restored under its class-name tag; a new one is given this
        // fragment's arguments.
        this.calendarFragment = (JournalDateFragment) getChildFragmentManager()
                .findFragmentByTag(JournalDateFragment.class.toString());
        if (this.calendarFragment == null) {
            this.calendarFragment = new JournalDateFragment();
            this.calendarFragment.setArguments(getArguments());
        }
        final FragmentTransaction transaction =
                getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.journal_date_container, this.calendarFragment,
                JournalDateFragment.class.toString());
        transaction.commit();
        this.backButton = view.findViewById(R.id.backBtn);
        this.backButton.setOnClickListener(this);
        this.settingsButton = view.findViewById(R.id.settingsIV);
        this.settingsButton.setOnClickListener(this);
        this.editButton = view.findViewById(R.id.editBtnTV);
        this.editButton.setOnClickListener(this);
        this.mapToggle = view.findViewById(R.id.mapBtn);
        this.mapToggle.setOnClickListener(this);
        this.shareJournalButton = view.findViewById(R.id.shareJournalBtn);
        this.shareButton = view.findViewById(R.id.waitingShareJournalBtn);
        // Stays hidden until the share check in loadShareState reports active entries.
        shareButton.setVisibility(View.GONE);
        shareButton.setAutoEndLoading(false);
        shareButton.setOnClickListener(new ContainerShareClickListener(this));
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the views exist: starts the share check, restores the toggle from the session
        // flag and shows the matching child.
        this.loadShareState();
        this.mapToggle.setChecked(
                ((BaseMtripActivity) getActivity()).getSessionData().getBoolean(
                        IS_MAP_MODE + GuideTripJournalActivity.class.getName(), false));
        this.switchContentView(this.mapToggle.isChecked());
    }

    private void loadShareState() {
        // The share button is already known to be available.
        if (StringUtils.parseIntOrDefault(this.shareButton.getTag(), View.GONE) == View.VISIBLE) {
            return;
        }
        // The query runs off the main thread; any exception is logged and counts as no entries.
        new AsyncTask() {

            private Boolean queryHasEntries() {
                try {
                    return JournalStore.hasActiveEntries(SharePostDao.getInstance(getContext()));
                } catch (final Exception e) {
                    AppUtils.logError(e, false);
                }
                return false;
            }

            @Override
            protected Object doInBackground(final Object[] voids) {
                return this.queryHasEntries();
            }

            @Override
            protected void onPostExecute(final Object empty) {
                final Boolean result = (Boolean) empty;
                super.onPostExecute(result);

                // The result is dropped when the activity is gone or onDestroy already cleared the
                // views.
                if (JournalContainerFragment.this.isActivityGone()
                        || JournalContainerFragment.this.shareJournalButton == null) {
                    return;
                }
                JournalContainerFragment.this.setShareVisible(result);
            }
        }.execute();
    }

    private void switchContentView(final boolean isMapMode) {
        // Each switch builds fresh child arguments: the stored date, replaced by the strip's
        // selected date when one exists; the list also receives the current edit mode. A child
        // already under its tag is reused, otherwise a new one is made.
        final Bundle args = new Bundle();
        args.putLong(KEY_DATE_J, this.getArguments().getLong(KEY_DATE_J));
        final FragmentManager manager = this.getChildFragmentManager();
        Fragment fragment;
        if (isMapMode) {
            this.editButton.setVisibility(View.GONE);
            fragment = manager.findFragmentByTag(CURRENT_FRAGMENT_MAP);
            if (fragment == null) {
                getContext();
                AppConfig.load(getContext());
                // Which map class is used depends on whether Google Maps is installed.
                if (AppUtils.isGoogleMapsInstalled(getContext())) {
                    fragment = new JournalMapFragment();
                } else {
                    fragment = new TileJournalMapFragment();
                }
            }
            if (this.calendarFragment != null && this.calendarFragment.getSelectedDate() != null) {
                args.putLong(KEY_DATE_J, this.calendarFragment.getSelectedDate()
                        .getTime());
            }
            fragment.setArguments(args);
            this.replaceFragment(fragment, CURRENT_FRAGMENT_MAP, true);
        } else {
            this.editButton.setVisibility(View.VISIBLE);
            fragment = manager.findFragmentByTag(CURRENT_FRAGMENT_LIST);
            if (fragment == null) {
                fragment = new JournalPagerFragment();
            }
            args.putBoolean(ISEDITMODE, this.editMode);
            if (this.calendarFragment != null && this.calendarFragment.getSelectedDate() != null) {
                args.putLong(KEY_DATE_J, this.calendarFragment.getSelectedDate()
                        .getTime());
            }
            fragment.setArguments(args);
            this.replaceFragment(fragment, CURRENT_FRAGMENT_LIST, false);
        }
    }

    /**
     * The other child is hidden, not removed, so it keeps its state for the next switch; an added
     * child is shown, a new one added. Pending transactions run at once so the findFragmentByTag
     * calls in updateChildFragment, which onClick makes right after a switch, see the new child.
     */
    private void replaceFragment(final Fragment fragment, final String tag, final boolean mapMode) {
        Fragment toRemove;
        if (mapMode) {
            toRemove = getChildFragmentManager().findFragmentByTag(CURRENT_FRAGMENT_LIST);
        } else {
            toRemove = getChildFragmentManager().findFragmentByTag(CURRENT_FRAGMENT_MAP);
        }
        final FragmentTransaction transaction =
                this.getChildFragmentManager().beginTransaction();
        if (toRemove != null && !toRemove.isHidden()) {
            transaction.hide(toRemove);
        }
        if (!fragment.isAdded()) {
            transaction.add(R.id.fragment_container, fragment, tag);
        } else {
            transaction.show(fragment);
        }
        transaction.commit();
        this.getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.backBtn:
                this.closeJournal();
                break;
            case R.id.editBtnTV:
                this.setEditMode(!this.editMode);
                break;
            case R.id.settingsIV:
                JournalSettingsDialog.showSettings(this.getChildFragmentManager());
                break;
            case R.id.shareJournalBtn:
                ShareJournalDialog.show(this.getChildFragmentManager());
                break;
            // Saves the toggle as the session flag, swaps the child, then pushes the strip's
            // current index so the new child shows the same day; -1 is sent when the navigator is
            // missing.
            case R.id.mapBtn:
                ((BaseMtripActivity) getActivity()).getSessionData()
                        .writeBoolean(IS_MAP_MODE + GuideTripJournalActivity.class.getName(),
                                this.mapToggle.isChecked());
                this.switchContentView(this.mapToggle.isChecked());
                this.updateChildFragment(this.calendarFragment.dateNavigator
                                == null ? -1 : this.calendarFragment.dateNavigator
                                .getCurrentIndex());
                break;
            default:
                break;
        }
    }

    @Override
    public final void onLoaded() {}

    /** The publish dialog opened after a login (onLoginResult) reports here: the list syncs as after its own publish. */
    @Override
    public final void onJournalPublished() {
        // Does nothing when the list child was never added, e.g. while only the map has been
        // shown.
        final Fragment fragment = getChildFragmentManager().findFragmentByTag(CURRENT_FRAGMENT_LIST);
        if (fragment != null) {
            ((JournalPagerFragment) fragment).onJournalPublished();
        }
    }

    @Override
    public final void onLoginResult(final int request, final int result) {
        // Only result code 53 with a stored account opens the publish dialog, as a child, so its
        // publish event comes back to onJournalPublished.
        if (result == 53
                && AppPreferences.hasAccount(getContext())) {
            PublishJournalDialogFragment.showDialog(this.getChildFragmentManager());
        }
    }

    /**
     * Opens the share dialog; used by the waiting share button.
     */
    void openShareDialog() {
        // Opens the same dialog that the share case in onClick opens.
        ShareJournalDialog.show(this.getChildFragmentManager());
    }
}
