/*
 * Lets the user type a street name and lists the matching streets from the guide database. Each
 * edit that leaves non-empty input stores it in query and reposts searchRunnable with a 750 ms
 * delay, so loader 0 is restarted only once typing pauses. The loader runs
 * StreetQueries.searchStreets on a background thread, and onLoadFinished hands the cursor to
 * StreetCursorAdapter. Tapping a row looks up the street's first path point and reports it, with
 * the query, to the search listener. onDestroy destroys the loader and nulls the fields that the
 * runnable and watcher check before acting.
 */
package com.velbevik.view.fragment.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.StreetQueries;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.loader.CursorAsyncLoader;
import com.skobbler.ngx.search.SKSearchResult;

public class SearchStreetFragment extends BaseMtripFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks {

    View progressView;

    Runnable searchRunnable = new Runnable() {

        @Override
        public void run() {
            if (isActivityGone()) {
                return;
            }
            // progressView is nulled in onDestroy, so a callback that fires after destruction does
            // nothing.
            if (null != progressView) {
                Bundle bundle = new Bundle();
                bundle.putString(getMessageKey(), query);
                // restart the search loader with the current query
                getLoaderManager().restartLoader(0, bundle, SearchStreetFragment.this);
                // The spinner is hidden as soon as the loader is restarted, not when the results
                // arrive in onLoadFinished.
                progressView.setVisibility(View.INVISIBLE);
            }
        }
    };

    private Handler handler = new Handler();

    private StreetCursorAdapter adapter;

    /**
     * Latest non-empty search text, first taken from the arguments and then from each accepted
     * keystroke; clearing the field leaves the old value here.
     */
    String query;

    private ListView resultList;

    private View clearButton;

