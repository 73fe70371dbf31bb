/*
 * Shared host for the browse list screens: after billing setup it records the screen name,
 * inflates the common layout and puts the subclass's list fragment in the container. It keeps a
 * handle to that fragment when it implements the search callbacks. Subclasses supply the fragment
 * and screen name, and use the stored callbacks to ignore back navigation while search is enabled.
 */
package com.velbevik.view.browse;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.cursor.OfflineStorageUtils;
import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

public abstract class BaseGuideBrowserListActivity extends BaseMtripActivity {

    /**
     * Set only when the hosted fragment implements SearchCallbacks; it stays null otherwise and is
     * cleared in onDestroy.
     */
    protected BaseMtripFragment.SearchCallbacks searchCallbacks;


    @Override
    public final void onGuideFinished() {
        super.onGuideFinished();
        OfflineStorageUtils.openCurrentGuide(BaseGuideBrowserListActivity.this);
    }

    @Override
    public boolean onSearchRequested() {
        final BaseMtripFragment.SearchCallbacks callbacks = searchCallbacks;
        if (callbacks != null) {
            callbacks.isResultEmpty();
        }
        // Returning false means the platform search dialog is not launched.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        searchCallbacks = null;
    }

    @Override
    public final void initBilling(Bundle savedInstanceState) {
        super.initBilling(savedInstanceState);

        Analytics.trackScreen(getScreenName2());
        setContentView(R.layout.guide_browser_list_activity_new);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // A recreated screen (after a rotation) keeps the list fragment it restored.
        Fragment newFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_browser_container);
        if (newFragment == null) {
            newFragment = createFragment();
            transaction.add(R.id.fragment_browser_container, newFragment);
        }
        transaction.commit();

        // The fragment here is either the restored one or the newly added one, so after recreation
        // the callbacks point at the instance actually on screen.
        if (newFragment instanceof BaseMtripFragment.SearchCallbacks) {
            searchCallbacks = (BaseMtripFragment.SearchCallbacks) newFragment;
        }
    }

    protected String getScreenName2() {
        return "Brower";
    }

    protected abstract Fragment createFragment();
}
