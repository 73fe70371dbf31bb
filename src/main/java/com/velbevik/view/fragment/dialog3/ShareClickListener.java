package com.velbevik.view.fragment.dialog3;

import android.view.View;

import com.velbevik.cursor.GuideActions;

/**
 * Click handler for UpdateSyncDialog's share button; it passes the dialog to
 * GuideActions.checkInternetForUpdate, the same call UpdateClickListener ends with.
 */
final class ShareClickListener implements View.OnClickListener {

    private final UpdateSyncDialog f;

    public ShareClickListener(final UpdateSyncDialog f) {
        this.f = f;
    }

    @Override
    public final void onClick(final View v) {
        GuideActions.checkInternetForUpdate(f);
    }
}
