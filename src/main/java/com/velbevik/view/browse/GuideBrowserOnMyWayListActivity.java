/*
 * Hosts the on-my-way list. Unless the fragment reports search enabled, back navigation opens the
 * trip screen in map mode, and analytics record the on-my-way screen name.
 */
package com.velbevik.view.browse;

import androidx.fragment.app.Fragment;

import com.velbevik.AppNavigator;
import com.velbevik.view.fragment.browse.OnMyWayFragment;

public class GuideBrowserOnMyWayListActivity extends BaseGuideBrowserListActivity {


    @Override
    public final void onBackNavigate() {
        if (searchCallbacks != null && searchCallbacks.isSearchEnabled()) {
            return;
        }
        AppNavigator.openTripByMapMode(this, true);
    }

    @Override
    protected final Fragment createFragment() {
        return new OnMyWayFragment();
    }

    @Override
    protected final String getScreenName2() {
        return "Browse-on-my-way";
    }
}
