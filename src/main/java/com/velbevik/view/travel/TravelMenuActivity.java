/*
 * Shows a menu screen as a RecyclerView whose rows come from a background loader, which reads
 * header pictures and menu items from stored preferences and the current group. initBilling builds
 * the list and starts loader 0. onLoadFinished then installs a MenuAdapter, or clears the list and
 * opens the load-voyage screen when the result is null or empty. A row whose item type is -121
 * becomes a picture pager that scrolls itself. Other rows are icon-and-text items, and a tap on
 * one loads the main voyage in the background before opening that row's link. Images returned for
 * requests 81 and 84 become a new journal item, after which openMenuItem marks it and opens the
 * voyage. menuData is shared by the loader, the adapter and the pager holder, and it is set to
 * null in onDestroy.
 */
package com.velbevik.view.travel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.JournalEntries;
import com.velbevik.poi.JournalStore;
import com.velbevik.poi.UserProfile;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.deeplink.ItineraryDay;
import com.velbevik.k.marker.JournalItem;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.fragment.ImageFragment;
import com.velbevik.view.fragment.journal.JournalNoteEditDialogFragment;
import com.velbevik.view.navigation.NavigationActions;
import com.velbevik.view.travel.adapter.GuidePagerAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TravelMenuActivity extends BaseLocationActivity implements LoaderManager.LoaderCallbacks<ArrayList<DeepLink>>, JournalNoteEditDialogFragment.OnEntrySavedListener {
    /**
     * The same instance is reused by every run of loadMenuData, which fills it on a worker thread.
     * The adapter and PagerViewHolder read it on the UI thread, and its items list is exactly what
     * the loader returns.
     */
    private ItineraryDay menuData = new ItineraryDay();
    /**
     * Set in initBilling and set to null in onDestroy. The loader callbacks check it for null, so
     * results that arrive after destruction are dropped.
     */
    private RecyclerView recyclerView;

    public TravelMenuActivity() {
        super();
    }

    /**
     * Runs on the UI thread with the loader's result. A null result means loadMenuData caught an
     * exception; nothing happens once the view is gone or the activity is finishing.
     */
    @Override
    public final void onLoadFinished(Loader<ArrayList<DeepLink>> loader, ArrayList<DeepLink> data) {
        if (this.recyclerView != null && !isFinishing()) {
            // A failed or empty load leaves no menu, so the list is cleared and the user is sent
            // to the load-voyage screen with the flag true.
            if (data == null || data.isEmpty()) {
                this.recyclerView.setAdapter(null);
                AppNavigator.openLoadVoyage(this, true);
            } else {
                // The byte argument only selects the package-visible constructor and is ignored.
                this.recyclerView.setAdapter(new MenuAdapter(data, (byte) 0));
            }
        }
    }

    /**
     * The id and args are not read, so every id gets the same kind of loader.
     */
    @Override
    public final Loader<ArrayList<DeepLink>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<ArrayList<DeepLink>>(this) {
            // Runs on the loader's worker thread, so loadMenuData must not touch views.
            @Override
            public final ArrayList<DeepLink> loadInBackground() {
                return loadMenuData();
            }

            // Works in three steps: session header pictures, then the group picture as a fallback,
            // then menu items from AppPreferences. Any exception is logged and gives null, which
            // onLoadFinished treats like an empty menu.
            private ArrayList<DeepLink> loadMenuData() {
                try {
                    boolean _hasActiveImages = false;
                    // A blank string and the literal "[]" (in any case) both mean no pictures. For
                    // example "[]" leaves _hasActiveImages false and skips the JSON parse.
                    String pictures = session.getString("KEY_LOGIN_MOBILE_HEADER_PICTURES", "");
                    if(!StringUtils.isBlank(pictures) && !"[]".equalsIgnoreCase(pictures)) {
                        _hasActiveImages = true;
                    }
                    if(_hasActiveImages) {
                        menuData.setActiveImages(new org.json.JSONArray(pictures));
                    }

                    GroupInfo groupInfo = GroupInfo.loadCurrent(SharePostDao.getInstance(getApplicationContext()));
                    // The group picture is used when the session had no pictures, or when
                    // setActiveImages still left menuData without active images. It is skipped
                    // when no current group is stored.
                    if(groupInfo != null && (!_hasActiveImages || !menuData.hasActiveImages())) {
                        String groupPicture = groupInfo.pictureUrl;
                        if(!StringUtils.isBlank(groupPicture)) {
                            SparseArray<ImageFragment.PictureArgs> activeImages = new SparseArray<>();
                            ImageFragment.PictureArgs pictureArgs = new ImageFragment.PictureArgs();
                            // The cache name is derived from the picture URL through
                            // StringUtils.cacheKey, and isLogo marks this picture as the group's
                            // logo.
                            pictureArgs.pictureName = StringUtils.cacheKey(groupInfo.pictureUrl);
                            pictureArgs.url = groupPicture;
                            pictureArgs.isLogo = true;

                            // The single group picture goes at key 0. Setting modified to true
                            // later makes PagerViewHolder use 25% instead of 35% of the screen
                            // height.
                            activeImages.put(0, pictureArgs);
                            menuData.modified = true;
                            menuData.activeImages = activeImages;
                        }
                    }

                    Context context = getApplicationContext();
                    AppPreferences appPreferences = AppPreferences.getInstance(context);
                    String menuItems = appPreferences.getString("KEY_MENU_ITEMS", "");
                    if(!StringUtils.isBlank(menuItems) && !"[]".equalsIgnoreCase(menuItems)) {
                        // The call passes whether session pictures existed and whether the group
                        // has contact info; the other three flags are fixed.
                        menuData.loadItems(new org.json.JSONArray(menuItems),
                                _hasActiveImages,
                                false,
                                context
                                , groupInfo != null && groupInfo.hasContactInfo()
                                , true
                                , false);
                    }

                    // The loader hands back menuData's own items list.
                    return menuData.items;
                }catch (Exception e) {
                    AppUtils.logError(e, false);
                }

                return null;
            }

            // forceLoad runs on every start, so the menu is rebuilt from preferences each time the
            // loader starts instead of reusing a stored result.
            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }
        };
    }

    /**
     * Clears the adapter so the list no longer shows data from the reset loader.
     */
    @Override
    public final void onLoaderReset(Loader<ArrayList<DeepLink>> loader) {
        if(recyclerView != null && !isFinishing()) {
            recyclerView.setAdapter(null);
        }
    }

    /**
     * Only fileId is used; entryTime and sharedToTravelers are ignored.
     */
    @Override
    public final void onEntrySaved(String fileId, long entryTime, boolean sharedToTravelers) {
        openMenuItem(fileId);
    }

    private void openMenuItem(String fileId) {
        // The entry is marked in JournalStore before the voyage screen is opened with false, so
        // the screen opens after the store update has been made.
        JournalStore.markAsMain(fileId, SharePostDao.getInstance(getApplicationContext()));
        AppNavigator.openVoyage(this, false);
    }

    /**
     * Acts only on results whose callerId is voyage_menu_item_layout, while the activity is not
     * finishing and checkArrival returns false. In that case it starts a location download with
     * the fix's latitude and longitude, and requestCode is ignored.
     */
    @Override
    public final void onLocationResult(int requestCode, int callerId, Location location) {
        if(callerId == R.layout.voyage_menu_item_layout
                && !isFinishing()
                && !checkArrival(location)) {
            NavigationActions.startLocationDownload(this, SharePostDao.getInstance(getApplicationContext()), location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Drops the shared references and destroys loader 0 so no further loader callbacks reach this
     * activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.menuData = null;
        this.recyclerView = null;
        this.getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    public final void onBackNavigate() {
        this.finish();
    }

    /**
     * Only RESULT_OK results are handled. Request 81 takes the image URI from the returned intent
     * and is skipped when that intent is null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 81) {
                if (data != null) {
                    AppPreferences.getInstance(getApplicationContext()).writeBoolean("PREF_IS_NEW_JOURNAL", true);
                    this.processImageUri(data.getData());
                }
            } else if(requestCode == 84) {
                // Request 84 ignores the returned intent and builds the URI from the file path
                // stored in the session under C_IMAGE_FILE_NAME_.
                AppPreferences.getInstance(getApplicationContext()).writeBoolean("PREF_IS_NEW_JOURNAL", true);
                this.processImageUri(AppUtils.getFileUri(this.getApplicationContext(), new File(this.session.getString("C_IMAGE_FILE_NAME_", ""))));
            }
        }
    }

    /**
     * Runs as a paired sequence: onPreExecute posts message 143, doInBackground builds the journal
     * item, and onPostExecute posts 143 again before opening the result.
     */
    private void processImageUri(Uri imageUri) {
        new AsyncTask<Void, Void, JournalItem>() {
            @Override
            protected final JournalItem doInBackground(Void[] params) {
                return createMarker();
            }

            @Override
            protected final void onPostExecute(JournalItem result) {
                JournalItem marker = result;
                if(!TravelMenuActivity.this.isFinishing()) {
                    TravelMenuActivity.this.postArg(143);
                    if (marker != null) {
                        TravelMenuActivity.this.openMenuItem(marker.name);
                    }
                }
            }

            // Waits 1.5 seconds on the worker thread before building the item.
            private JournalItem createMarker() {
                try {
                    Thread.sleep(1500L);
                    // The item has type 1 and belongs to the main journal's localId (loaded with
                    // true), and it gets a freshly generated source id.
                    JournalItem marker = new JournalItem(1, JournalStore.loadMainJournal(true, SharePostDao.getInstance(getApplicationContext())).localId);
                    marker.source = StringUtils.generateId();
                    Location location = LocationProvider.getInstance().getLastLocation();
                    // Coordinates are set only when LocationProvider has a last location;
                    // otherwise they keep the item's defaults.
                    if(location != null) {
                        marker.setLatitude(location.getLatitude());
                        marker.setLongitude(location.getLongitude());
                    }

                    // Returns whatever attachImage produces for this URI.
                    return JournalEntries.attachImage(marker, imageUri, TravelMenuActivity.this.getApplicationContext(), TravelMenuActivity.this,
                                SharePostDao.getInstance(TravelMenuActivity.this.getApplicationContext()));
                } catch (Exception e) {
                    // On any failure the item is logged and null is returned, so onPostExecute
                    // posts 143 but opens nothing.
                    AppUtils.logError(e, false);
                }

                return null;
            }

            @Override
            protected final void onPreExecute() {
                // If the activity is already finishing, no message is posted here, and
                // onPostExecute will also skip its work.
                if(TravelMenuActivity.this.isFinishing()) {
                    return;
                }

                TravelMenuActivity.this.postEmptyMessage(143);
            }
        }.execute(new Void[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, and null or
        // empty results count as denied.
        if(grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A grant for request 12 opens the exploration map and a grant for 553 starts
            // navigation; grants for other codes do nothing.
            switch(requestCode) {
                case 12: {
                    AppNavigator.openExplorationMap(this);
                    break;
                }
                case 553: {
                    NavigationActions.startNavigation(this);
                    break;
                }
            }
        } else if(requestCode == 12) {
            // Only a denial of request 12 shows a dialog, with Cancel and Settings buttons and id
            // 1446; denials of other codes are silent.
            this.showDialog(this.getString(R.string.Cancel), this.getString(R.string.Settings),
                    this.getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__,
                            this.getString(R.string.app_icone_name)), 1446);
        }
    }

    /**
     * Builds the screen in order: layout, list, layout manager and decoration, then loader 0.
     * recyclerView must be assigned before initLoader, because onLoadFinished returns early while
     * it is null.
     */
    @Override
    public final void initBilling(Bundle extras) {
        super.initBilling(extras);

        this.setContentView(R.layout.recycler_view_dialog_center);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.listView);
        this.recyclerView.setHasFixedSize(true);
        RecyclerView recyclerView = this.recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));
        // The dimension is truncated to whole pixels and then used as the vertical gap between
        // rows.
        int margin = (int)this.getResources().getDimension(R.dimen.dip_margin_left_nav);
        this.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public final void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
                // A view without an adapter position gives -1. getItemViewType(-1) then finds no
                // item and returns 0, so such a view gets normal row margins.
                int position = parent.getChildAdapterPosition(view);
                RecyclerView.Adapter<?> adapter = parent.getAdapter();
                // The header picture row spans without margins
                if(adapter instanceof MenuAdapter
                        && (((MenuAdapter)adapter).getItemViewType(position) == 1)) {
                    // The pager row has no offsets, so it sits flush with the list edges.
                    rect.top = 0;
                    rect.left = 0;
                    rect.right = 0;
                    rect.bottom = 0;
                } else {
                    // Every item row gets a bottom margin, and only the row at position 0 also
                    // gets one at the top.
                    rect.bottom = margin;
                    rect.left = 0;
                    rect.right = 0;
                    if(position == 0) {
                        rect.top = margin;
                    }
                }
            }
        }, -1);
        // Loader 0 delivers its list to onLoadFinished, which installs the adapter.
        this.getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Shows two kinds of row: type 1 for the picture pager (item type -121) and type 0 for
     * icon-and-text links.
     */
    final class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<DeepLink> items;

        /**
         * The byte parameter is ignored and only picks this constructor.
         */
        MenuAdapter(ArrayList<DeepLink> data, byte marker) {
            this(data);
        }

        private MenuAdapter(ArrayList<DeepLink> data) {
            this.items = data;
        }

        /**
         * A type 1 row takes menuData.activeImages as it is when the holder is created. Later
         * changes to menuData do not reach an existing pager.
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return viewType == 1 ? new PagerViewHolder(inflater.inflate(R.layout.view_pager_row, parent, false),
                    TravelMenuActivity.this.menuData.activeImages)
                    : new ItemViewHolder(inflater.inflate(R.layout.item_list_icon_text_row, parent, false));
        }

        /**
         * The pager row is not bound here, since its pictures are set in its constructor. Item
         * rows store their position for clicks and show the title translated for the session
         * locale's language, plus the icon symbol.
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DeepLink item = this.getItem(position);
            if(item != null) {
                if(this.getItemViewType(position) != 1) {
                    ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
                    itemViewHolder.position = position;
                    itemViewHolder.titleView.setText(item.getTranslation(TravelMenuActivity.this.getSessionData().locale.getLanguage()));
                    itemViewHolder.iconView.setText(item.symbol);
                }
            }
        }

        /**
         * For example, an item whose type is -121 gives id -121 and view type 1. A missing item
         * gives id -1 and view type 0.
         */
        @Override
        public final int getItemViewType(int position) {
            // Items of type -121 are shown as the picture pager row
            return this.getItemId(position) == -121 ? 1 : 0;
        }

        /**
         * Returns the DeepLink's type as the id, or -1 when the position has no item.
         */
        @Override
        public final long getItemId(int position) {
            DeepLink item = this.getItem(position);
            return item != null ? (long)item.type : -1;
        }

        @Override
        public final int getItemCount() {
            return this.items != null ? items.size() : 0;
        }

        /**
         * Returns null, instead of throwing, for a null list or any position outside 0 to size-1.
         */
        final DeepLink getItem(int position) {
            return position >= 0 && this.items != null && position < items.size() ? items.get(position) : null;
        }
        final class PagerViewHolder extends RecyclerView.ViewHolder {
            final ViewPager pager;
            private final AutoScrollRunnable autoScrollRunnable;

            PagerViewHolder(View view, SparseArray<ImageFragment.PictureArgs> pictures) {
                super(view);
                this.pager = view.findViewById(R.id.viewPagerVP);
                // The pager height is the larger of a share of the screen height and 180dp. The
                // share is 25% when menuData was modified by the group-picture fallback and 35%
                // otherwise, including when menuData is null. For example, screenHeight 1920 gives
                // 480 at 25%, while 180dp at density 3 is 540, so the height is 540.
                if(TravelMenuActivity.this.menuData != null && TravelMenuActivity.this.menuData.modified) {
                    this.pager.getLayoutParams().height = Math.max((int)(AppPreferences.getInstance(TravelMenuActivity.this.getApplicationContext()).screenHeight * 0.25),
                            AppUtils.convertDpToPx(180, getResources().getDisplayMetrics()));

                } else {
                    this.pager.getLayoutParams().height = Math.max((int)(AppPreferences.getInstance(TravelMenuActivity.this.getApplicationContext()).screenHeight * 0.35),
                            AppUtils.convertDpToPx(180, getResources().getDisplayMetrics()));
                }

                // The shared listener consumes every touch, so the user cannot swipe; pages change
                // only through AutoScrollRunnable.
                this.pager.setOnTouchListener(ConsumeTouchListener.INSTANCE);
                this.pager.setPageTransformer(false, new GuideVoyageActivity.ParallaxPageTransformer());
                this.pager.setAdapter(new GuidePagerAdapter(TravelMenuActivity.this.getSupportFragmentManager(), pictures));
                this.pager.setCurrentItem(0);
                // The runnable starts at page 1 because the pager has just been set to page 0.
                this.autoScrollRunnable = new AutoScrollRunnable(this, (byte)0);
                // Auto-scroll is scheduled only when there is more than one picture, with the
                // first step after 10 seconds.
                if(pictures != null)
                    if(pictures.size() > 1) {
                        this.itemView.postDelayed(this.autoScrollRunnable, 10000L);
                    }
            }
        }
        /**
         * Each row view is its own click listener, and the tap reads the link from the position
         * stored in onBindViewHolder.
         */
        final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public int position;
            public final TextView titleView;
            public final TextView iconView;

            public ItemViewHolder(View view) {
                super(view);
                this.titleView = view.findViewById(R.id.itemBtn1);
                int color = ContextCompat.getColor(view.getContext(), R.color.darkGreyColor);
                this.titleView.setTextColor(color);
                this.iconView = view.findViewById(R.id.iconITV);
                this.iconView.setTypeface(FontUtils.getIconTypeface(view.getContext()));
                this.iconView.setTextColor(color);
                view.setOnClickListener(this);
            }

            @Override
            public final void onClick(View view) {
                // The link is null when the stored position is no longer inside the list.
                final DeepLink link = MenuAdapter.this.getItem(position);

                // Loads the main voyage off the UI thread and then decides on the UI thread
                // whether and how to open the link.
                new AsyncTask<Void, Void, ItineraryDay>() {
                    @Override
                    protected final ItineraryDay doInBackground(Void[] params) {
                        return loadMainVoyage();
                    }

                    @Override
                    protected final void onPostExecute(ItineraryDay result) {
                        ItineraryDay data = result;
                        super.onPostExecute(data);
                        if(!TravelMenuActivity.this.isFinishing()) {
                            // When a voyage with a valid user profile was loaded and the link is
                            // present and not internal, the travelers-only message is shown and
                            // the link is not opened. Every other case falls through.
                            if (data == null || !UserProfile.isValid(data.userProfile)
                                    || (link == null || link.isInternalLink())) {
                            } else {
                                TravelActions.showTravelersOnlyMessage(TravelMenuActivity.this);
                                return;
                            }

                            if(link == null) {
                                return;
                            }

                            // For message-agency links with a loaded voyage, VoyageSync.noOp is
                            // called, and a failure there is only logged without stopping the
                            // open.
                            if(data != null && link.isMessageAgency()) {
                                try {
                                    VoyageSync.noOp();
                                } catch(Exception e) {
                                    AppUtils.logError(e, false);
                                }
                            }

                            // The flag passed to open is true only when a voyage loaded and its
                            // user profile is valid.
                            link.open(TravelMenuActivity.this, data != null && UserProfile.isValid(data.userProfile));
                        }
                    }

                    // Returns null on any error, which onPostExecute handles like a missing
                    // voyage.
                    private ItineraryDay loadMainVoyage() {
                        try {
                            return VoyageQueries.getMainVoyageDetails(SharePostDao.getInstance(getApplicationContext()));
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }

                        return null;
                    }
                }.execute(new Void[0]);
            }
        }
    }

    /**
     * Static, and holds the pager holder only through a WeakReference, so a pending post does not
     * keep the holder alive; the cycle ends once the holder is collected.
     */
    static final class AutoScrollRunnable implements Runnable {
        private int page;
        private final WeakReference<MenuAdapter.PagerViewHolder> holderRef;

        /**
         * The byte parameter is ignored and only picks this constructor.
         */
        AutoScrollRunnable(MenuAdapter.PagerViewHolder holder, byte marker) {
            this(holder);
        }

        private AutoScrollRunnable(MenuAdapter.PagerViewHolder holder) {
            super();
            // Starts at 1 because the pager is already showing page 0.
            this.page = 1;
            this.holderRef = new WeakReference<>(holder);
        }

        @Override
        public final void run() {
            MenuAdapter.PagerViewHolder holder = this.holderRef.get();
            if(holder == null) {
                return;
            }

            View itemView = holder.itemView;
            if(itemView == null) {
                return;
            }

            // Removes any queued copy of itself before rescheduling, so at most one callback stays
            // pending on the row.
            itemView.removeCallbacks(this);
            ViewPager pager = holder.pager;
            if(pager == null) {
                return;
            }

            PagerAdapter adapter = pager.getAdapter();
            if(adapter == null) {
                return;
            }

            int pages = adapter.getCount();
            // With fewer than two pages the runnable returns without reposting, which stops the
            // cycle.
            if(pages < 2) {
                return;
            }

            // Wrap back to the first page after the last one
            if(this.page >= pages) {
                // Jumps back to page 0 without animation. With 3 pages the pager shows 1, 2, 0, 1,
                // 2, 0 and so on.
                pager.setCurrentItem(this.page = 0);
            } else {
                pager.setCurrentItem(this.page, true);
            }

            ++this.page;
            // Reschedules itself every 10 seconds for as long as the holder, view, pager and
            // adapter remain and at least two pages exist.
            itemView.postDelayed(this, 10000L);
        }
    }
}
