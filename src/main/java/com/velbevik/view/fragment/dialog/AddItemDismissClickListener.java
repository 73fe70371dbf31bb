package com.velbevik.view.fragment.dialog;

import android.view.View;

/**
 * Dismisses the {@link AddItemDialog} when the view is clicked.
 */
final class AddItemDismissClickListener implements View.OnClickListener
{

    /**
     * Used as the back button listener, so the back button dismisses the whole dialog.
     */
    private final AddItemDialog fragment;

    public AddItemDismissClickListener(final AddItemDialog fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        this.fragment.dismiss();
    }
}
