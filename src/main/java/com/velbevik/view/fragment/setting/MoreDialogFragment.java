/*
 * Shows a full-screen menu dialog whose rows are built off the main thread by a loader and
 * displayed through an inner RecyclerView adapter. The loader (id 0) is started in
 * onActivityCreated, restarted by onSettingsChanged and destroyed in onDestroy. Its result
 * replaces the adapter only when it is non-null and non-empty. Tapping a row dispatches on the
 * article's parentId to cleanup, purchase restore, settings, help, about or web pages, several of
 * them opened as child dialogs of this fragment. A settings change reported by the nested settings
 * dialog sets a flag; on dismiss, that flag starts a sync and passes the change on to the parent
 * fragment or activity.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.guides.R;
import com.velbevik.poi.Article;
import com.velbevik.poi.Description;
import com.velbevik.poi.ExtraMenuItem;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.web.WebViewDialog;

import java.util.ArrayList;

/**
 * Acts as its own loader callbacks and as the dialog callback for confirmation dialogs. It is also
 * the settings listener that a SettingsDialogFragment opened from its child fragment manager
 * reaches through getParentFragment.
 */
public class MoreDialogFragment extends BaseDialogFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<ArrayList<Article>>, BaseDialogFragment.DialogCallback, SettingsGeneralFragment.OnSettingsChangedListener {
    /**
     * Set by onSettingsChanged and never cleared in this class; onDismiss reads it to decide
     * whether to start a sync and notify the host.
     */
    private boolean settingsChanged;

    private StickyListHeadersRecyclerGridView recyclerView;
    private TextView logoutBtn;
    private TextView loggedAsTv;

