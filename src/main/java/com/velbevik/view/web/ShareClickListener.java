/*
 * Click handler that hands the captured WebViewDialog to the dialog class's static shareUrl on
 * every click, keeping no other state.
 */
package com.velbevik.view.web;

import android.view.View;

/**
 * Click forwards to shareUrl on the dialog.
 */
final class ShareClickListener implements View.OnClickListener {
    private final WebViewDialog dialog;

    ShareClickListener(WebViewDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        WebViewDialog.shareUrl(dialog);
    }
}
