/*
 * Shows the help list layout after the base activity's setup has run, and routes back navigation
 * to the More panel list activity.
 */
package com.velbevik.view.more;

import android.os.Bundle;

import com.velbevik.AppNavigator;
import com.velbevik.guides.R;
import com.velbevik.view.BaseMtripActivity;

public class HelpListActivity extends BaseMtripActivity {
    @Override
    public final void initBilling(Bundle bundle) {
        super.initBilling(bundle);
        setContentView(R.layout.more_panel_help_list_activity);
    }

    @Override
    public final void onBackNavigate() {
        AppNavigator.startActivity(this, MorePanelListActivity.class, true);
    }
}
