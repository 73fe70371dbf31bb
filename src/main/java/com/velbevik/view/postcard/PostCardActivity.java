/*
 * Activity hosting the postcard layout: initBilling, after the base setup, records the Postcard
 * screen view and applies the session theme before inflating guide_post_card_activity, so the
 * layout is built after the theme change. Back navigation returns to whichever screen opened it.
 */
package com.velbevik.view.postcard;

import android.content.Intent;
import android.os.Bundle;

import com.velbevik.AppNavigator;
import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.guide.GuideActivity;

public class PostCardActivity extends BaseMtripActivity
{
    @Override
    public final void onBackNavigate()
    {
        try
        {
            // The opening screen's Intent arrives as a parcelable extra; restarting it and
            // finishing this activity returns there, and any exception on the way logs the error
            // and opens GuideActivity instead.
            final Intent launchIntent = getIntent().getParcelableExtra("KY_PARENT_INTENT");
            startActivity(launchIntent);
            finish();
        }
        catch (Exception e)
        {
            AppUtils.logError(e, false);
            AppNavigator.startActivity(this, GuideActivity.class, true);
        }
    }

    @Override
    public final void initBilling(Bundle savedInstanceState)
    {
        super.initBilling(savedInstanceState);
        Analytics.trackScreen("Postcard");
        applyTheme(getSessionData().theme);
        setContentView(R.layout.guide_post_card_activity);
    }
}
