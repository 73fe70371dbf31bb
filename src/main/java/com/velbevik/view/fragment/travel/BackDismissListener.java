/*
 * Back-button handler for the online check-in wait dialog. A click just dismisses the dialog it
 * was built with.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class BackDismissListener implements View.OnClickListener
{
    private final WaitOnlineCheckingFragment owner;

    public BackDismissListener(WaitOnlineCheckingFragment waitOnlineCheckingFragment)
    {
        this.owner = waitOnlineCheckingFragment;
    }

    @Override
    public final void onClick(View view)
    {
        this.owner.dismiss();
    }
}
