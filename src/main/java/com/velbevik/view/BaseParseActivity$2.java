package com.velbevik.view;

import android.os.AsyncTask;

import com.velbevik.database.SharePostDao;
import com.velbevik.poi.AncillaryQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.guide.GuideTasks;
import com.velbevik.view.web.WebViewDialog;

final class BaseParseActivity$2 extends AsyncTask {

	private final String ancillaryId;
	private final BaseParseActivity activity;
	BaseParseActivity$2(BaseParseActivity baseParseActivity, final String s) {
		super();
		activity = baseParseActivity;
		ancillaryId = s;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return fetchHtml();
	}

	@Override
	protected void onPostExecute(Object result) {
		String whishlistUrl = (String) result;
		super.onPostExecute(whishlistUrl);

		if (activity.isFinishing())
			return;

		// A null result, from a failed lookup, or an empty result opens no dialog.
		if (!StringUtils.isEmpty(whishlistUrl))
			WebViewDialog.showWebDialog(activity.getSupportFragmentManager(), -1, whishlistUrl, true, true, false);
	}

	private String fetchHtml() {
		try {
			SharePostDao sharePostDao = SharePostDao.getInstance(activity.getApplicationContext());
			String content = AncillaryQueries.getAncillary(ancillaryId, SharePostDao.getInstance(activity.getApplicationContext())).url;
			// Booking parameters are appended to the ancillary URL before it is shown.
			content = GuideTasks.appendBookingParams(sharePostDao, content);
			return content;
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return null;
	}
}
