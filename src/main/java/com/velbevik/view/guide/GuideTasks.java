/*
 * Groups static helpers that run database lookups on background AsyncTasks and then show the
 * result on the UI thread, as a language progress fragment, a guide browser list or an article
 * dialog. The openGuide and showArticle tasks post message 145 before querying and call
 * postArg(145) when done. Each task skips its UI step once the host is finishing or gone.
 * appendBookingParams is a synchronous string helper, which LinkResolveTask calls while resolving
 * links in the background.
 */
package com.velbevik.view.guide;

import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.model.BrowseSubject;
import com.velbevik.poi.Article;
import com.velbevik.poi.Description;
import com.velbevik.poi.SubjectItem;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.util.Calendar;

/**
 * background tasks
 */
public final class GuideTasks {

    static void showLanguageDialog(final BaseMtripFragment fragment, final int guideId) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(final Void... novoid) {
                return loadLanguageCode();
            }

            @Override
            protected void onPostExecute(final String code) {
                super.onPostExecute(code);
                if (!fragment.isActivityGone()) {
                    // The guide id is passed as a string, so 42 becomes "42".
                    AppNavigator.showProgressFragment(fragment.getChildFragmentManager(), code, "" + guideId, false,
                            100, true);
                }
            }

            private String loadLanguageCode() {
                try {
                    final String category = Article.getCategoryName(SharePostDao.getInstance(fragment.getContext()), guideId,
                            "LANGUAGE.zcode");
                    // An empty or missing category becomes "", while a query error returns null;
                    // either value reaches showProgressFragment unchanged.
                    return StringUtils.isEmpty(category) ? "" : category;
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                }
                return null;
            }
        }.execute();
    }

    static void openGuide(final BaseParseActivity activity, final int subjectId, final int categoryId) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                activity.postEmptyMessage(145);
            }

            @Override
            protected Integer doInBackground(final Void... novoid) {
                return activity != null ? SubjectItem.findSubjectIdForTag(subjectId, SharePostDao.getInstance(activity
                        .getApplicationContext())) : null;
            }

            @Override
            protected void onPostExecute(final Integer foundId) {
                super.onPostExecute(foundId);
                if (!activity.isFinishing()) {
                    activity.postArg(145);
                    // A result of -1 falls back to the caller's category id. A foundId of 7 opens
                    // the list for 7, while -1 opens it for categoryId.
                    AppNavigator.openBrowserList(activity, true, BrowseSubject.GUIDE, foundId != -1 ? foundId :
                            categoryId, subjectId);
                }
            }
        }.execute();
    }

    static void showArticle(final BaseParseActivity activity, final int articleId) {
        new AsyncTask<Void, Void, Description>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                activity.postEmptyMessage(145);
            }

            @Override
            protected Description doInBackground(final Void... novoid) {
                return loadDescription();
            }

            @Override
            protected void onPostExecute(final Description description) {
                super.onPostExecute(description);
                if (!activity.isFinishing()) {
                    activity.postArg(145);
                    // The dialog appears only when the description has non-empty HTML; otherwise
                    // the progress message is cleared and nothing is shown.
                    if (description != null && !StringUtils.isEmpty(description.textHtml)) {
                        AppNavigator.showTextDialog(activity, description.textHtml, description.subject, "file://" +
                                StoragePaths.getInstance(activity.getApplicationContext()).getRootPath(), -1);
                    }
                }
            }

            private Description loadDescription() {
                try {
                    final SharePostDao sharePostDao = SharePostDao.getInstance(activity.getApplicationContext());
                    // The article id is first mapped to a primary key through the ZARTICLE lookup,
                    // and the description query uses that key.
                    final Description post = Description.findByArticle(sharePostDao.findPkByTripId(articleId, "ZARTICLE"),
                            sharePostDao);
                    return post;
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Returns the url unchanged unless it starts with the booking search prefix. In that case it
     * reads the main trip's start and end dates and appends check-in and check-out day and
     * year-month parameters, plus availability and ordering options.
     */
    public static String appendBookingParams(final Database database, final String url) {
        String appendedParams = url;
        if (appendedParams.startsWith("https://m.booking.com/searchresults")) {
            final Trip trip = Trip.getMain(database);
            final Calendar calendar = Calendar.getInstance();
            // Calendar.getInstance uses the device's default time zone, so the day and month
            // follow local time.
            calendar.setTimeInMillis(trip.startDate);
            final String checkInDay = "" + calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based
            final String checkInYearMonth = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1);
            calendar.setTimeInMillis(trip.endDate);
            final String checkOutDay = "" + calendar.get(Calendar.DAY_OF_MONTH);
            // Months are not zero-padded: day 5 with month index 2 gives checkin_monthday=5 and a
            // year-month ending in -3, not -03.
            final String checkOutYearMonth = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1);
            if (!StringUtils.isEmpty(checkInDay) && !StringUtils.isEmpty(checkInYearMonth) && !StringUtils.isEmpty(checkOutDay)
                    && !StringUtils.isEmpty(checkOutYearMonth)) {
                appendedParams += ("&checkin_monthday=" + checkInDay) + ("&checkin_year_month=" + checkInYearMonth) + ("&checkout_monthday="
                        + checkOutDay) + ("&checkout_year_month=" + checkOutYearMonth) + "&do_availability_check=1" + "&order=popularity";
            }
        }
        return appendedParams;
    }
}
