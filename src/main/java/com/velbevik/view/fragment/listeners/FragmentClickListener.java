/*
 * Forwards every click on the view it is attached to to LoginFragment.handleClick, passing the
 * fragment it was built with.
 */
package com.velbevik.view.fragment.listeners;

import android.view.View;

final class FragmentClickListener implements View.OnClickListener {

    private final LoginFragment fragment;

    public FragmentClickListener(LoginFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        LoginFragment.handleClick(fragment);
    }

}
