/*
 * Loads an article's description from the shared database off the UI thread, then shows its HTML
 * in a web page fragment under the given title. loadArticle returns null on any query error, and
 * onPostExecute still opens the page in that case, passing a null page.
 */
package com.velbevik.view.guide;

import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.Description;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.BaseMtripFragment;

/**
 * loads article from database
 */
final class ArticleLoadTask extends AsyncTask<Void, Void, Description> {
    final BaseMtripFragment fragment;
    final int articleId;
    final String title;

    ArticleLoadTask(final int articleId, final BaseMtripFragment fragment, final String title) {
        super();
        this.articleId = articleId;
        this.fragment = fragment;
        this.title = title;
    }

    @Override
    protected Description doInBackground(final Void... novoid) {
        return loadArticle();
    }

    @Override
    protected void onPostExecute(final Description description) {
        super.onPostExecute(description);
        final String page = description != null ? description.textHtml : null;
        AppNavigator.showWebPage(fragment.getChildFragmentManager(), page, title, "file://" +
                StoragePaths.getInstance(fragment.getContext()).getRootPath(), -1, true, false);
    }

    private Description loadArticle() {
        try {
            return Description.findByArticle(articleId, SharePostDao.getInstance(fragment.getContext()));
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        return null;
    }
}
