package com.velbevik.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.guides.R;
import com.velbevik.tools.FontUtils;
import com.velbevik.view.download.DownloadItem;

import java.util.List;

/**
 * Rows of a choice list: an icon-font glyph and a label. A {@link DownloadItem} of such a list
 * holds the glyph in <code>title</code>, the label in <code>url</code> and the choice id in
 * <code>size</code>.
 */
public class ItemAdapter extends ArrayAdapter<DownloadItem> {

    /**
     * The views of a row.
     */
    public static class ViewHolder {
        public final TextView iconView;
        public final TextView titleView;

        public ViewHolder(View row) {
            iconView = row.findViewById(R.id.iconITV);
            titleView = row.findViewById(R.id.itemBtn1);
        }
    }

    protected final int selectedColor;
    protected final int defaultColor;
    private final boolean hideIcons;

    public ItemAdapter(List<DownloadItem> items, boolean hideIcons, Context context) {
        super(context, 0, items);
        this.hideIcons = hideIcons;
        selectedColor = ContextCompat.getColor(context, R.color.component_accent);
        defaultColor = ContextCompat.getColor(context, R.color.component_text);
    }

    /**
     * Layout of a row; it holds <code>iconITV</code> and <code>itemBtn1</code>.
     */
    public int getLayoutResId() {
        return R.layout.list_view_v3_item;
    }

    /**
     * A row's id is its choice id, which the list dialogs hand on when a row is picked.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).size;
    }

    @Override
    public boolean isEnabled(int position) {
        DownloadItem item = getItem(position);
        return item != null && item.enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(getLayoutResId(), parent, false);
            holder = new ViewHolder(row);
            holder.iconView.setTypeface(FontUtils.getIconTypeface(parent.getContext()));
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        DownloadItem item = getItem(position);
        if (item != null) {
            holder.iconView.setVisibility(hideIcons ? View.GONE : View.VISIBLE);
            holder.iconView.setText(item.title);
            holder.titleView.setText(item.url);
            holder.titleView.setTextColor(item.enabled ? defaultColor : ContextCompat.getColor(getContext(), R.color.component_disabled));
        }
        return row;
    }
}
