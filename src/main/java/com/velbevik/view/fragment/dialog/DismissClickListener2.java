package com.velbevik.view.fragment.dialog;

import android.view.View;

/**
 * Dismisses the {@link AddItemDialog} when the view is clicked.
 */
final class DismissClickListener2 implements View.OnClickListener
{

    /**
     * Used as the back button listener, so the back button dismisses the whole dialog.
     */
    private final AddItemDialog fragment;

    public DismissClickListener2(final AddItemDialog fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        this.fragment.dismiss();
    }
}
