package com.velbevik.view.adapter.decorator.cache;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Supplies the view a sticky-header decoration draws for the section of a list position.
 */
public interface HeaderViewBuilder {
    View getHeaderView(RecyclerView recyclerView, int position, int headerPosition);
}
