/*
 * Binds RecyclerFragment's view type parameter to RecyclerView, leaving the adapter and data types
 * open.
 */
package com.velbevik.view.fragment.dialog;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerBaseFragment<T extends RecyclerView.Adapter, D> extends RecyclerFragment<T, D, RecyclerView> {

}
