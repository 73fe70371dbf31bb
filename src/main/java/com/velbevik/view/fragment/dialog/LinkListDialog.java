/*
 * Shows a list of link rows queried from the local database through SharePostDao and
 * AncillaryQueries, each row with a title and an icon text. Tapping a row opens its url in a web
 * dialog through AppNavigator and closes the list. When the query yields exactly one row, the list
 * is skipped and that link opens at once. Rows are bound by an inner ResourceCursorAdapter that
 * caches column indexes whenever its cursor changes.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.AncillaryQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;

public class LinkListDialog extends CursorBaseDialog {

    public static void showList(FragmentManager manager) {
        // The class string serves as the tag, so an open list is replaced rather than stacked. The
        // empty Bundle lets the argument-based callbacks in BaseDialogFragment run; because it
        // holds no request code, onDismiss reports 0.
        dismissDialog(manager, LinkListDialog.class.toString());
        LinkListDialog dialog = new LinkListDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        dialog.show(manager, LinkListDialog.class.toString());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // CursorAdapter.getItem moves the shared cursor to the clicked position before returning
        // it, so the reads below hit that row.
        Cursor c = (Cursor) adapter.getItem(position);
        if (c != null) {
            int itemUrlIndex = c.getColumnIndex("url");
            int itemTitleIndex = c.getColumnIndex("title");
            String url = c.getString(itemUrlIndex);
            String titleStr = c.getString(itemTitleIndex);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            AppNavigator.showWebDialogSimple(fm, titleStr, url, false);
        }
        // Runs even when no row came back, so every click closes the list.
        dismiss();
    }

    @Override
    protected final Cursor queryCursor() {
        return AppUtils.rewindCursor(AncillaryQueries.queryMainAncillaries(SharePostDao.getInstance(getContext())));
    }

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader<Cursor> c, Cursor data) {
        super.onLoadFinished(c, data);
        // Example: a cursor with one row is opened directly and the dialog is dismissed, while a
        // cursor with zero or two rows keeps the list. moveToFirst puts the cursor on the row
        // regardless of where binding left it.
        if (data != null && data.getCount() == 1 && data.moveToFirst()) {
            int itemUrlIndex = data.getColumnIndex("url");
            int itemTitleIndex = data.getColumnIndex("title");
            String url = data.getString(itemUrlIndex);
            String titleStr = data.getString(itemTitleIndex);

            FragmentManager fm = getActivity().getSupportFragmentManager();
            AppNavigator.showWebDialogSimple(fm, titleStr, url, false);
            dismiss();
        }
    }

    @Override
    protected final int getRequestCode() {
        return 104943;
    }

    @Override
    protected final androidx.cursoradapter.widget.ResourceCursorAdapter createAdapter() {
        return new LinkCursorAdapter();
    }

    /**
     * Caches the two TextViews of a row and sets their color. iconView also gets the typeface from
     * FontUtils.getIconTypeface, so its text is drawn in that font.
     */
    public static final class ItemViewHolder {
        public final TextView titleView;
        public final TextView iconView;

        public ItemViewHolder(View v) {
            titleView = (TextView) v.findViewById(R.id.itemBtn1);

            Context context = v.getContext();
            int strokeColor = ContextCompat.getColor(context, R.color.darkGreyColor);
            titleView.setTextColor(strokeColor);
            iconView = (TextView) v.findViewById(R.id.iconITV);

            iconView.setTypeface(FontUtils.getIconTypeface(context));
            iconView.setTextColor(strokeColor);
        }
    }

    final class LinkCursorAdapter extends androidx.cursoradapter.widget.ResourceCursorAdapter {

        /**
         * Column positions in the current cursor; -1 if the column is absent. They stay 0 until a
         * non-null cursor arrives, and a null cursor keeps the previous values.
         */
        private int titleColumn;
        private int iconColumn;

        LinkCursorAdapter() {
            // Starts with no cursor; rows appear once onLoadFinished calls changeCursor.
            super(LinkListDialog.this.getContext(), R.layout.list_view_v3_item, null);
            bindCursorIndexes(null);
        }

        private void bindCursorIndexes(final Cursor cursor) {
            if (cursor != null) {
                titleColumn = cursor.getColumnIndex("title");
                iconColumn = cursor.getColumnIndex("icon");
            }
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // newView inflates the row itself and stores an ItemViewHolder as its tag, so bindView
            // only sets text without repeated findViewById lookups.
            final View view = inflater.inflate(R.layout.list_view_v3_item, parent, false);
            view.setTag(new ItemViewHolder(view));
            return view;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            final ItemViewHolder viewHolder = (ItemViewHolder) view.getTag();
            viewHolder.titleView.setText(cursor.getString(titleColumn));
            viewHolder.iconView.setText(cursor.getString(iconColumn));
        }

        @Override
        public final void changeCursor(Cursor c) {
            // Indexes are refreshed before super, because super notifies the list, which may bind
            // rows straight away with the new cursor.
            bindCursorIndexes(c);
            super.changeCursor(c);
        }

        @Override
        public final Cursor swapCursor(Cursor c) {
            // Same ordering as changeCursor; swapCursor returns the old cursor without closing it,
            // which leaves closing it to the caller.
            bindCursorIndexes(c);
            return super.swapCursor(c);
        }
    }
}
