/*
 * Forwards back-button clicks to the login activity's onBackNavigate, which picks the destination
 * from the launch mode.
 */
package com.velbevik.view.account;

import android.view.View;

final class BackButtonListener
        implements View.OnClickListener {
    private final BaseLoginActivity activity;

    public BackButtonListener(BaseLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.onBackNavigate();
    }
}
