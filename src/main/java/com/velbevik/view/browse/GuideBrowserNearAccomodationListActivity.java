/*
 * Hosts the nearby-accommodation list. Unless the fragment reports search enabled, back navigation
 * opens the trip screen in map mode; with no screen name override, analytics use the base default.
 */
package com.velbevik.view.browse;

import androidx.fragment.app.Fragment;

import com.velbevik.AppNavigator;
import com.velbevik.view.fragment.browse.NearAccommodationFragment;

public class GuideBrowserNearAccomodationListActivity extends BaseGuideBrowserListActivity {
    @Override
    public final void onBackNavigate() {
        if (searchCallbacks != null && searchCallbacks.isSearchEnabled()) {
            return;
        }
        AppNavigator.openTripByMapMode(this, true);
    }

    @Override
    protected final Fragment createFragment() {
        return new NearAccommodationFragment();
    }
}
