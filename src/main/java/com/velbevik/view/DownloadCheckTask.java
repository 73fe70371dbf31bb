/*
 * Decides off the main thread whether a locally stored guide still needs downloading, then reloads
 * the activity's guide list. doInBackground does nothing while the download service is running.
 * Otherwise it matches the stored SKUs against the catalogue and builds a download state for each
 * match. onPostExecute reloads the list for any non-null result, and cancels the sync services
 * first only when no download is running. The activity's flag is raised in onPreExecute and
 * lowered on every exit from onPostExecute.
 */
package com.velbevik.view;

import android.os.AsyncTask;

import com.velbevik.api.GuideCatalog;
import com.velbevik.cursor.OfflineStorageUtils;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.PackageEntry;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

	/**
	 * Checks the selected guides for a pending download and reloads the guide list.
	 */
	final class DownloadCheckTask extends AsyncTask<Void, Void, ApiResult> {
		final GuideIAMtripActivity activity;

		DownloadCheckTask(final GuideIAMtripActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			return checkDownloads();
		}

		@Override
		protected void onPostExecute(ApiResult value) {
			super.onPostExecute(value);
			// A null result comes from a running download, an empty SKU list, no stale match or an
			// exception. In all of these only the flag is cleared and the list is not reloaded.
			if (activity.isFinishing() || value == null) {
				activity.flag = false;
				return;
			}
			// Still downloading files in background:
			if (DownloadManadgerCTIntentService.isDownloading(activity.getApplicationContext())) {
				GuideIAMtripActivity.reloadGuides(activity);
				activity.flag = false;
				return;
			}
			// Sync services are cancelled only when nothing is downloading; the branch above
			// reloads without touching them.
			VoyageSync.cancelServices(activity);
			GuideIAMtripActivity.reloadGuides(activity);
			activity.flag = false;
		}

		private ApiResult checkDownloads() {
			ApiResult currentDownload = null;
			try {
				if (DownloadManadgerCTIntentService.isDownloading(activity.getApplicationContext())) {
					// Still downloading files in background:
					return null;
				}
				// Catalogue entries are matched by short name against this list, so an empty list
				// means there is nothing to check.
				ArrayList<String> skuList = GuideQueries.getAllSkus(SharePostDao.getInstance(activity.getApplicationContext()));
				if (skuList.isEmpty()) {
					return null;
				}
				ArrayList<PackageEntry> guides = GuideCatalog
						.loadGuides(false, "mtrip_guides", activity);
				PackageEntry g;
				for (int i = 0, count = guides.size(); i < count; i++) {
					g = guides.get(i);
					if (skuList.contains(g.shortName)) {
						ApiResult data = OfflineStorageUtils
								.buildDownloadState(activity.getApplicationContext(),
										g.shortName, !g.isAvailable(), -1, false, true, true);
						// If several matches are out of date, the last one in catalogue order is
						// kept.
						if (!data.isUpToDate()) {
							currentDownload = data;
						}
						// A failed state ends the loop at once and is returned, replacing any
						// out-of-date match found earlier.
						if (!data.isSuccess()) {
							return data;
						}
					}
				}
			} catch (Exception exp) {
				AppUtils.logError(exp, false);
			}
			// Null when every match was up to date or an exception was logged.
			return currentDownload;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity.flag = true;
		}
	}
