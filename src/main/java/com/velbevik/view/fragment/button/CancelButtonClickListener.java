/*
 * Click handler for CancelButtonFragment that forwards every click to onBackPressed of the
 * fragment's host activity, which it casts to BaseMtripActivity.
 */
package com.velbevik.view.fragment.button;

import android.view.View;

import com.velbevik.view.BaseMtripActivity;

final class CancelButtonClickListener implements View.OnClickListener {
    private final CancelButtonFragment fragment;

    public CancelButtonClickListener(CancelButtonFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        (((BaseMtripActivity) this.fragment.getActivity())).onBackPressed();
    }
}
