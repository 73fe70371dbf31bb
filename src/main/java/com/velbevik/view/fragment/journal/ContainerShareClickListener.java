/*
 * Click listener that only forwards a tap to the fragment's openShareDialog, holding the fragment
 * as long as the listener lives.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

/**
 * The journal's share button opens the share dialog.
 */
final class ContainerShareClickListener implements View.OnClickListener {
    private final JournalContainerFragment fragment;

    ContainerShareClickListener(final JournalContainerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        fragment.openShareDialog();
    }
}
