package com.velbevik.view;

import android.content.DialogInterface;

/**
 * Dialog cancel forwards to the splash activity's onCancelImpl.
 */
final class GuideSplashCancelListener implements DialogInterface.OnCancelListener
{
    private final GuideContainerSplashScreenActivity activity;

    public GuideSplashCancelListener(GuideContainerSplashScreenActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        activity.onCancelImpl();
    }
}
