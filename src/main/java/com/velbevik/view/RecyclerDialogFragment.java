/*
 * Base dialog that lists items loaded in the background inside a RecyclerView. onCreateDialog
 * inflates the layout and sets the list up either as linear with dividers or through
 * UtilsRecyclerView with getSpanCount columns, and then calls the onViewInflated hook.
 * onActivityCreated starts loader 0. Its DialogListLoader calls the subclass's loadItems off the
 * main thread, and onLoadFinished installs the adapter from createAdapter or clears the list.
 * Subclasses must supply createAdapter and loadItems, and may override the layout, the linear
 * flag, the span count and the hook.
 */
package com.velbevik.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.guides.R;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.adapter.decorator.DividerDecoration;
import com.velbevik.view.fragment.dialog.MessageDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class RecyclerDialogFragment<T> extends MessageDialog implements LoaderManager.LoaderCallbacks<ArrayList<T>>
{
    /**
     * Null before onCreateDialog and again after onDestroy. The loader callbacks check for null
     * before touching it.
     */
    public RecyclerView recyclerView;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        /**
         * Inflate the content view
         */

        final LayoutInflater layoutInflater = (LayoutInflater) (builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        View view = layoutInflater.inflate(getLayoutResId(), null);

        recyclerView = (RecyclerView) view.findViewById(R.id.listView);

        if (isLinearLayout())
        {
            Context context = getContext();
            RecyclerView recyclerView = this.recyclerView;

            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            Resources res = context.getResources();
            // The left margin and the width are passed to DividerDecoration together with a light
            // gray color, so separators are inset from the left edge.
            int leftMargin = (int) res.getDimension(R.dimen.dip_margin_left_nav);
            recyclerView.setBackgroundColor(Color.TRANSPARENT);

            int width = (int) res.getDimension(R.dimen.icon_space_width_for_separtor);
            final int separatorColor = ContextCompat.getColor(recyclerView.getContext(), R.color.light_light_gray);
            // An index of -1 appends the decoration after any decorations already present.
            recyclerView.addItemDecoration(new DividerDecoration(separatorColor, width, leftMargin), -1);
        }
        else
        {
            UtilsRecyclerView.setup(recyclerView, getContext(), true, getSpanCount());
        }

        // Runs after the RecyclerView is configured and before the dialog is built, so subclasses
        // can look up extra views in the inflated layout.
        onViewInflated(view);

        final AlertDialog.Builder withView = builder.setView(view);

        final AlertDialog dialog = withView.create();

        // onStart
        dialog.setOnShowListener(new android.content.DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(final DialogInterface d)
            {
                // Buttons can be styled only once the dialog has been shown, because AlertDialog
                // creates them at that point.
                styleButtons(dialog);

            }
        });

        return dialog;
    }

    /**
     * {@inheritDoc}
     *
     * @param savedInstanceState
     */

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0 is the same id that onDestroy destroys. initLoader reuses an existing loader
        // with that id instead of creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final Loader<ArrayList<T>> onCreateLoader(int id,
                                                     Bundle args)
    {
        return new DialogListLoader<>(this);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<T>> loader, ArrayList<T> data)
    {
        // Results that arrive after the view was released or the activity became unavailable are
        // dropped.
        if (recyclerView != null && !isActivityUnavailable())
        {
            // Null or empty data sets the adapter to null, so rows from an earlier load do not
            // remain visible.
            if ((data != null) && !data.isEmpty())
            {
                // Sets the new adapter
                recyclerView.setAdapter(createAdapter(data));
            }
            else
            {
                recyclerView.setAdapter(null);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param loader
     */
    @Override
    public final void onLoaderReset(
            final Loader<ArrayList<T>> loader)
    {

        if (recyclerView != null && !isActivityUnavailable())
        {
            recyclerView.setAdapter(null);
        }
    }

    protected int getLayoutResId()
    {
        return R.layout.recycler_view_dialog;
    }

    protected abstract RecyclerView.Adapter createAdapter(ArrayList<T> data);

    public abstract ArrayList<T> loadItems();

    /**
     * On destroy
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The field is cleared before destroyLoader. The resulting onLoaderReset then finds null
        // and leaves the adapter alone.
        recyclerView = null;

        getLoaderManager().destroyLoader(0);
    }

    public void onViewInflated(View view)
    {

    }

    protected boolean isLinearLayout()
    {
        return false;
    }

    protected int getSpanCount()
    {
        return 1;
    }

    /**
     * Extends the raw AsyncTaskLoader, so loadInBackground returns Object and the LoaderManager
     * delivers the value to the typed callbacks.
     */
    static final class DialogListLoader<T> extends AsyncTaskLoader
    {
        /**
         * A weak reference, so a background load still running does not keep a destroyed fragment
         * in memory.
         */
        final WeakReference<RecyclerDialogFragment> fragmentRef;

        private DialogListLoader(
                final RecyclerDialogFragment<T> fragment)
        {
            // Takes the fragment's context, so the fragment must be attached when the loader is
            // created; it is, because creation happens from onActivityCreated.
            super(fragment.getContext());
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public final Object loadInBackground()
        {
            return loadItemsSafely();
        }

        private java.util.ArrayList<T> loadItemsSafely()
        {
            @SuppressWarnings( {"unchecked", "rawtypes"})
            final java.util.ArrayList<T> articles = null;
            try
            {
                final RecyclerDialogFragment<T> fragment = (RecyclerDialogFragment<T>) this.fragmentRef.get();
                // If the fragment has already been garbage-collected, the load returns null.
                return fragment == null ? articles : fragment.loadItems();
            }
            catch (final Exception e)
            {
                // A failing loadItems is logged and turned into null, which onLoadFinished treats
                // as an empty list.
                Log.e("RecyclerDialogFragment", "loadItems failed", e);
                return articles;
            }
        }

        @Override
        protected final void onStartLoading()
        {
            super.onStartLoading();
            // forceLoad is required because AsyncTaskLoader does not start loadInBackground by
            // itself. Since this runs on every start, each restart reloads the items.
            forceLoad();
        }
    }
}
