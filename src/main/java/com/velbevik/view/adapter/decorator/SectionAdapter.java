package com.velbevik.view.adapter.decorator;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * This is the contract the header decorations rely on, with all positions being adapter positions.
 * The decorations cast header ids to int before comparing them, so ids must fit in an int.
 * isHeader is called for every item offset and on every draw.
 */
public interface SectionAdapter<VH extends RecyclerView.ViewHolder> {

    /*
        in order to instantiate or bind headers items, we need to have a contract between the RecyclerView.Adapter and the decorator
        */

    /*
        given a position return the headerId
        */

    long getHeaderId(int position);
    /*
        creates a new header ViewHolder
        @param parent the recycler where this item would be *attached*
        @return the created ViewHolder
    * */

    VH createHeaderViewHolder(ViewGroup parent);

    /*
        based on the position, provide the content
        @param viewHolder the created view holder to bind
        @param position of this header
    * */

    void bindHeaderViewHolder(VH viewHolder, int position);

    /*
        whether sticky headers are enabled
        */

    boolean isStickyEnabled();

    /*
      provides the span size for this layout manager
      1 if a list
      >1 if a grid
    */

    int getSpanCount();

    /*
        given a position returns the current header index
      */

    int getHeaderIndex(int position);

    /*
        check if the given position is a header
    * */
    boolean isHeader(int position);


    /*
    given a position return the position in a section, in other words:
    given a position, this should return the position in a section
    a.k.a sectionView position
    */

    int getPositionInSection(int position);

    /*
      given a position get the headerId
    */

    long getItemHeaderId(int position);
}
