/*
 * Builds the More screen: after the base setup it tracks the "More" screen view, sets the layout
 * and fills two containers with the user profile and profile stats fragments. As the login
 * listener, it restarts itself only when the reported session value is 54. Any other value is
 * ignored. Back navigation opens the journal main screen.
 */
package com.velbevik.view.more;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.velbevik.AppNavigator;
import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.login2.LoginFragment;
import com.velbevik.view.fragment.setting.UserProfileFragment;
import com.velbevik.view.fragment.setting.UserProfileStatsFragment;

public class MorePanelListActivity extends BaseMtripActivity implements LoginFragment.LoginSelectionListener {

    @Override
    public final void onLoginResult(int mode, int session) {
        // The mode argument is not used.
        if (session == 54) {
            restart();
        }
    }

    @Override
    public final void initBilling(Bundle bundle) {
        super.initBilling(bundle);
        Analytics.trackScreen("More");
        setContentView(R.layout.more_panel_list_activity);
        // When the activity is recreated, the fragment manager restores fragments that were
        // already added. This null check, and the one for the stats container, stops a second copy
        // from being stacked into the same container.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
            beginTransaction.add(R.id.fragment_container, new UserProfileFragment());
            beginTransaction.commit();
        }
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container_stats) == null) {
            FragmentTransaction beginTransaction2 = getSupportFragmentManager().beginTransaction();
            beginTransaction2.add(R.id.fragment_container_stats, new UserProfileStatsFragment());
            beginTransaction2.commit();
        }
    }

    @Override
    public final void onBackNavigate() {
        AppNavigator.openJournalMain(this);
    }
}
