package com.velbevik.view.fragment.dialog3;

import android.view.View;

import com.velbevik.AppNavigator;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.SavedItemsActivity;

/**
 * Click handler for UpdateSyncDialog's list-shared button; it opens SavedItemsActivity through
 * AppNavigator after casting the dialog's host to BaseMtripActivity, so the host must be one.
 */
final class ListSharedClickListener implements View.OnClickListener {

    private final UpdateSyncDialog f;

    public ListSharedClickListener(final UpdateSyncDialog f) {
        this.f = f;
    }

    @Override
    public final void onClick(final View v) {
        AppNavigator.startActivity(((BaseMtripActivity) f.getActivity()), SavedItemsActivity.class, true);
    }
}
