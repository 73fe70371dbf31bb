/*
 * Hosts the coupon list fragment. Unless the fragment reports search enabled, back navigation
 * starts the guide screen through the navigator, and analytics use the coupon screen name.
 */
package com.velbevik.view.browse;

import androidx.fragment.app.Fragment;

import com.velbevik.AppNavigator;
import com.velbevik.view.fragment.browse.CouponListFragment;
import com.velbevik.view.guide.GuideActivity;

public class GuideBrowserCouponListActivity extends BaseGuideBrowserListActivity {
    @Override
    protected final Fragment createFragment() {
        return new CouponListFragment();
    }

    @Override
    public final void onBackNavigate() {
        if (searchCallbacks != null && searchCallbacks.isSearchEnabled()) {
            return;
        }
        AppNavigator.startActivity(this, GuideActivity.class, true);
    }

    @Override
    protected final String getScreenName2() {
        return "Browse-coupon";
    }
}
