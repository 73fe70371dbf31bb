/*
 * Shows a list dialog whose adapter comes from a subclass and reports the picked item's id to a
 * listener, preferring the parent fragment and falling back to the activity. onCreateDialog builds
 * the adapter and the view. When the adapter holds exactly one item, the list stays hidden, and
 * onActivityCreated, which a DialogFragment runs after the dialog is created, reports that item
 * and dismisses at once. Otherwise a tap in onItemClick reports the row id and closes the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.velbevik.guides.R;

public abstract class AdapterDialog<T extends BaseAdapter> extends MessageDialog implements AdapterView.OnItemClickListener {

    /**
     * Set in onCreateDialog and cleared in onDestroy, so any use outside that span must check for
     * null.
     */
    protected T adapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.MtripAlertDialogStyle);

        final LayoutInflater inflater = (LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dateListView = inflater.inflate(R.layout.list_view_v3, null);
        final ListView listView = (ListView) dateListView.findViewById(R.id.listView);

        adapter = createAdapter();

        // A single item is picked automatically once the activity is created
        if (adapter != null && adapter.getCount() == 1) {
            // Hidden so the one-row list is never shown; the view is still set on the dialog
            // below.
            dateListView.setVisibility(View.INVISIBLE);
        } else {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }

        final AlertDialog alertDialog = builder.setView(dateListView).create();

        // Once the dialog appears, the listener styles its buttons through this fragment.
        alertDialog.setOnShowListener(new AdapterDialogShowListener(this, alertDialog));

        return alertDialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (adapter != null && adapter.getCount() == 1) {
            // The long item id is narrowed to int; if neither host implements the listener, the
            // item is dropped but the dialog still closes.
            if (getParentFragment() instanceof ItemPickedListener) {
                ((ItemPickedListener) getParentFragment()).onItemPicked(getRequestCode(), (int) adapter.getItemId(0));
            } else if (getActivity() instanceof ItemPickedListener) {
                ((ItemPickedListener) getActivity()).onItemPicked(getRequestCode(), (int) adapter.getItemId(0));
            }
            dismiss();
        }
    }

    protected abstract T createAdapter();

    @Override
    public void onDestroy() {
        super.onDestroy();

        adapter = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Same host lookup as the single-item case, using the tapped row's id narrowed to int.
        if (getParentFragment() instanceof ItemPickedListener) {
            ((ItemPickedListener) getParentFragment()).onItemPicked(getRequestCode(), (int) id);
        } else if (getActivity() instanceof ItemPickedListener) {
            ((ItemPickedListener) getActivity()).onItemPicked(getRequestCode(), (int) id);
        }
        dismiss();
    }

    public final void refreshAdapter() {
        // Does nothing before onCreateDialog or after onDestroy, when adapter is null.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected abstract int getRequestCode();

    public interface ItemPickedListener {
        void onItemPicked(int pRequestCode, int pItemId);
    }
}
