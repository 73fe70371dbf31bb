/*
 * Runs one asynchronous check: DatabaseMaintenance.isPictureStored on a background thread, then a
 * UI decision on the main thread. A stored picture leads to the map legend for messageId.
 * Otherwise, if the activity reports the background-location permission, the user gets the
 * permission dialog when a camera exists, or the image picker when it does not. The activity is
 * sent 145 through postEmptyMessage before the work and through postArg after it.
 */
package com.velbevik.cursor;

import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.database.Database;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.PermissionDialog;

/**
 * Runs background checks.
 */
public final class CheckRunner {

    public static void runCheck(final BaseMtripFragment fragment, final String key, final int messageId, final Database database) {

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected final void onPreExecute() {
                super.onPreExecute();
                ((BaseMtripActivity) fragment.getActivity()).postEmptyMessage(145);
            }

            @Override
            protected final Boolean doInBackground(Void[] voids) {
                return DatabaseMaintenance.isPictureStored(key, database);
            }

            @Override
            protected final void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // When the fragment's activity is gone by the time the check ends, all UI is
                // skipped, including the closing postArg(145).
                if (!fragment.isActivityGone()) {
                    if (result) {
                        AppNavigator.showMapLegend(fragment, messageId);
                    } else if (((BaseMtripActivity) fragment.getActivity()).getBackgroundLocationPermission()) {
                        if (AppUtils.hasCamera(fragment.getContext())) {
                            PermissionDialog.show(fragment.getChildFragmentManager(), false, false);
                        } else {
                            AppNavigator.pickImageFromFragment(fragment);
                        }
                    }
                    ((BaseMtripActivity) fragment.getActivity()).postArg(145);
                }
            }

        }.execute();
    }
    
}
