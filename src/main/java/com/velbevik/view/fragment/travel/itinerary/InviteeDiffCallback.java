/*
 * Tells DiffUtil how two invitee lists differ, treating entries with the same id as the same row;
 * neither list may be null, since their sizes are read directly.
 */
package com.velbevik.view.fragment.travel.itinerary;

import androidx.recyclerview.widget.DiffUtil;

import java.util.LinkedList;

public final class InviteeDiffCallback extends DiffUtil.Callback {
    LinkedList<Invitee> oldInvitees;
    LinkedList<Invitee> newInvitees;

    public InviteeDiffCallback(LinkedList<Invitee> oldInvitees, LinkedList<Invitee> newInvitees) {
        this.newInvitees = newInvitees;
        this.oldInvitees = oldInvitees;
    }

    @Override
    public final int getOldListSize() {
        return oldInvitees.size();
    }
    @Override
    public final int getNewListSize() {
        return newInvitees.size();
    }

    @Override
    public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Identity is the numeric id alone, and the local constructors leave id at 0, so all such
        // invitees count as the same item.
        return oldInvitees.get(oldItemPosition).id == newInvitees.get(newItemPosition).id;
    }

    @Override
    public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldInvitees.get(oldItemPosition).toString().equalsIgnoreCase(newInvitees.get(newItemPosition).toString());
    }

    @Override
    public final Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // Returns DiffUtil's default of null, so changed rows are rebound in full.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
