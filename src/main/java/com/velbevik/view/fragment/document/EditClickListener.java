/*
 * Toggles the fragment's edit mode when the edit button is tapped; for a locked travel it shows
 * the travelers-only message instead and leaves edit mode unchanged.
 */
package com.velbevik.view.fragment.document;

import android.view.View;

import com.velbevik.view.travel.TravelActions;

final class EditClickListener implements View.OnClickListener {

    private final GuideDocumentsFragment fragment;

    public EditClickListener(GuideDocumentsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (fragment.lockedTravel) {
            TravelActions.showTravelersOnlyMessage(fragment.getActivity());
        } else {
            fragment.setEditMode(!fragment.editMode);
        }
    }
}
