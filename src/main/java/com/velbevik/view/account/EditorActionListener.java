package com.velbevik.view.account;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class EditorActionListener
        implements TextView.OnEditorActionListener {
    private final BaseLoginActivity activity;

    public EditorActionListener(BaseLoginActivity paramBaseLoginActivity) {
        this.activity = paramBaseLoginActivity;
    }

    @Override
    public final boolean onEditorAction(TextView paramTextView, int paramInt, KeyEvent paramKeyEvent) {
        boolean bool;
        // the send action starts the login
        if (paramInt == EditorInfo.IME_ACTION_SEND) {
            bool = true;
            activity.validationButton.performClick();
        } else {
            bool = false;
        }
        return bool;
    }
}
