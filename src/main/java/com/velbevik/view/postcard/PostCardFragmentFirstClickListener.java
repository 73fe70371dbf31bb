/*
 * Forwards each click to PostCardFragment.shareToFacebookWithPermission for the fragment given at
 * construction, and keeps no other state.
 */
package com.velbevik.view.postcard;

import android.view.View;

final class PostCardFragmentFirstClickListener implements View.OnClickListener {
    private final PostCardFragment fragment;

    public PostCardFragmentFirstClickListener(PostCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        PostCardFragment.shareToFacebookWithPermission(fragment);
    }
}