    EditText searchInput;

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // swap in the new result cursor
        adapter.swapCursor(cursor);
        this.resultList.setAdapter(adapter);
    }

    /**
     * The initial text is stored under getMessageKey() and read back in onCreateView, where
     * placing it in the field triggers the first search.
     */
    public static SearchStreetFragment newInstance(String mapQuery) {
        SearchStreetFragment fragmentFirst = new SearchStreetFragment();
        Bundle args = new Bundle();
        args.putString(getMessageKey(), mapQuery);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(0);

        // Once these are null, the checks in searchRunnable and the text watcher make any late
        // callback a no-op; newView fetches a new inflater if it finds this one null.
        inflater = null;
        adapter = null;
        query = null;
        resultList = null;
        clearButton = null;
        progressView = null;
        handler = null;
        searchRunnable = null;
        searchInput = null;
    }

    LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_street_fragment, container, false);
        progressView = rootView.findViewById(R.id.waitingPB);
        // On fetch le contenu du paramettre
        query = getArguments().getString(getMessageKey());
        searchInput = (EditText) rootView.findViewById(R.id.searchEditText);
        resultList = (ListView) rootView.findViewById(R.id.poinOfInterestLV);
        resultList.setOnItemClickListener(new SearchResultClickListener(this));

        adapter = new StreetCursorAdapter();
        clearButton = rootView.findViewById(R.id.cleanITV);
        clearButton.setOnClickListener(new StreetSearchClearClickListener(this));

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            // Shows the spinner before every edit, including edits that leave the field empty; the
            // else branch of onTextChanged hides it again.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isActivityGone()) {
                    return;
                }
                // Text counts as a query only when it is non-empty and not equal, ignoring case,
                // to the search hint string: "main" schedules a search, while "" cancels the
                // pending one and hides both the spinner and the clear button.
                if (null != s && !s.toString().equalsIgnoreCase(getString(R.string.Search_Poi_or_street_by_name)) && s.length() > 0) {
                    if (null != clearButton) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                    query = s.toString();
                    // debounce the search while the user is typing
                    if (handler != null && searchRunnable != null) {
                        handler.removeCallbacks(searchRunnable);
                        // Typing "Ma" and then "Mai" within 750 ms cancels the first post, so only
                        // one search, for "Mai", runs.
                        handler.postDelayed(searchRunnable, 750);
                    }
                } else {
                    if (handler != null && searchRunnable != null) {
                        handler.removeCallbacks(searchRunnable);
                    }
                    if (progressView != null) {
                        progressView.setVisibility(View.INVISIBLE);
                    }
                    if (null != clearButton) {
                        clearButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The watcher is added before this call, so setText goes through onTextChanged and
        // schedules the initial search.
        if (!StringUtils.isEmpty(query)) {
            searchInput.setText(query);
        }
        if (getUserVisibleHint()) {
            searchInput.requestFocus();
            searchInput.requestFocusFromTouch();
            KeyboardUtils.showKeyboard(searchInput);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.trackScreen("Search street");
    }

    /**
     * args is the bundle passed to restartLoader, so the query read in loadInBackground is the
     * value captured when searchRunnable ran.
     */
    @Override
    public final androidx.loader.content.Loader<Cursor> onCreateLoader(int idLoader, Bundle args) {
        return new CursorAsyncLoader(getActivity()) {
            @Override
            public final void onStartLoading() {
                super.onStartLoading();
            }

            @Override
            public final Cursor loadInBackground() {
                // Runs on the loader's background thread; the cursor goes through
                // AppUtils.rewindCursor before it reaches onLoadFinished.
                return AppUtils.rewindCursor(StreetQueries.searchStreets(args.getString(getMessageKey()),
                        SharePostDao.getInstance(SearchStreetFragment.this.getContext())));
            }
        };
    }

    /**
     * cacheColumnIndexes ignores a null cursor, so the previous column indexes stay cached.
     */
    @Override
    public final void onLoaderReset(androidx.loader.content.Loader loader) {
        adapter.swapCursor(null);
    }

    /**
     * The tag is the ResultViewHolder set in newView, whose id bindView filled from the _id
     * column; views without a tag are ignored.
     */
    static void onResultClick(SearchStreetFragment fragment, View view) {
        Object tag = view.getTag();
        if (tag != null) {
            SKSearchResult result = new SKSearchResult();
            result.setId(((ResultViewHolder) tag).id.intValue());
            // The street is shown at the first point of its path.
            org.mapsforge.core.GeoPoint start = StreetQueries.loadStreetPath(((ResultViewHolder) tag).id.intValue(), SharePostDao.getInstance(fragment.getContext())).get(0).get(0);
            result.setLocation(org.mapsforge.core.GeoPoint.toCoordinate(start.getLatitude(), start.getLongitude()));
            fragment.getSearchListener().onResultSelected(result, fragment.query);
            AppUtils.hideKeyboard(fragment.getActivity());
        }
    }

    static void clearSearch(SearchStreetFragment fragment) {
        // Setting empty text runs the watcher's else branch, which cancels any pending search and
        // hides the clear button.
        fragment.searchInput.setText("");
        fragment.progressView.setVisibility(View.INVISIBLE);
    }

    /**
     * A single bundle key shared by newInstance, onCreateView, searchRunnable and the loader.
     */
    public static String getMessageKey() {
        return "msg";
    }

    final class StreetCursorAdapter extends androidx.cursoradapter.widget.ResourceCursorAdapter {

        private int idColumnIndex;
        private int nameColumnIndex;

        private StreetCursorAdapter() {
            super(SearchStreetFragment.this.getContext(), R.layout.more_search_street_list_activity_row, null);
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            if (inflater == null) {
                inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            View v = inflater.inflate(R.layout.more_search_street_list_activity_row, parent, false);
            v.setTag(new ResultViewHolder(v));
            return v;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            ResultViewHolder holder = (ResultViewHolder) view.getTag();
            holder.id = cursor.getInt(idColumnIndex);
            holder.nameView.setText(cursor.getString(nameColumnIndex));
        }

        /**
         * changeCursor and swapCursor both refresh the indexes before delegating, so bindView
         * never reads with indexes from an earlier cursor.
         */
        @Override
        public final void changeCursor(Cursor cursor) {
            cacheColumnIndexes(cursor);
            super.changeCursor(cursor);
        }

        private void cacheColumnIndexes(Cursor c) {
            if (c == null)
                return;

            // getColumnIndex returns -1 when the cursor lacks the column.
            idColumnIndex = c.getColumnIndex("_id");
            nameColumnIndex = c.getColumnIndex("ZA_ZNAME");
        }

        @Override
        public final Cursor swapCursor(Cursor cursor) {
            cacheColumnIndexes(cursor);
            return super.swapCursor(cursor);
        }
    }

    final static class ResultViewHolder {

        public final TextView nameView;

        public ResultViewHolder(View view) {
            this.nameView = (TextView) view.findViewById(R.id.poiNameTV);
        }

        protected Integer id;
    }
}
