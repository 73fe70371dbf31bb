/*
 * Click handler that passes the captured WebViewDialog and the Bundle given at construction to the
 * dialog class's static showTransportInfo; each click hands over that same Bundle reference.
 */
package com.velbevik.view.web;

import android.os.Bundle;
import android.view.View;

/**
 * Click forwards to showTransportInfo with the dialog's arguments.
 */
final class CopyTravelInfoClickListener implements View.OnClickListener {
    private final WebViewDialog dialog;
    private final Bundle arguments;

    CopyTravelInfoClickListener(WebViewDialog dialog, Bundle arguments) {
        this.dialog = dialog;
        this.arguments = arguments;
    }

    @Override
    public final void onClick(final View view) {
        WebViewDialog.showTransportInfo(dialog, arguments);
    }
}
