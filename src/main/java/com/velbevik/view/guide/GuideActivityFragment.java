/*
 * Drives the guide home screen. Loader 0 builds a cursor of guide rows in the background from
 * SharePostDao, and onLoadFinished puts it into a GuideRowAdapter. Row clicks reach
 * actionCallback, which dispatches first on the row's tag type and then on its position. Dialog
 * and settings callbacks call reloadGuideData, which restarts loader 0 so the list reflects the
 * change. The scroll offset is saved in onPause and restored once, after the next non-empty load,
 * through a ScrollStateRestorer posted on the scroll view. The views must exist before the loader
 * delivers, because onLoadFinished drops results while recyclerView is null.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.samples.vision.barcodereader.BarcodeCaptureActivity;
import com.google.android.gms.vision.barcode.Barcode;
import com.velbevik.AppNavigator;
import com.velbevik.api.GuideCatalog;
import com.velbevik.cursor.GuideActions;
import com.velbevik.cursor.GuideLauncher;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.dao.services.LocationService;
import com.velbevik.guides.R;
import com.velbevik.poi.SubjectItem;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.CityAreaSelectorFragment;
import com.velbevik.view.component.NestedScrollViewParallaxAnim;
import com.velbevik.view.component.OnClickWhenDisableLinearLayout;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.AlertFragment;
import com.velbevik.view.fragment.dialog.GeofenceSettingsFragment;
import com.velbevik.view.fragment.dialog.ItemSelectFragment;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.PoiDetailFragment;
import com.velbevik.view.fragment.dialog.picker.ListPickerDialog;
import com.velbevik.view.fragment.dialog.provider.ProviderOwnerDialog;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.dialog3.SyncDialog;
import com.velbevik.view.fragment.setting.CurrencyConverterDialog;
import com.velbevik.view.guide.task.LoadGuidesTask;
import com.velbevik.view.guide.task.LoadLocalInfoTask;
import com.velbevik.view.loader.CursorAsyncLoader;
import com.velbevik.view.navigation.TextDisplayHolder;

import java.util.Date;

public class GuideActivityFragment extends BaseMtripFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks, TextDisplayHolder.NameEditCallback,
        AlertFragment.AlertListener, ItemSelectFragment.ItemSelectListener, PoiDetailFragment.PoiDetailCallback, GeofenceSettingsFragment.GeofenceSettingsListener,
        ListPickerDialog.ListPickerListener, ProviderOwnerDialog.ProviderOwnerListener, SyncDialog.SyncListener {

    /**
     * Public so that other code can reach the AR button. Clicks go to onClick, and its
     * onDisabledClick callback goes to AugmentedRealityPermissionCheck.
     */
    public OnClickWhenDisableLinearLayout augmentedRealityButton;
    NestedScrollView scrollView;
    private GuideRowAdapter adapter;
    private StickyListHeadersRecyclerGridView recyclerView;

    /**
     * Handles clicks on adapter rows. The tag-type checks are case-insensitive and run before the
     * position switch, so a row with a matching tag never reaches the position cases. onDestroy
     * sets this field to null.
     */
    private GuideRowAdapter.OnGuideClickListener actionCallback = new GuideRowAdapter.OnGuideClickListener() {
        @Override
        public void onGeofenceToggled() {
            // An active geofence is switched off, otherwise its settings are shown
            if (appData.getBoolean("IS_GEOFENCE_ACTIVED", false)) {
                // Clearing the flag and then starting LocationService lets the service observe the
                // new state. The reload redraws the geofence row.
                appData.writeBoolean("IS_GEOFENCE_ACTIVED", false);
                getActivity().startService(new Intent(getActivity(), LocationService.class));
                reloadGuideData();
                return;
            }
            GeofenceSettingsFragment.show(getChildFragmentManager());
        }

        @Override
        public void onSubjectClicked(int position, String guideName, String tagType, int idCategoryTitle) {

            Context context = getContext();

            if ("ancillary_article_category".equalsIgnoreCase(tagType)) {
                GuideTasks.showLanguageDialog(GuideActivityFragment.this, idCategoryTitle);
                return;
            }

            if ("ancillary_article_list".equalsIgnoreCase(tagType)) {
                AppNavigator.showResultDialog(getChildFragmentManager(), guideName, String.valueOf(idCategoryTitle), null, 100);
                return;
            }

            if ("ancillary_article".equalsIgnoreCase(tagType)) {
                new ArticleLoadTask(idCategoryTitle, GuideActivityFragment.this, guideName).execute();
                return;
            }

            // Request code 844 is matched in onActivityResult, which reads the scanned barcode.
            if ("QR_CODE_SCANNER".equalsIgnoreCase(tagType)) {
                com.velbevik.tools.AnalyticsTracker.trackEvent("QR code", "open", "guide_page", false, false, context);
                Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);

                startActivityForResult(intent, 844);
                return;
            }

            if ("GEOFENCE".equalsIgnoreCase(tagType)) {
                GeofenceSettingsFragment.show(getChildFragmentManager());
                return;
            }

            if ("ZANCILLARY".equalsIgnoreCase(tagType)) {
                BaseMtripActivity parentActivity = (BaseMtripActivity) getActivity();
                FragmentManager fragmentManager = getChildFragmentManager();

                new LinkResolveTask(parentActivity, idCategoryTitle, fragmentManager, position).execute();
                return;
            }

            // The tag has the form "<kind>###<id>". For example, "tag###42" splits into ["tag",
            // "42"] and opens guide 42, and "article###7" shows article 7. A non-numeric id throws
            // NumberFormatException. "tag###" splits to a single element, so reading actions[1]
            // throws. Any other kind returns without acting.
            if (!StringUtils.isEmpty(tagType) && tagType.toLowerCase().contains("###")) {
                String[] actions = tagType.split("###");
                int id = Integer.valueOf(actions[1]);
                if (actions[0].toLowerCase().startsWith("tag")) {
                    GuideTasks.openGuide((BaseMtripActivity) getActivity(), id, position);
                } else if (actions[0].toLowerCase().startsWith("article")) {
                    GuideTasks.showArticle((BaseMtripActivity) getActivity(), id);
                }
                return;
            }

            if ("coupon".equalsIgnoreCase(tagType)) {
                new GuideStatusTask(position, GuideActivityFragment.this).execute();
                return;
            }

            AppPreferences preferences = AppPreferences.getInstance(context);
            // These positions are fixed action codes rather than guide ids. Positive positions
            // that match no case are treated as guide ids by the default branch.
            switch (position) {
                case -5:
                    CurrencyConverterDialog.showDialog(GuideActivityFragment.this.getFragmentManagerSafe());
                    return;

                case 900003:
                case 900012:
                    GuideTasks.showLanguageDialog(GuideActivityFragment.this, idCategoryTitle);
                    return;

                case 900009:
                    AppConfig.load(context);
                    showInfoMessage(AppConfig.getValue(context, AppConfig.guideId));
                    return;

                case 900014:
                    // Each guard exits silently. The download check shows a wait message instead
                    // of syncing, and without the background location permission nothing is shown.
                    if (showNoInternet() && !hasActiveTrip()) {
                        if (DownloadManadgerCTIntentService.isDownloading(((BaseMtripActivity) getActivity()).getApplicationContext())) {
                            ((BaseMtripActivity) getActivity()).showInfo(R.string.Please_wait_while_the_app_downloads_the_travel_content_for_100_POURCENT__offline_access__);
                        } else {
                            if (GuideActivityFragment.this == null || isActivityGone() || !((BaseMtripActivity) getActivity()).getBackgroundLocationPermission()) {
                                break;
                            }

                            boolean networkConnected = AppUtils.isNetworkConnected(GuideActivityFragment.this.getContext());
                            android.content.Context context1;

                            if (!networkConnected) {
                                context1 = GuideActivityFragment.this.getContext();

                                // Without a connection, a dialog with a retry button is shown
                                // under code 14778. With a connection, the sync dialog opens, and
                                // its onUpToDate callback reloads the list.
                                MessageDialog.showWithTitle(GuideActivityFragment.this.getFragmentManagerSafe(), KeyboardUtils.getDialogTitle(context1),
                                        GuideActivityFragment.this.getString(R.string.try_again),
                                        GuideActivityFragment.this.getString(R.string.You_are_not_connected_to_the_Internet),
                                        GuideActivityFragment.this.getString(R.string.A_connection_to_the_Internet_is_required_to_update_the_mTrip_guide__),
                                        14778);
                            } else {
                                SyncDialog.show(GuideActivityFragment.this.getChildFragmentManager());
                            }
                        }
                    }
                    return;

                case 900013:
                    break;

                case 900006:
                    BaseMtripActivity activity = (BaseMtripActivity) getActivity();

                    // The provider/owner dialog opens only when showUpgradeDialog returns false.
                    if (!activity.showUpgradeDialog()) {
                        ProviderOwnerDialog.show(getChildFragmentManager());
                    }
                    break;

                case 900007:
                    AppNavigator.openIAMtrip(getActivity(), false);
                    break;

                default:
                    // Zero and negative positions that match no case are ignored.
                    if ((position <= 0)) {
                        return;
                    }

                    if (position == 900001) {
                        // Action on favorite item click
                        GuideLauncher.openFavoriteList(getActivity());
                        return;
                    }

                    // AppConfig.load runs before guideId is read. Keys look like
                    // "optComp_new_startdate_1000_12_<appCode>" for position 12.
                    AppConfig.load(context);
                    String start = "optComp_new_startdate_1000_" + position + "_" + AppConfig.guideId;
                    AppConfig.load(context);
                    String end = "optComp_new_enddate_1000_" + position + "_" + AppConfig.guideId;

                    // Absent keys read as -1. If only the end date is stored, startDate stays -1,
                    // and new Date(-1) lies just before the epoch. Today is therefore after it,
                    // and both keys are removed.
                    long startDate = preferences.getLong(start, -1L);
                    long endDate = preferences.getLong(end, -1L);
                    if (startDate != -1 || endDate != -1) {
                        Date today = GuideUtils.getTodayRange()[0];
                        // The keys are removed once today is past the start date. The guide opens
                        // in either case.
                        if ((today.after(new Date(startDate)))) {
                            preferences.removeKey(start);
                            preferences.removeKey(end);
                        }
                    }

                    GuideLauncher.openGuide(position, getActivity());
                    return;
            }
        }
    };

    /**
     * Runs on the first load and on every restart. The first result creates the adapter, and later
     * results swap the cursor into the existing adapter.
     */
    @Override
    public void onLoadFinished(Loader loader, Object object) {
        Cursor res = (Cursor) object;
        if (isActivityGone() || recyclerView == null) {
            return;
        }

        if (adapter == null) {
            adapter = new GuideRowAdapter(res, actionCallback, this.getContext());
            recyclerView.setAdapter(adapter);
        } else {
            adapter.swapCursor(res);
        }

        // The saved offset is restored only when the new cursor has rows. Posting defers the
        // scroll to a later turn of the main thread, after the adapter change has been handled.
        if (scrollView != null && appData.readInt("KY_KEY_SCROLL_STATE", 0) > 0 && res != null && res.getCount() > 0) {
            scrollView.post(new ScrollStateRestorer(this));
        }
    }

    @Override
    public void onDialogConfirmed(int messageResourceId, String dialogTag, Object cookie) {
        // Are you the provider/owner of this point of interest?
        if (messageResourceId == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
            ProviderOwnerDialog.show(getChildFragmentManager());
            return;
        }

        super.onDialogConfirmed(messageResourceId, dialogTag, cookie);
    }

    @Override
    public void onDialogCancelled(int messageResourceId, String dialogTag, Object cookie) {
        //Are you the provider/owner of this point of interest?
        if (messageResourceId == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
            ProviderOwnerDialog.show(getChildFragmentManager());
            return;
        }

        super.onDialogCancelled(messageResourceId, dialogTag, cookie);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the QR scanner result requested in onSubjectClicked. Other request codes go
        // to the base class.
        if (requestCode == 844) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    final String url = ((Barcode) data.getParcelableExtra("Barcode")).rawValue;
                    com.velbevik.tools.AnalyticsTracker.trackEvent("QR code", "scanned url", url, false, false, getContext());

                    // Links with the app's own scheme open a POI dialog. Anything else opens in a
                    // web dialog.
                    if (url.startsWith("mtrip://")) {
                        com.velbevik.tools.AnalyticsTracker.trackEvent("QR code", "show poi", url.substring(Math.min(12, url.length())), false, false, getContext());

                        PoiDialogFragment.loadPoiAndShow(url, 61000, (BaseMtripActivity) getActivity());
                    } else {
                        AppNavigator.showWebDialogSimple(getChildFragmentManager(), "", url, false);
                    }
                }
            } else {
                com.velbevik.tools.AnalyticsTracker.trackEvent("QR code", "cancel", "", false, false, getContext());
                GuideUtils.showShortToast(getActivity(), CommonStatusCodes.getStatusCodeString(resultCode));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Tears down in a fixed order. The loader is destroyed before the adapter releases its cursor.
     * The views and the callback are then dropped so that nothing refers to the fragment's views
     * after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LoaderManager m = getLoaderManager();
        m.destroyLoader(0);

        if (adapter != null) {
            adapter.release();
            adapter = null;
        }

        if (recyclerView != null) {
            recyclerView.release();
            recyclerView = null;
        }
        scrollView = null;
        augmentedRealityButton = null;
        actionCallback = null;
    }

    @Override
    public void onGeofenceEnabled() {
        reloadGuideData();
    }

    /**
     * restartLoader drops any load in progress and queries again. The new cursor arrives in
     * onLoadFinished, which swaps it into the adapter.
     */
    public void reloadGuideData() {
        LoaderManager m = getLoaderManager();
        m.restartLoader(0, null, this);
    }

    @Override
    public void onDataChanged(int code, boolean refresh) {
        reloadGuideData();
    }

    @Override
    public void reloadItems() {
        reloadGuideData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_activity_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getClass().getName();
        new Diagnostics();

        scrollView = view.findViewById(R.id.parallaxId);
        recyclerView = view.findViewById(R.id.recyclerViewList);
        // Vertical scrolling is disabled on the list, so the list itself does not scroll; the
        // NestedScrollView is the scrolling container, and its offset is what onPause saves.
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        UtilsRecyclerView.addSpacingDecoration(recyclerView, getResources(), false, 1);

        View layout = view.findViewById(R.id.localLL);
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
        }
        augmentedRealityButton = view.findViewById(R.id.augmentedRealityBtn);

        AppSettings settings = AppSettings.getInstance(getContext());
        // With city areas enabled, a selector fragment is added to the container. Otherwise the
        // container is hidden.
        if (settings.cityAreaEnabled) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.cityAreaFragContainer, new CityAreaSelectorFragment());
            transaction.commit();
        } else {
            View cityArea = view.findViewById(R.id.cityAreaFragContainer);
            cityArea.setVisibility(View.GONE);
        }

        // Get a reference to the ScrollListener
        if ((getActivity() instanceof ScrollViewParallaxAnim.ScrollListener) && (scrollView instanceof NestedScrollViewParallaxAnim)) {
            ((NestedScrollViewParallaxAnim) scrollView).setOnScrollChangedListener((ScrollViewParallaxAnim.ScrollListener) getActivity());
        }

        ImageView headerIV = view.findViewById(R.id.headerIV);
        // The header height is the screen width divided by AppPreferences.getCodeA(). For example,
        // a 1080-pixel width and a divisor of 3 give 360 pixels.
        headerIV.getLayoutParams().height = appData.screenWidth / AppPreferences.getCodeA();

        int maxHeaderHeight = appData.screenWidth / AppPreferences.getCodeA();
        headerIV.getLayoutParams().height = maxHeaderHeight;

        // load image background
        Context context = this.getContext();
        // AppConfig.load must run before guideId is read for the guide path.
        AppConfig.load(context);

        // The header image is located through the current guide's storage path and the "graphics"
        // URL built from it, with the cache path passed to PictureLoader.
        String guides = StoragePaths.getInstance(context).getGuidePath(AppConfig.guideId);
        String server = GuideCatalog.buildUrl(guides, "graphics", context);

        String cachePath = StoragePaths.getInstance(context).getCachePath();
        PictureLoader.load(guides, server, headerIV, cachePath);

        // The button has two listeners. A plain click goes to this fragment's onClick, and its
        // onDisabledClick callback goes to the permission check.
        augmentedRealityButton.setOnClickListener(this);

        augmentedRealityButton.setOnClickWhenEnabledListener(new AugmentedRealityPermissionCheck(this));

        view.findViewById(R.id.favoriteBtn).setOnClickListener(this);
        view.findViewById(R.id.searchBtn).setOnClickListener(this);
        view.findViewById(R.id.nearByBtn).setOnClickListener(this);
        view.findViewById(R.id.upgradeBtn).setOnClickListener(this);
    }

    /**
     * The loader is initialised only after onViewCreated has created recyclerView. initLoader
     * reuses an existing loader 0, so a recreated view gets the current cursor rather than a new
     * query.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager m = getLoaderManager();
        m.initLoader(0, null, this);

        (new LoadLocalInfoTask(this)).execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only positive offsets are stored. restoreScrollState removes the key after use, so a
        // saved offset applies to one load only.
        if (scrollView != null && scrollView.getScrollY() > 0) {
            appData.writeInt("KY_KEY_SCROLL_STATE", scrollView.getScrollY());
        }
    }

    /**
     * Scrolls to the saved offset and then deletes it. It does nothing if the fragment's activity
     * is gone or the views have been released.
     */
    void restoreScrollState() {
        if (!isActivityGone() && scrollView != null && appData != null) {
            int deltaY = appData.readInt("KY_KEY_SCROLL_STATE", 0);
            scrollView.scrollTo(0, deltaY);
            appData.removeKey("KY_KEY_SCROLL_STATE");
        }
    }

    /**
     * Any exception from these actions is logged instead of thrown. A failing click therefore
     * leaves the screen as it was.
     */
    @Override
    public void onClick(View v) {
        BaseMtripActivity activity = (BaseMtripActivity) getActivity();

        try {
            switch (v.getId()) {
                case R.id.augmentedRealityBtn:
                    GuideActions.checkCameraPermission(activity);
                    break;

                case R.id.searchBtn:
                    AppNavigator.openPoiSearchList(activity);
                    break;

                case R.id.nearByBtn:
                    GuideActions.checkLocationPermission(activity);
                    break;

                case R.id.favoriteBtn:
                    GuideLauncher.openFavoriteList(activity);
                    break;

                // The value for the current guide id is read from the loaded config and passed to
                // launchPurchase.
                case R.id.upgradeBtn:
                    Context context = activity.getApplicationContext();
                    AppConfig.load(context);
                    String url = AppConfig.getValue(context, AppConfig.guideId);
                    activity.launchPurchase(url, true);
                    break;
            }

        } catch (Exception exc) {
            AppUtils.logError(exc, false);
        }
    }

    /**
     * Ignores the id and args and always builds the same guide-screen cursor. The query runs on
     * the loader's background thread.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorAsyncLoader(getContext()) {
            @Override
            public Cursor loadInBackground() {
                Context context = GuideActivityFragment.this.getContext();
                SharePostDao dao = SharePostDao.getInstance(context);

                return SubjectItem.buildGuideScreenCursor(dao);
            }
        };
    }

    /**
     * Swapping in null lets the adapter let go of the cursor the loader is about to close.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (isActivityGone() || recyclerView == null) {
            return;
        }

        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void showItemPopup(int id) {
        AlertFragment.show(getChildFragmentManager(), id);
    }

    @Override
    public void onItemSelected(int type, int id, boolean searchOnLine) {
        // The -1 arguments pass no position or source list, so only the type and id select the POI
        // shown.
        AppNavigator.showPoiFragment(-1, type, id, -1, getChildFragmentManager(), false);
    }

    @Override
    public void onNameEdited() {
        reloadGuideData();
    }

    @Override
    public void onPageEmpty() {
    }

    /**
     * Retrying, becoming up to date, editing a name and enabling a geofence all reload the list
     * through the same loader restart.
     */
    @Override
    public void onRetry(int guideId, boolean emptyPage) {
        reloadGuideData();
    }

    @Override
    public void onUpToDate() {
        reloadGuideData();
    }

    @Override
    public void loadArticle(int id, int guideId) {
        new LoadGuidesTask(this, id, guideId).execute();
    }

    @Override
    public void loadTag(int id) {
        BaseMtripActivity activity = (BaseMtripActivity) getActivity();
        new ActivityStatusTask(activity, id).execute();
    }

    @Override
    public boolean isNameRequired() {
        return false;
    }

    @Override
    public boolean isNameEditable() {
        return true;
    }
}
