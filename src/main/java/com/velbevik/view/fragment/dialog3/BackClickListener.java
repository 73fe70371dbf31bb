/*
 * Click handler that dismisses the dialog fragment passed to its constructor;
 * ShareItemsDetailDialog and UpdateSyncDialog attach it to their back buttons.
 */
package com.velbevik.view.fragment.dialog3;

import android.view.View;

import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * Closes the owning dialog when tapped.
 */
final class BackClickListener implements View.OnClickListener {

    private final BaseDialogFragment f;

    public BackClickListener(final BaseDialogFragment f) {
        this.f = f;
    }

    @Override
    public final void onClick(final View v) {
        f.dismiss();
    }
}
