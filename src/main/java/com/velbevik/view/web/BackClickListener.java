package com.velbevik.view.web;

import android.view.View;

/**
 * Click goes back the way the back key does: web history first, then the dialog or the screen.
 */
final class BackClickListener implements View.OnClickListener {
    private final WebViewDialog dialog;

    BackClickListener(WebViewDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        dialog.handleBack();
    }
}
