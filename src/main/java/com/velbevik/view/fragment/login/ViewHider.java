package com.velbevik.view.fragment.login;

import android.view.View;

/**
 * Sets the view to VISIBLE when run; used for delayed reveal.
 */
final class ViewHider implements Runnable {
    private final View view;

    public ViewHider(View view) {
        this.view = view;
    }

    @Override
    public final void run() {
        this.view.setVisibility(View.VISIBLE);
    }
}
