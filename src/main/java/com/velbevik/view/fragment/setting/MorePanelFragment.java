/*
 * Builds the entries of a menu on a loader thread and shows them in a RecyclerView, one Article
 * per row. Each Article's parentId decides both the row layout (weather, update or plain) and what
 * a click does. A click opens a dialog or activity, or runs an AsyncTask that checks a purchase or
 * loads the intro text. Loader 0 is started in onActivityCreated, and onUpToDate, the SyncDialog
 * listener callback, restarts it so the list is rebuilt. onLoadFinished replaces the adapter with
 * one over the new list, and onDestroy destroys the loader and releases the recycler view.
 */
package com.velbevik.view.fragment.setting;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.AppNavigator;
import com.velbevik.purchase.billing.Inventory;
import com.velbevik.purchase.billing.Purchase;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Article;
import com.velbevik.poi.CurrencyRate;
import com.velbevik.poi.Description;
import com.velbevik.poi.ExtraMenuItem;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseInAppActivity;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog3.SyncDialog;
import com.velbevik.view.fragment.dialog3.UpdateSyncDialog;
import com.velbevik.view.fragment.weather.BaseMapFragment;
import com.velbevik.view.more.HelpListActivity;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.web.WebViewDialog;

import java.util.ArrayList;

public class MorePanelFragment extends BaseMtripFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks, SyncDialog.SyncListener {

    /**
     * Wraps the loader's list without copying it, and adapter positions map directly to list
     * indexes.
     */
    final class MorePanelAdapter extends RecyclerView.Adapter {

        /**
         * Holder for every row type except the weather row; the whole row is the click target.
         */
        final class MenuItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            final TextView iconView;

            final TextView shareView;

            final TextView titleView;

