package com.velbevik.view.fragment.listeners;

import com.facebook.r;

/**
 * Passes each result straight to LoginFragment.FacebookHandler.handleResult together with the
 * fragment held here.
 */
final class FragmentResultListener implements r.c_2 {

    private final LoginFragment fragment;

    public FragmentResultListener(LoginFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void a(org.a.c_2 result) {
        LoginFragment.FacebookHandler.handleResult(fragment, result);
    }

}
