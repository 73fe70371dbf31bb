/*
 * Lets the keyboard's send action on the password field start a login by clicking the activity's
 * validation button, so the same canStart checks and task run as for a tap.
 */
package com.velbevik.view.account;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class EditorActionListener
        implements TextView.OnEditorActionListener {
    private final BaseLoginActivity activity;

    public EditorActionListener(BaseLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled;
        // the send action starts the login
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            // Returning true consumes the send action; other actions are left to the default
            // handling.
            handled = true;
            activity.validationButton.performClick();
        } else {
            handled = false;
        }
        return handled;
    }
}
