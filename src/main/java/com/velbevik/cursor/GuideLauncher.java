/*
 * Opens browser lists for guides and favorites, opens the tour guide once its id is loaded, and
 * shows a PDF from a URL. The list helpers forward to AppNavigator.openBrowserList with -1 as the
 * last argument. The PDF path downloads the file to the app's storage root unless it is already
 * there. It then hands the file to a PDF viewer through a content URI, falling back to opening the
 * URL in a browser.
 */
package com.velbevik.cursor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.api.FileDownloader;
import com.velbevik.model.BrowseSubject;
import com.velbevik.http.ApiResponse;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMainMtripActivity;

import java.io.File;

import com.velbevik.database.SharePostDao;
import com.velbevik.poi.SubjectItem;
/**
 * Opens guides, lists and browsers.
 */
public final class GuideLauncher {

	public static void openGuide(int guideId, Context context) {
		openGuideOfType(guideId, context, BrowseSubject.GUIDE);
	}

    private static void openGuideOfType(final int subjectId, final Context context, final BrowseSubject type) {
        AppNavigator.openBrowserList(context, true, type, subjectId, -1);
    }

    public static void openFavoriteList(final Context context) {
        // Uses the fixed subject id 900001 together with the favorite-list mode.
        openGuideOfType(900001, context, BrowseSubject.FAVORITE_LIST);
    }

    public static void openWithType(final int titleId, final Context context, final boolean booleanValue, final BrowseSubject browseMode) {
		AppNavigator.openBrowserList(context, booleanValue, browseMode, titleId, -1);
	}

	/**
	 * Always returns true at once, because the download and the viewer launch happen later in the
	 * task. Before and after the work, 145 is sent to the host through postEmptyMessage and
	 * postArg; both are skipped when the host is finishing.
	 */
	public static boolean downloadAndOpenPdf(final BaseMainMtripActivity host, final String pdfUrl) {
		new AsyncTask<Void, Void, ApiResponse<String>>() {

			@Override
			protected final void onPreExecute() {
				super.onPreExecute();
				if (host != null && !host.isFinishing()) {
					host.postEmptyMessage(145);
				}
			}

			@Override
			protected final ApiResponse<String> doInBackground(Void[] voids) {
				return fetchDownloadResult();
			}

			private ApiResponse<String> fetchDownloadResult() {
				try {
					ApiResponse<String> result = new ApiResponse<String>();
					// The name keeps its leading slash: for a URL ending in files/map.pdf it is
					// /map.pdf. A URL without any slash makes substring(-1) throw, and the catch
					// then returns null, which sends the user to the browser.
					String fileName = pdfUrl.substring(pdfUrl.lastIndexOf("/"));
					String targetPath = StoragePaths.getInstance(host.getApplicationContext()).rootDir + "/" + fileName;
					result.path = targetPath;
					// An existing file at the target path is reused with status 200 and no
					// download; otherwise the status is 200 after a successful download, or -500
					// if it failed.
					if (!new File(targetPath).exists()) {
						boolean downloaded = FileDownloader.download(pdfUrl, targetPath, host.getApplicationContext());
						if (!downloaded) {
							result.statusCode = -500;
						} else {
							result.statusCode = 200;
						}
					} else {
						result.statusCode = 200;
					}
					return result;
				} catch (Exception error) {
					return null;
				}
			}

			@Override
			protected final void onPostExecute(ApiResponse<String> result) {
				super.onPostExecute(result);
				if (host != null && !host.isFinishing()) {
					host.postArg(145);
					if (result != null && result.isSuccessful() && !StringUtils.isEmpty(result.path)) {
						try {
							File pdfFile = new File(result.path);
							Intent viewIntent = new Intent(Intent.ACTION_VIEW);
							Uri uri = AppUtils.getFileUri(host.getApplicationContext(), pdfFile);
							viewIntent.setDataAndType(uri, "application/pdf");
							// setFlags replaces all flags, so the read permission must be added
							// after it. It lets the viewer read the content URI.
							viewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							host.startActivity(viewIntent);
						} catch (ActivityNotFoundException e) {
							// With no app able to view PDFs, the original URL goes to the browser
							// instead.
							AppNavigator.openUrlInBrowser(pdfUrl, host);
						}
					} else {
						AppNavigator.openUrlInBrowser(pdfUrl, host);
					}
				}
			}
	    }.execute();
	    return true;
	}

    /*
     * Load the tour id and open it.
     */
    public static final class TourTask extends AsyncTask<Void, Void, Integer> {

        public TourTask(Context context) {
            this.context = context;
        }

        @Override
        protected final Integer doInBackground(Void[] voids) {
            return loadTourId();
        }

        @Override
        protected final void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // A missing or non-positive id, including the -1 from a failed lookup, opens nothing.
            if (result != null && result.intValue() > 0) {
                GuideLauncher.openGuide(result.intValue(), this.context);
            }
        }

        private Integer loadTourId() {
            try {
                return SubjectItem.getSubjectIdByType(SharePostDao.getInstance(this.context), "tour");
            } catch (Exception error) {
                AppUtils.logError(error, false);
                return Integer.valueOf(-1);
            }
        }

    	final Context context;

    }
}
