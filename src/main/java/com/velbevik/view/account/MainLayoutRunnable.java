/*
 * Reveals the login activity's main layout once the entry animation's delay has passed, unless the
 * activity is finishing or onDestroy has already cleared the layout.
 */
package com.velbevik.view.account;

import android.view.View;

final class MainLayoutRunnable
        implements Runnable {
    private final BaseLoginActivity activity;

    public MainLayoutRunnable(BaseLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (!this.activity.isFinishing())
            if (this.activity.mainLayout != null)
                this.activity.mainLayout.setVisibility(View.VISIBLE);
    }
}
