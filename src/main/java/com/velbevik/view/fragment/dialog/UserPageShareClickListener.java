/*
 * Handles taps on UserPageShareDialog's list: index 0 asks the parent fragment to share to
 * Facebook, 1 logs email-share analytics and runs a SyncPageTask on the activity, and 2 opens the
 * user's page in a browser. The dialog is dismissed after any item.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.share.SyncPageTask;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.EventTracker;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseShareFragment;

final class UserPageShareClickListener implements DialogInterface.OnClickListener {

    private final UserPageShareDialog userPageDialog;

    private final String pageName;

    public UserPageShareClickListener(UserPageShareDialog userPageDialog, String pageName) {
        this.userPageDialog = userPageDialog;
        this.pageName = pageName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        switch (item) {
            case 0:
                ((BaseShareFragment)userPageDialog.getParentFragment()).shareToFacebook(303);
                break;
            case 1:
                userPageDialog.getContext();
                EventTracker.logEvent("user_page", "email", -1);
                AnalyticsTracker.trackEvent("UserPage", "Share", "Email", false, false, userPageDialog.getContext());
                // The activity is likewise cast to BaseMtripActivity, the type that SyncPageTask
                // and the browser opener take.
                BaseMtripActivity activity = (BaseMtripActivity) userPageDialog.getActivity();
                SharePostDao sharePostDao = SharePostDao.getInstance(userPageDialog.getContext());
                SyncPageTask syncPageTask = new SyncPageTask(sharePostDao, activity);
                syncPageTask.execute();
                break;
            // Reachable only when the dialog listed three items, which happens only when pageName
            // is non-empty.
            case 2:
                AppNavigator.openUrlInBrowser("https://" + pageName, (BaseMtripActivity) userPageDialog.getActivity());
                break;
        }
        userPageDialog.dismiss();
    }
}
