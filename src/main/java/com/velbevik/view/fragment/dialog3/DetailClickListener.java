/*
 * Click handler for UpdateSyncDialog's detail button; it opens ShareItemsDetailDialog in that
 * dialog's child fragment manager.
 */
package com.velbevik.view.fragment.dialog3;

import android.view.View;

final class DetailClickListener implements View.OnClickListener {

    private final UpdateSyncDialog f;

    public DetailClickListener(final UpdateSyncDialog f) {
        this.f = f;
    }

    @Override
    public final void onClick(final View v) {
        ShareItemsDetailDialog.show(f.getChildFragmentManager());
    }
}
