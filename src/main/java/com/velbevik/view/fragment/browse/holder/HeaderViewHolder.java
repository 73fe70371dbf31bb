package com.velbevik.view.fragment.browse.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.guides.R;

/**
 * Section header of the browse lists (city area or municipality).
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {

    public final TextView title;

    public HeaderViewHolder(View view) {
        super(view);
        title = (TextView) view.findViewById(R.id.headerTitleTV);
    }
}
