/*
 * Click handler for a LoginPromptDialog: each click calls the dialog class's static
 * handleLoginClick with the instance captured at construction.
 */
package com.velbevik.view.web;

import android.view.View;

/**
 * Click forwards to handleLoginClick on the dialog.
 */
final class LoginClickListener implements View.OnClickListener {
    private final LoginPromptDialog dialog;

    LoginClickListener(LoginPromptDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        LoginPromptDialog.handleLoginClick(dialog);
    }
}
