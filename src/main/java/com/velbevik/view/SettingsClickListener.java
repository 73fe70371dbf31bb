package com.velbevik.view;

import android.view.View;

/**
 * Click forwards to showSettings on the guide store screen.
 */
final class SettingsClickListener implements View.OnClickListener
{
    private final GuideIAMtripActivity activity;

    public SettingsClickListener(GuideIAMtripActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view)
    {
        GuideIAMtripActivity.showSettings(activity);
    }
}
