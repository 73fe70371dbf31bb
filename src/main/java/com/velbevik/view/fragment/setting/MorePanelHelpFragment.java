/*
 * Lists help articles and opens the chosen one as a web page in a child fragment. A loader with id
 * 0 runs loadHelpItems off the main thread. onLoadFinished opens the article directly when exactly
 * one comes back, or otherwise fills the recycler with a HelpAdapter of titles. Tapping a row
 * loads the article's description, records an analytics page path built from a database lookup,
 * and shows the HTML; when the auto_repl_bl argument is true, newlines become <br/> tags on both
 * paths. The recycler reference is shared by the callbacks and cleared in onDestroy, which also
 * destroys the loader.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Article;
import com.velbevik.poi.Description;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventBuilder;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.util.ArrayList;

public class MorePanelHelpFragment extends BaseMtripFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<ArrayList<Article>> {

    /**
     * Null before onViewCreated and after onDestroy; the loader callbacks check it because results
     * can arrive when the view is gone.
     */
    private StickyListHeadersRecyclerGridView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_view_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.setup(recyclerView, getContext(), false, 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final androidx.loader.app.LoaderManager loaderManager = getLoaderManager();
        // Id 0 with this fragment as callbacks; onDestroy destroys the same id.
        loaderManager.initLoader(0, null, this);
    }

    @Override
    public final androidx.loader.content.Loader<ArrayList<Article>> onCreateLoader(int id, Bundle args) {
        return new androidx.loader.content.AsyncTaskLoader<ArrayList<Article>>(getActivity()) {
            @Override
            public final ArrayList<Article> loadInBackground() {
                return loadItemsSafely();
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                // AsyncTaskLoader does not start work on its own, so forceLoad runs
                // loadInBackground each time the loader starts.
                forceLoad();
            }

            private ArrayList<Article> loadItemsSafely() {
                // Any exception is logged and turned into null, which onLoadFinished ignores the
                // same way as an empty list.
                try {
                    return loadHelpItems();
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }
        };
    }

    public final boolean isAutoReplyEnabled() {
        // False when the fragment has no arguments or the key is absent.
        return getArguments() != null && getArguments().getBoolean("auto_repl_bl");
    }

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader<ArrayList<Article>> loader, ArrayList<Article> items) {
        // Nothing is shown for a null or empty result, when the view has not been created or was
        // released, or once the activity is gone.
        if (recyclerView == null || items == null || items.isEmpty() || isActivityGone()) {
            return;
        }

        // A single article skips the list: html with a newline between two lines is passed with
        // <br/> in its place when auto reply is on and unchanged otherwise, while a null article
        // gives null html and an empty title.
        if (items.size() == 1) {
            final Article article = items.get(0);

            final String enc_html;
            if (article != null && article.html != null) {
                if (isAutoReplyEnabled()) {
                    enc_html = article.html.replace("\n", "<br/>");
                } else {
                    enc_html = article.html;
                }
            } else {
                enc_html = null;
            }
            AppNavigator.showWebPage(getChildFragmentManager(),
                    enc_html, article != null ? article.title : "",
                    "file://" + StoragePaths.forContext(getContext()).getFilePath(), -1,
                    true, false);
            return;
        }

        recyclerView.setAdapter(new HelpAdapter(items));
    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader loader) {
        // Drops the adapter so the recycler no longer holds the old article list.
        if (recyclerView != null && !isActivityGone()) recyclerView.setAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroying loader 0 stops further deliveries; the recycler is released only when
        // onViewCreated had assigned it.
        getLoaderManager().destroyLoader(0);
        if (recyclerView != null) recyclerView.release();
        recyclerView = null;
    }

    /**
     * Runs on the loader's background thread; subclasses can override it to supply a different
     * article list.
     */
    protected ArrayList<Article> loadHelpItems() {
        return Article.getArticles(22, null, SharePostDao.getInstance(getContext()));
    }

    final class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.HelpViewHolder> {

        /**
         * The list is the one passed in from onLoadFinished, and every accessor below tolerates it
         * being null.
         */
        private final ArrayList<Article> items;

        private HelpAdapter(ArrayList<Article> items) {
            this.items = items;
        }

        // Provide a reference to the views for each data item
        class HelpViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final TextView titleView;

            public HelpViewHolder(View v) {
                super(v);
                v.setOnClickListener(this);
                v.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);
                titleView = v.findViewById(R.id.itemBtn1);
            }

            @Override
            public final void onClick(final View v) {
                // getLayoutPosition can be -1 while a layout is pending; getItem then returns null
                // and the tap is ignored.
                final Article item = getItem(getLayoutPosition());
                if (item == null) return;

                final String enc_html;
                final Description desc = Description.loadArticle(SharePostDao.getInstance(getContext()), item.id);
                if (desc != null) {
                    enc_html = desc.textHtml;
                    // A description subject replaces the article's title in the adapter's list, so
                    // the web page title and any later rebind of this row use it.
                    if (desc.subject != null) {
                        item.title = desc.subject;
                    }
                } else {
                    enc_html = null;
                }
                final Database db = SharePostDao.getInstance(getContext());
                // The query returns the selected guide's name, the article's category name and the
                // article title, which form the tracked path guide/category/title.
                try (final Cursor cursor = db.rawQuery(" SELECT  (select zname FROM zguide where zisselected=1 limit 1),ZARTICLECATEGORY.zname,zarticle.ztitle FROM zarticle LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY WHERE  zarticle.zidmtrip="
                        .concat(String.valueOf(item.id)), null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        final String guideName = cursor.getString(0);
                        final String categoryName = cursor.getString(1);
                        final String articleTitle = cursor.getString(2);
                        new EventBuilder()
                                .put("item_id", item.id)
                                .put("item_category", "article")
                                .put("item_name", articleTitle);

                        AnalyticsTracker.trackPage(guideName + "/" + categoryName + "/" + articleTitle, false, false, db.context);
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }

                final FragmentManager childFragmentManager = getChildFragmentManager();
                // Same newline rule as the single-article case, applied only when the html is not
                // null.
                AppNavigator.showWebPage(childFragmentManager,
                        enc_html != null && isAutoReplyEnabled() ?
                                enc_html.replace("\n", "<br/>") : enc_html, item.title,
                        "file://" + StoragePaths.forContext(getContext()).getFilePath(), -1,
                        true, false);
            }
        }

        @Override
        public final HelpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_view_v3_item_navigation_no_icon, parent, false);
            return new HelpViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(HelpViewHolder holder, int position) {
            final Article articleInfo = getItem(position);
            if (articleInfo != null) {
                holder.titleView.setText(articleInfo.title);
            }
        }

        @Override
        public final long getItemId(int position) {
            final Article item = getItem(position);
            // -1 for positions outside the list.
            return item != null ? item.id : -1L;
        }

        @Override
        public final int getItemCount() {
            return items != null ? items.size() : 0;
        }

        final Article getItem(int position) {
            // Bounds-checked so negative or stale positions give null rather than an exception.
            return position >= 0 && items != null && position < items.size() ? items.get(position) : null;
        }
    }
}