            MenuItemViewHolder(View view) {
                super(view);
                view.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);
                this.iconView = (TextView) view.findViewById(R.id.itemIconIV);
                this.titleView = (TextView) view.findViewById(R.id.itemTitleTV);
                this.shareView = (TextView) view.findViewById(R.id.itemToBeShareTV);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // getLayoutPosition can return RecyclerView.NO_POSITION (-1) during a layout pass;
                // getItem gives null for it, so the click is dropped.
                Article item = MorePanelAdapter.this.getItem(getLayoutPosition());
                if (item == null) {
                    return;
                }
                // Each branch keys on the parentId set in buildItems or taken from an
                // ExtraMenuItem's menu id; an id with no matching branch does nothing.
                if (item.parentId == -1000 || item.parentId == -1002) {
                    WebViewDialog.showDialog(MorePanelFragment.this.getChildFragmentManager(), item.parentId, item.html, true, false, false);
                } else if (item.parentId == -1015) {
                    AppNavigator.openTravelLogin(MorePanelFragment.this.getActivity(), 44);
                } else if (item.parentId == -102) {
                    BaseMtripActivity activity = (BaseMtripActivity) MorePanelFragment.this.getActivity();
                    // The purchase check runs only when checkConnectionOrShowError returns true.
                    if (activity.checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
                        new AsyncTask<Void, Void, Integer>() {
                            // Runs on the background thread and encodes the outcome as a status:
                            // -505 when the inventory has no purchase under the configured key,
                            // 200 when that purchase's state is 0, -504 for any other state, and
                            // -500 when the inventory is null or a step throws. For example, a
                            // purchase with state 0 yields 200, and the POI data is refreshed
                            // before the status is returned.
                            private Integer loadStatus() {
                                try {
                                    BaseInAppActivity inAppActivity = (BaseInAppActivity) MorePanelFragment.this.getActivity();
                                    Inventory inventory = inAppActivity.getInventory();
                                    if (inventory != null) {
                                        Context context = MorePanelFragment.this.getContext();
                                        // The configuration is loaded before its key is read, here
                                        // and again in onPostExecute.
                                        AppConfig.load(context);
                                        String key = AppConfig.getValue(context, AppConfig.KEY);
                                        Purchase purchase = inventory.purchases.get(key);
                                        if (purchase == null) {
                                            return -505;
                                        }
                                        int status = purchase.state == 0 ? 200 : -504;
                                        if (status == 200) {
                                            AppPreferences.refreshPoiData(context);
                                        }
                                        return status;
                                    }
                                } catch (Exception e) {
                                }
                                return -500;
                            }

                            @Override
                            protected final void onPostExecute(Integer status) {
                                super.onPostExecute(status);
                                // The result is dropped if the activity has gone while the task
                                // ran; otherwise hideProgress(145) clears the message posted in
                                // onPreExecute.
                                if (!MorePanelFragment.this.isActivityGone()) {
                                    MorePanelFragment.this.hideProgress(145);
                                    // -500 or null shows a generic error, 200 starts the splash
                                    // activity, and -504 or -505 show an info message built from
                                    // the configured key value.
                                    if (status == null || status == -500) {
                                        ((BaseMtripActivity) MorePanelFragment.this.getActivity()).showInfo(R.string.An_error_has_occured__please_try_later);
                                    } else if (status == 200) {
                                        AppNavigator.startActivity(MorePanelFragment.this.getActivity(), GuideContainerSplashScreenActivity.class, true);
                                    } else {
                                        Context context = MorePanelFragment.this.getContext();
                                        AppConfig.load(context);
                                        MorePanelFragment.this.showInfoMessage(AppConfig.getValue(context, AppConfig.KEY));
                                    }
                                }
                            }

                            @Override
                            protected final void onPreExecute() {
                                // Message 145 is posted to the activity on the main thread before
                                // the background work starts.
                                super.onPreExecute();
                                ((BaseMtripActivity) MorePanelFragment.this.getActivity()).postEmptyMessage(145);

                            }

                            @Override
                            protected Integer doInBackground(Void... params) {
                                return loadStatus();
                            }
                        }.execute(new Void[0]);
                    }
                } else if (item.parentId == -1012) {
                    AppNavigator.openJournalMain(MorePanelFragment.this.getActivity());
                } else if (item.parentId == 1) {
                    AppNavigator.showProgressFragment(MorePanelFragment.this.getChildFragmentManager(), MorePanelFragment.this.getString(R.string.More_info), "1", true, -1, false);
                } else if (item.parentId == -100) {
                    AppSettingsFragment.showDialog(MorePanelFragment.this.getChildFragmentManager());
                } else if (item.parentId == -106 || item.parentId == -1067) {
                    UpdateSyncDialog.show(MorePanelFragment.this.getChildFragmentManager());
                } else if (item.parentId == 409) {
                    AppNavigator.openIAMtrip(MorePanelFragment.this.getActivity(), false);

                } else if (item.parentId == -2) {
                    AppNavigator.sendSupportEmail(MorePanelFragment.this.getActivity(), "");
                } else if (item.parentId == -3) {
                    BaseMainMtripActivity.showNoGoogleApi(MorePanelFragment.this.getActivity());
                } else if (item.parentId == -5) {
                    CurrencyConverterDialog.showDialog(MorePanelFragment.this.getFragmentManagerSafe());
                } else if (item.parentId == 6) {
                    new AsyncTask<Void, Void, String>() {

                        // Reads the intro text from the database on the background thread; a
                        // failure is logged and yields null.
                        private String loadDescription() {
                            String description = null;
                            try {
                                description = Description.loadIntroText(SharePostDao.getInstance(MorePanelFragment.this.getContext()));
                            } catch (Exception exception) {
                                AppUtils.logError(exception, false);
                            }
                            return description;
                        }

                        @Override
                        protected final void onPostExecute(String description) {
                            super.onPostExecute(description);
                            // Nothing is shown when the text is null or empty, or when the
                            // activity has gone.
                            if (!(StringUtils.isEmpty(description) || MorePanelFragment.this.isActivityGone())) {
                                if (item.parentId == 6) {
                                    AnalyticsTracker.trackPage("Others/About",true,false, MorePanelFragment.this.getContext());
                                } else if (item.parentId == 22) {
                                    AnalyticsTracker.trackPage("Others/Help",true,false, MorePanelFragment.this.getContext());

                                } else if (item.parentId == 1) {
                                    AnalyticsTracker.trackPage("Others/GeneralInfos",true,false, MorePanelFragment.this.getContext());

                                }

                                // The dialog gets a file URL to the files folder under the storage
                                // root, the loaded text and the About title; the boolean after the
                                // title is true unless the host is a GuideVoyageActivity or
                                // GuideLoadVoyageActivity.
                                WebViewDialog.showDialog(MorePanelFragment.this.getChildFragmentManager()
                                        , -1,
                                        "file://" + StoragePaths.getInstance(MorePanelFragment.this.getContext()).getRootPath() + "/files", false, description, MorePanelFragment.this.getString(R.string.About),
                                        !(MorePanelFragment.this.getActivity() instanceof GuideVoyageActivity) && !(MorePanelFragment.this.getActivity() instanceof GuideLoadVoyageActivity),
                                        -1,
                                        false, false, false);
                            }
                        }

                        @Override
                        protected String doInBackground(Void... params) {
                            return loadDescription();
                        }
                    }
                            .execute(new Void[0]);
                } else if (item.parentId == 22) {
                    AppNavigator.startActivity(MorePanelFragment.this.getActivity(), HelpListActivity.class, true);
                }
            }
        }

        /**
         * Held by reference from the loader result; getItem and getItemCount treat null as an
         * empty list.
         */
        private final ArrayList<Article> items;

        private MorePanelAdapter(ArrayList<Article> items) {
            this.items = items;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup
                , int type) {
            // Type 2 is the weather row, which buildItems always puts first; its content is a
            // BaseMapFragment added to a container inside the inflated layout.
            if (type == 2) {
                View rootView = LayoutInflater.from(MorePanelFragment.this.getContext()).inflate(R.layout.more_panel_list_item_weather, viewGroup, false);
                try {
                    androidx.fragment.app.FragmentManager fragmentManager = MorePanelFragment.this.getChildFragmentManager();
                    androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // The fragment is looked up by the class's toString() value, the same tag used
                    // when adding it, so a recreated row finds the earlier instance.
                    androidx.fragment.app.Fragment weatherFragment = fragmentManager.findFragmentByTag(BaseMapFragment.class.toString());
                    // an existing weather fragment is removed and replaced by a fresh one
                    if (weatherFragment != null) {

                        transaction.remove(weatherFragment);
                        weatherFragment = new BaseMapFragment();
                    }
                    if (weatherFragment == null) {
                        weatherFragment = new BaseMapFragment();
                    }
                    if (!weatherFragment.isAdded()) {
                        transaction.add(R.id.fragment_container_weather, weatherFragment, BaseMapFragment.class.toString());
                    } else {
                        transaction.show(weatherFragment);
                    }


                    transaction.commit();

                } catch (Exception e) {
                }
                // The weather row needs no binding, so a plain anonymous ViewHolder is enough.
                return new RecyclerView.ViewHolder(rootView) {
                };
            }
            // Type 1 uses the update layout, which has the extra shareView text; every other type
            // uses the plain row layout.
            if (type == 1) {
                return new MenuItemViewHolder(LayoutInflater.from(MorePanelFragment.this.getContext()).inflate(R.layout.more_panel_list_item_update, viewGroup, false));
            }
            return new MenuItemViewHolder(LayoutInflater.from(MorePanelFragment.this.getContext()).inflate(R.layout.more_panel_list_item, viewGroup, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == 2) {
                // The weather holder is not a MenuItemViewHolder, so this return must come before
                // the cast below.
                return;
            }
            MenuItemViewHolder menuItemViewHolder = (MenuItemViewHolder) holder;
            Article item = getItem(position);
            if (item == null) {
                return;
            }
            // Only the update layout fills shareView, using the item's html field.
            if (type == 1) {
                menuItemViewHolder.shareView.setText(item.html);
            }
            TextView textView = menuItemViewHolder.titleView;
            String detail = item.detail;
            // The icon text is set on both paths, to "" when detail is empty, because a recycled
            // holder would otherwise keep the previous row's icon.
            if (!TextUtils.isEmpty(detail)) {
                menuItemViewHolder.iconView.setText(detail.trim());
            } else {
                menuItemViewHolder.iconView.setText("");
            }
            textView.setText(item.title);
        }

        @Override
        public final int getItemViewType(int position) {
            // The view type comes from parentId through getItemId: -107 gives 2, -106 gives 1, and
            // any other id gives 0. For example, the sync entry built as -1067 gets the plain
            // layout, while the same entry built as -106 gets the update layout.
            long itemId = getItemId(position);
            if (itemId == -107) {
                return 2;
            }
            if (itemId == -106) {
                return 1;
            }
            return 0;
        }

        @Override
        public final long getItemId(int position) {

            Article item = getItem(position);
            if (item != null) {
                // The parentId doubles as the item id; out-of-range positions give -1.
                return item.parentId;
            }
            return -1;
        }

        @Override
        public final int getItemCount() {
            ArrayList<Article> arrayList = this.items;
            if (arrayList != null) {
                return arrayList.size();
            }
            return 0;
        }

        final Article getItem(int position) {
            // A negative or too-large position, or a null list, gives null instead of throwing;
            // every caller checks for null.
            if (position >= 0) {
                ArrayList<Article> arrayList = this.items;
                if (arrayList != null && position < arrayList.size()) {
                    return this.items.get(position);
                }
            }
            return null;
        }
    }

    private StickyListHeadersRecyclerGridView recyclerView;

    /**
     * A null or empty result leaves the current adapter in place; otherwise a new adapter replaces
     * the old one and every row is rebound.
     */
    @Override
    public final void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        ArrayList<Article> arrayList = (ArrayList<Article>) data;
        if (recyclerView != null && arrayList != null && !arrayList.isEmpty() && !isActivityGone()) {
            recyclerView.setAdapter(new MorePanelAdapter(arrayList));
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        return layoutInflater.inflate(R.layout.recycler_view_layout, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);

        UtilsRecyclerView.setup(recyclerView, MorePanelFragment.this.getContext(), false, 1);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader 0 if one is alive, so onLoadFinished may receive a
        // list that was built earlier.
        getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying loader 0 stops further results, and nulling recyclerView makes the checks in
        // onLoadFinished and onLoaderReset skip it.
        getLoaderManager().destroyLoader(0);
        if (this.recyclerView != null) {
            recyclerView.release();

        }
        this.recyclerView = null;
    }

    @Override
    public final androidx.loader.content.Loader<ArrayList<Article>> onCreateLoader(int loaderId, Bundle bundle) {
        return new androidx.loader.content.AsyncTaskLoader(getActivity()) {
            // Rows are added in a fixed order: weather (-107), then metro map (-3) if the guide
            // has a metro file. Next comes the currency converter (-5), only when a selected and a
            // cached rate both exist and differ. Then sync (-1067, or -106 when
            // AutoSyncManadgerIntentService.isCancelled() is true), settings (-100), and help (22)
            // only when at least one article exists. Other destinations (409) and about (6)
            // follow, and then one entry per ExtraMenuItem with its own menu id. Any exception is
            // logged and the result is null.
            private ArrayList<Article> buildItems() {
                try {
                    ArrayList<Article> articleArrayList = new ArrayList<>();
                    articleArrayList.add(new Article(-107, "", ""));
                    Context context = MorePanelFragment.this.getActivity();
                    SharePostDao dao = SharePostDao.getInstance(context);
                    boolean hasGuideFile = GuideUtils.hasAnyMetroFile(context, AppConfig.guideId);
                    if (hasGuideFile) {
                        articleArrayList.add(new Article(-3, context.getString(R.string.Metro_Map), " Ø "));
                    }
                    CurrencyRate selected = CurrencyRate.loadSelected(dao);
                    CurrencyRate cached = CurrencyRate.loadCached(dao);
                    if (!(selected == null || cached == null || cached.equals(selected))) {
                        articleArrayList.add(new Article(-5, context.getString(R.string.Currency_Converter), " \ue600 "));
                    }
                    if (!com.velbevik.dao.services.AutoSyncManadgerIntentService.isCancelled()) {
                        // The sync row is the only built-in row given a fourth argument, the
                        // last-update text from GuideUtils.
                        articleArrayList.add(new Article(-1067, context.getString(R.string.Update_Content___Sync), " N ", GuideUtils.getLastUpdateText(dao).toString()));
                    } else {
                        articleArrayList.add(new Article(-106, context.getString(R.string.Update_Content___Sync), " N ", GuideUtils.getLastUpdateText(dao).toString()));
                    }
                    articleArrayList.add(new Article(-100, context.getString(R.string.Settings), " 1 "));

                    boolean hasHelp = false;
                    if (Article.countArticles(dao) > 0) {
                        hasHelp = true;
                    }
                    if (hasHelp) {
                        articleArrayList.add(new Article(22, context.getString(R.string.Help), " q "));
                    }
                    articleArrayList.add(new Article(409, context.getString(R.string.Other_destinations), " u "));
                    articleArrayList.add(new Article(6, context.getString(R.string.About), " t "));
                    for (ExtraMenuItem baseMtripMenuItem : ExtraMenuItem.loadAll(SharePostDao.getInstance(getContext()))) {
                        articleArrayList.add(new Article(baseMtripMenuItem.getMenuId(), baseMtripMenuItem.getTitle(MorePanelFragment.this.getResources()), baseMtripMenuItem.getIcon(), baseMtripMenuItem.html));
                    }

                    com.velbevik.dao.services.AutoSyncManadgerIntentService.isCancelled();
                    return articleArrayList;
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                    return null;
                }
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                // AsyncTaskLoader does not start loading by itself, so without forceLoad
                // loadInBackground would never run; the list is rebuilt on every start rather than
                // reusing the last result.
                forceLoad();
            }

            @Override
            public final Object loadInBackground() {
                return buildItems();
            }
        };
    }

    @Override
    public final void onUpToDate() {
        // Restarting discards the current loader and builds the list again, so rows such as the
        // last-update text reflect the new state.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader loader) {
        // Removing the adapter drops the list that the loader is resetting.
        if (recyclerView != null && !isActivityGone()) {
            recyclerView.setAdapter(null);
        }
    }
}
