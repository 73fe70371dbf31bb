/*
 * Runnable that calls closeOrOpenGuide on the GuideAdsActivity supplied at construction each time
 * it runs.
 */
package com.velbevik.view;

final class GuideAdsRefreshRunnable implements Runnable
{
    private final GuideAdsActivity activity;

    public GuideAdsRefreshRunnable(GuideAdsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.closeOrOpenGuide();
    }
}
