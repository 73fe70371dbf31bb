/*
 * Resolves an ancillary link id to a URL off the UI thread, adding booking date parameters where
 * they apply, and then dispatches on the URL's form in onPostExecute. Special schemes open
 * suggested itineraries, a companion app, a subject-type dialog, a guide by tag or an article
 * through GuideTasks. URLs ending in .pdf are downloaded and opened, and any other non-empty url
 * opens in a web dialog. Message 145 is posted before the query and cleared with postArg
 * afterwards.
 */
package com.velbevik.view.guide;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.GuideLauncher;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.AncillaryQueries;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.SuggestedItineraryActivity;
import com.velbevik.view.fragment.dialog.subject.SubjectTypeDialog;

import java.util.Locale;

/**
 * loads link from database
 */
final class LinkResolveTask extends AsyncTask<Void, Void, String> {
    final BaseParseActivity activity;
    final int linkId;
    final FragmentManager fragmentManager;
    /**
     * A category id passed to GuideTasks.openGuide as its fallback when a tag resolves to no
     * subject.
     */
    final int defaultType;

    LinkResolveTask(final BaseParseActivity activity, final int linkId, final FragmentManager fragmentManager,
                            final int defaultType) {
        super();
        this.activity = activity;
        this.linkId = linkId;
        this.fragmentManager = fragmentManager;
        this.defaultType = defaultType;
    }

    @Override
    protected String doInBackground(final Void... novoid) {
        return resolveLink();
    }

    @Override
    protected void onPostExecute(final String url) {
        super.onPostExecute(url);
        if (!activity.isFinishing()) {
            activity.postArg(145);
            final Locale locale = AppPreferences.getInstance(activity.getApplicationContext()).locale;
            String resolvedUrl = url;
            // Locale-specific rewrites run before dispatch. A fixed marketplace link becomes a web
            // address, with the language appended as a path segment for English or Portuguese.
            if (resolvedUrl.equalsIgnoreCase("mtrip://market_place_article_buenos_aires")) {
                resolvedUrl = "https://www.ba.tours/";
                if (locale != null && ("en".equalsIgnoreCase(locale.getLanguage()) || "pt".equalsIgnoreCase(locale.getLanguage()))) {
                    resolvedUrl = "https://www.ba.tours/" + locale.getLanguage();
                }
            }
            // For a Spanish-language tourism url, every lang=es is replaced with the user's
            // language, so a French locale turns lang=es into lang=fr.
            if (resolvedUrl.startsWith("https://turismobuenosairesgob.cst.smartvel.com/index.html?lang=es") && locale != null
                    && !"es".equalsIgnoreCase(locale.getLanguage())) {
                resolvedUrl = resolvedUrl.replace("lang=es", String.format("lang=%s", locale.getLanguage()));
            }
            // Order matters: the .pdf check comes first, so any url ending in .pdf is downloaded
            // even if it also matches a later prefix.
            if (resolvedUrl.endsWith(".pdf")) {
                GuideLauncher.downloadAndOpenPdf(activity, resolvedUrl);
            } else if (resolvedUrl.startsWith("mtrip://suggested_itineraries")) {
                AppNavigator.startActivity(activity, SuggestedItineraryActivity.class, true);
            } else if (resolvedUrl.startsWith("luxeguides://")) {
                // Launches the companion app when it is installed; otherwise opens its store
                // listing.
                if (AppUtils.isPackageInstalled("com.luxe.guides", activity.getApplicationContext())) {
                    AppUtils.launchApp("com.luxe.guides", activity, false);
                } else {
                    AppNavigator.openUrlInBrowser("market://details?id=com.luxe.guides", activity);
                }
            } else if (resolvedUrl.startsWith("mtrip://subjects?type=")) {
                // The type dialog needs a fragment manager, so the link is ignored when none was
                // given.
                if (fragmentManager != null) {
                    SubjectTypeDialog.show(fragmentManager, resolvedUrl.substring("mtrip://subjects?type=".length()));
                }
            } else if (resolvedUrl.startsWith("mtrip://tag/")) {
                GuideTasks.openGuide(activity, Integer.valueOf(resolvedUrl.substring("mtrip://tag/".length())), defaultType);
            } else if (resolvedUrl.startsWith("mtrip://article/")) {
                GuideTasks.showArticle(activity, Integer.valueOf(resolvedUrl.substring("mtrip://article/".length())));
            } else if (!StringUtils.isEmpty(resolvedUrl)) {
                AppNavigator.showWebDialog(-1, activity, resolvedUrl, "", -1, false);
            }
        }
    }

    private String resolveLink() {
        try {
            final SharePostDao sharePostDao = SharePostDao.getInstance(activity.getApplicationContext());
            return GuideTasks.appendBookingParams(sharePostDao, AncillaryQueries.getAncillaryUrl("", sharePostDao, linkId));
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        // An error yields an empty string, which matches no branch, so only the message clear
        // happens.
        return "";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.postEmptyMessage(145);
    }
}
