/*
 * Offers two fixed actions in a list dialog built on AdapterDialog. The adapter maps each position
 * to a label string and to an action id. getItemId returns that action id, so the id, not the
 * position, tells which action was picked.
 */
package com.velbevik.view.fragment.browse.picker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.AdapterDialog;

/**
 * The favourites actions of the browse list: load the favourites of the account, or send the
 * local ones. The pick goes to the host as request 899.
 */
public final class FavoritesPickerDialog extends AdapterDialog<BaseAdapter> {

    /**
     * Action ids returned as item ids; they are package-private so code in this package can
     * compare a picked id against them.
     */
    static final int LOAD_FAVORITES = 12111111;
    static final int SYNC_FAVORITES = 12111112;

    public static void show(FragmentManager fm) {
        new FavoritesPickerDialog().show(fm, FavoritesPickerDialog.class.getName());
    }

    @Override
    protected BaseAdapter createAdapter() {
        // Both arrays are read by position, so entry i of ids must stay paired with entry i of
        // labels.
        final int[] ids = {LOAD_FAVORITES, SYNC_FAVORITES};
        final int[] labels = {R.string.Load_my_favorites, R.string.Save_my_favorites};
        return new BaseAdapter() {
            @Override
            public int getCount() {
                return ids.length;
            }

            @Override
            public Object getItem(int position) {
                return getString(labels[position]);
            }

            @Override
            public long getItemId(int position) {
                return ids[position];
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused only when it is a TextView; otherwise the platform's
                // one-line list item is inflated, whose root is a TextView.
                TextView view = convertView instanceof TextView ? (TextView) convertView
                        : (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
                view.setText(labels[position]);
                return view;
            }
        };
    }

    @Override
    protected int getRequestCode() {
        return 899;
    }
}
