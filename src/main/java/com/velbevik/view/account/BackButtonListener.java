package com.velbevik.view.account;

import android.view.View;

/**
 * Sends the toolbar back button through onBackNavigate, which chooses the target from MODE_KEY.
 */
final class BackButtonListener
        implements View.OnClickListener {
    private final BaseLoginActivity activity;

    public BackButtonListener(BaseLoginActivity paramBaseLoginActivity) {
        this.activity = paramBaseLoginActivity;
    }

    @Override
    public final void onClick(View paramView) {
        this.activity.onBackNavigate();
    }
}