    /**
     * Uses the class name as the fragment tag for both dismissDialog and show, so a dialog already
     * registered under that tag is targeted before the new one is added.
     */
    public static void showDialog(androidx.fragment.app.FragmentManager fragmentManager) {
        dismissDialog(fragmentManager, MoreDialogFragment.class.toString());

        final MoreDialogFragment dialog = new MoreDialogFragment();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle arguments = new Bundle();
        // The adapter's Help and About handlers read show_best_app_new, so pages opened from this
        // dialog receive false; onLanguageChange is not read in this class.
        arguments.putBoolean("show_best_app_new", false);
        arguments.putBoolean("onLanguageChange", false);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, MoreDialogFragment.class.toString());
    }

    @Override
    public final void onDialogConfirmed(int dialogId, String src, Object o) {
        // The log-out confirmation triggers a sync on the hosting activity; every other result is
        // forwarded to the activity unchanged. The cast requires the host to be a
        // BaseMtripActivity.
        if (dialogId == R.string.Log_out_from_account) {
            ((BaseMtripActivity) getActivity()).runSync();
        } else {
            ((BaseMtripActivity) getActivity()).onDialogConfirmed(dialogId, src, o);
        }
    }

    @Override
    public final void onDialogCancelled(int dialogId, String src, Object o) {
        ((BaseMtripActivity) getActivity()).onDialogCancelled(dialogId, src, o);
    }

    /**
     * Dismiss events stop here, unlike confirm and cancel, which reach the activity.
     */
    @Override
    public final void onDialogDismissed(int dialogId) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Id 0 is the same id used by initLoader and restartLoader, so this stops this fragment's
        // menu loader.
        getLoaderManager().destroyLoader(0);
        if (recyclerView != null) {
            recyclerView.release();
        }
        // Views are dropped so the destroyed fragment no longer holds them; onLoadFinished and
        // onLoaderReset check recyclerView for null before using it.
        recyclerView = null;
        loggedAsTv = null;
        logoutBtn = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_container_panel_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);

        UtilsRecyclerView.setup(recyclerView, getContext(), false, 1);

        logoutBtn = (TextView) view.findViewById(R.id.logoutBtn);
        loggedAsTv = (TextView) view.findViewById(R.id.loggedAsTv);

        // The account row is hidden unconditionally, and nothing in this class shows it again.
        logoutBtn.setVisibility(View.GONE);
        loggedAsTv.setVisibility(View.GONE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs only after a nested settings change: the sync service is started, then the change
        // goes to the parent fragment if it listens, otherwise to the activity, never both.
        if (settingsChanged) {
            DownloadLauncher.startSyncService(getContext(), true);
            if (getParentFragment() instanceof SettingsGeneralFragment.OnSettingsChangedListener) {
                ((SettingsGeneralFragment.OnSettingsChangedListener) getParentFragment()).onSettingsChanged();
            } else if (getActivity() instanceof SettingsGeneralFragment.OnSettingsChangedListener) {
                ((SettingsGeneralFragment.OnSettingsChangedListener) getActivity()).onSettingsChanged();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts loader 0 with this fragment as callbacks; onCreateLoader supplies the
        // AsyncTaskLoader that builds the menu.
        getLoaderManager().initLoader(0, null, MoreDialogFragment.this);
    }

    @Override
    public androidx.loader.content.Loader<ArrayList<Article>> onCreateLoader(int id, Bundle args) {
        return new androidx.loader.content.AsyncTaskLoader<ArrayList<Article>>(getActivity()) {

            // Builds the five fixed rows in display order (Delete guides, Restore purchased,
            // Settings, Help, About), then one row per ExtraMenuItem read from the database.
            // Titles come from getString, so a reload after a language change picks up the new
            // strings.
            private ArrayList<Article> buildMenuItems() {
                final ArrayList<Article> result = new ArrayList<>();
                try {
                    Article item = new Article(-10003, getString(R.string.Delete_guides_and_maps), " 3 ");
                    result.add(item);

                    item = new Article(-108, getString(R.string.Restore_purchased), " N ");
                    result.add(item);

                    item = new Article(-100, getString(R.string.Settings), " 1 ");
                    result.add(item);

                    item = new Article(22, getString(R.string.Help), " q ");
                    result.add(item);

                    item = new Article(6, getString(R.string.About), " t ");
                    result.add(item);

                    // Extra rows also carry html, which is what the WebViewDialog branch of the
                    // click handler displays.
                    final ArrayList<ExtraMenuItem> extraMenuItems = ExtraMenuItem.loadAll(SharePostDao.getInstance(getContext()));
                    for (ExtraMenuItem extraMenuItem : extraMenuItems) {
                        item = new Article(extraMenuItem.getMenuId(), extraMenuItem.getTitle(getResources()), extraMenuItem.getIcon(), extraMenuItem.html);
                        result.add(item);
                    }

                    return result;
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                    return null;
                }
            }

            @Override
            public ArrayList<Article> loadInBackground() {
                return buildMenuItems();
            }

            @Override
            public void onStartLoading() {
                super.onStartLoading();
                // Forces a fresh load every time the loader starts, because no earlier result is
                // cached or redelivered here.
                forceLoad();
            }
        };
    }

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader<ArrayList<Article>> loader, ArrayList<Article> data) {
        // Results are ignored when they are null or empty, when the view is already destroyed
        // (recyclerView null), or when the activity is unavailable; the previous list then stays
        // visible.
        if (recyclerView != null && data != null && !data.isEmpty() && !isActivityUnavailable()) {
            recyclerView.setAdapter(new MoreAdapter(data));
        }
    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader<ArrayList<Article>> loader) {
        if (recyclerView != null && !isActivityUnavailable()) {
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public final void onSettingsChanged() {
        settingsChanged = true;
        // Restarting discards the old result and runs buildMenuItems again, so row titles are
        // re-read after, for example, a language change.
        getLoaderManager().restartLoader(0, null, MoreDialogFragment.this);
    }

    /**
     * Read-only adapter over the loaded list. Positions map directly to list indices, and every
     * row uses view type 0 and the same layout.
     */
    final class MoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<Article> items;

        private MoreAdapter(ArrayList<Article> data) {
            items = data;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MoreViewHolder(((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.more_panel_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final MoreViewHolder holder = (MoreViewHolder) viewHolder;
            // getItem returns null for out-of-range positions; the row then keeps whatever text it
            // already had.
            final Article article = getItem(position);
            if (article == null) {
                return;
            }
            final TextView itemIconTV = holder.iconView;
            final String detail = article.detail;
            // An empty or null detail clears the title, so a recycled row does not keep old text;
            // a non-empty detail is shown trimmed.
            if (!TextUtils.isEmpty(detail)) {
                holder.titleView.setText(detail.trim());
            } else {
                holder.titleView.setText("");
            }

            holder.titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.moreTabTextColor));

            itemIconTV.setText(article.title);
        }

        @Override
        public long getItemId(int position) {
            final Article article = getItem(position);
            // Stable ids are the article's parentId, or -1 when there is no item.
            return article != null ? article.parentId : -1L;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        final Article getItem(int position) {
            // Bounds-checked lookup: a negative position, a null list or a position >= size yields
            // null. With 6 items, position 6 returns null instead of throwing.
            return position >= 0 && items != null && position < items.size() ? items.get(position) : null;
        }

        final class MoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final TextView iconView;
            public final TextView titleView;

            public MoreViewHolder(@NonNull View itemView) {
                super(itemView);

                itemView.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);
                titleView = (TextView) itemView.findViewById(R.id.itemIconIV);
                iconView = (TextView) itemView.findViewById(R.id.itemTitleTV);
                itemView.setOnClickListener(this);
            }

            @Override
            public final void onClick(View v) {
                // getLayoutPosition can be -1 while the list changes; getItem turns that into null
                // and the tap is ignored.
                final Article article = getItem(getLayoutPosition());
                if (article == null) {
                    return;
                }
                final int parentId = article.parentId;
                // Dispatches on the row id; ids with no branch do nothing.
                if (parentId == -106) {
                    SyncScheduler.startImport(getActivity(), false, true, false, "mtrip_guides");
                } else if (parentId == -1000 || parentId == -1002) {
                    WebViewDialog.showDialog(getChildFragmentManager(), parentId, article.html, true, false, false);
                } else if (parentId == -10003) {
                    // The sync service is started before CleanDataFragment is shown as a child
                    // dialog.
                    DownloadLauncher.startSyncService(getContext(), true);
                    CleanDataFragment.show(getChildFragmentManager());
                } else if (parentId == 22) {
                    final FragmentActivity activity = getActivity();
                    // The FAQ text opens through the activity's fragment manager rather than this
                    // dialog's. Its base path is the files folder under the storage root.
                    final String faqUrl = Description.loadCategoryText(SharePostDao.getInstance(getContext()), 11);
                    final String title = getString(R.string.FAQ);
                    final String onAssetsFolderRef = "file://" + StoragePaths.getInstance(getContext()).getRootDir() + "/files";
                    // Defaults to true only when the argument is missing; showDialog always sets
                    // it to false.
                    final boolean showBestApp = getArguments().getBoolean("show_best_app_new", true);
                    AppNavigator.showWebPage(activity.getSupportFragmentManager(), faqUrl, title, onAssetsFolderRef, -1, showBestApp, false);
                } else if (parentId == -100) {
                    SettingsDialogFragment.showDialog(getChildFragmentManager());
                } else if (parentId == -108) {
                    // Restore proceeds only when checkConnectionOrShowError returns true; it
                    // receives the message meant for the no-internet case.
                    if (((BaseMtripActivity) getActivity()).checkConnectionOrShowError(R.string.To_restore_your_purchased_guides_you_need_to_be_connected_to_the_internet)) {
                        AppNavigator.openIAMtrip(getActivity(), true);
                    }
                } else if (parentId == 6) {
                    // The About text is read from the database on a background thread and then
                    // shown from onPostExecute.
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected final String doInBackground(Void[] params) {
                            return loadAboutHtml();
                        }

                        protected final void onPostExecute(String html) {
                            super.onPostExecute(html);
                            // Nothing is shown if the activity went away during the load, or if
                            // the text is empty, which includes the null returned after an error.
                            if (!isActivityUnavailable() && !StringUtils.isEmpty(html)) {
                                AppNavigator.showWebPage(getChildFragmentManager(), html, getString(R.string.About), "file://" + StoragePaths.getInstance(getContext()).getRootDir() + "/files", -1, getArguments().getBoolean("show_best_app_new", false), false);
                            }
                        }

                        private String loadAboutHtml() {
                            try {
                                return Description.loadIntroText(SharePostDao.getInstance(getContext()));
                            } catch (Exception e) {
                                AppUtils.logError(e, false);
                            }
                            return null;
                        }
                    }.execute();
                }
            }
        }
    }
}
