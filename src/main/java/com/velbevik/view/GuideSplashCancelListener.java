/*
 * Reacts to a dialog being cancelled, for example by the back key or an outside touch, by calling
 * showProviderError on the splash activity stored at construction. The dialog argument is not
 * read.
 */
package com.velbevik.view;

import android.content.DialogInterface;

/**
 * Dialog cancel forwards to the splash activity's showProviderError.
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
        activity.showProviderError();
    }
}
