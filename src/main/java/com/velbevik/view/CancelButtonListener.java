package com.velbevik.view;

import android.view.View;

/**
 * Click on the splash cancel button asks whether to abort the required download.
 */
final class CancelButtonListener implements View.OnClickListener
{
    private final GuideContainerSplashScreenActivity activity;

    public CancelButtonListener(GuideContainerSplashScreenActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view)
    {
        GuideContainerSplashScreenActivity.showNavigatorDialog(activity);
    }
}
