/*
 * Click handler for a WebViewDialog that closes the dialog it was constructed with on every click.
 */
package com.velbevik.view.web;

import android.view.View;

/**
 * Click dismisses the dialog.
 */
final class CloseClickListener implements View.OnClickListener {
    private final WebViewDialog dialog;

    CloseClickListener(WebViewDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        dialog.dismiss();
    }
}
