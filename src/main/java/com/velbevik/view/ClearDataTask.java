/*
 * Runs a reset for GuideIAMtripActivity off the main thread. onPreExecute raises the activity's
 * flag. doInBackground refreshes AppSettings and removes the saved scroll key from the session.
 * onPostExecute lowers the flag again and then navigates away from the list.
 */
package com.velbevik.view;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.guide.GuideActivity;

	/**
	 * Resets the app settings and the saved scroll position, then opens the guide screen.
	 */
	final class ClearDataTask extends AsyncTask<Void, Void, Boolean> {
		final GuideIAMtripActivity activity;

		ClearDataTask(final GuideIAMtripActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return clearData();
		}

		@Override
		protected void onPostExecute(Boolean value) {
			super.onPostExecute(value);
			activity.flag = false;
			Context context = activity.getApplicationContext();

			if (value) {
				AppNavigator.openGuideAds(activity);
			} else {
				AppNavigator.startActivity(activity, GuideActivity.class, true);
			}
		}

		private Boolean clearData() {
			try {
				Context context = activity.getApplicationContext();
				AppSettings.getInstance(context).refresh(context);
				// With this key gone, the next onLoadFinished reads the default 0 and shows the
				// list from its first row.
				activity.session.removeKey("KY_KEY_SCROLL_STATE_");
				return Boolean.FALSE;
			} catch (Exception exp) {
				AppUtils.logError(exp, false);
				return Boolean.FALSE;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The flag stays raised until onPostExecute runs. While it is raised,
			// updateVisibleItems ignores download broadcasts.
			activity.flag = true;
		}
	}
