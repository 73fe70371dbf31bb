/*
 * Forwards each click to PostCardFragment.shareByEmailWithPermission for the fragment given at
 * construction, and keeps no other state.
 */
package com.velbevik.view.postcard;

import android.view.View;

final class PostCardFragmentSecondClickListener implements View.OnClickListener {
    private final PostCardFragment fragment;

    public PostCardFragmentSecondClickListener(PostCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        PostCardFragment.shareByEmailWithPermission(fragment);
    }
}
