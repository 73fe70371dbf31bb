/*
 * Hosts the pass-tour list. On back navigation outside search, it reopens the generic guide list
 * in the guide subject at the position last saved for the current guide.
 */
package com.velbevik.view.browse;

import androidx.fragment.app.Fragment;

import com.velbevik.AppNavigator;
import com.velbevik.model.BrowseSubject;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.browse.PassTourFragment;

public class GuideBrowserListPassTourActivity extends BaseGuideBrowserListActivity {
    @Override
    protected final Fragment createFragment() {
        return new PassTourFragment();
    }

    @Override
    public final void onBackNavigate() {
        if (searchCallbacks != null && searchCallbacks.isSearchEnabled()) {
            return;
        }

        final BrowseSubject bs = BrowseSubject.GUIDE;
        final AppPreferences ap = this.session;
        final String subject = BrowseSubject.GUIDE.toString();
        // listName is the full class name of GuideBrowserListActivity, so for guide id 12 the key
        // reads KY_CURRENT_SUBJECT_ plus the subject text plus
        // _com.velbevik.view.browse.GuideBrowserListActivity_12. With nothing saved under it, the
        // rank falls back to 0.
        final String listName = GuideBrowserListActivity.class.getName();
        // Must run before AppConfig.guideId is read for the key below.
        AppConfig.load(this.getApplicationContext());
        // reopen the guide list on the subject last selected for this guide
        final int rankSelected = ap.readInt("KY_CURRENT_SUBJECT_" + subject + "_" + listName + "_" + AppConfig.guideId, 0);
        AppNavigator.openBrowserList(this, true, bs, rankSelected, -1);
    }

    @Override
    protected final String getScreenName2() {
        return "Browse-pass-tour";
    }
}
