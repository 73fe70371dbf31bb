package com.velbevik.view.fragment.dialog3;

import android.view.View;

/**
 * Closes the owning update dialog when tapped.
 */
final class BackClickListener implements View.OnClickListener {

    private final UpdateSyncDialog f;

    public BackClickListener(final UpdateSyncDialog f) {
        this.f = f;
    }

    @Override
    public final void onClick(final View v) {
        f.dismiss();
    }
}
