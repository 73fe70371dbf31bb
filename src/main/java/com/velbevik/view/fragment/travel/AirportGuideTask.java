/*
 * Checks in the background whether the arrival airport's guide category, named after its IATA code
 * with an "_airport" suffix, holds any articles, and shows or hides the ground-transportation row
 * to match. doInBackground builds a TravelState off the main thread, and onPostExecute applies it
 * only while the owning dialog's view still exists. On a click, openGroundTransportation reads
 * that same state: it opens the single article as a web page when the category has exactly one,
 * and the article list dialog for that category otherwise.
 */
package com.velbevik.view.fragment.travel;

import android.os.AsyncTask;
import android.view.View;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.Article;
import com.velbevik.poi.GuideQueries;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.articles.ArticleListDialog;
import com.velbevik.view.fragment.travel.state.TravelState;

import org.json.JSONObject;

import java.util.ArrayList;

final class AirportGuideTask extends AsyncTask {
    final FlightInfoDialog dialog;
    final JSONObject taa;
    final View groundTransportationLL;

    AirportGuideTask(FlightInfoDialog dialog, JSONObject taa, View groundTransportationLL) {
        super();
        this.dialog = dialog;
        this.taa = taa;
        this.groundTransportationLL = groundTransportationLL;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return loadAirportGuideState();
    }

    @Override
    protected void onPostExecute(Object o) {
        TravelState ts = (TravelState) o;
        super.onPostExecute(ts);
        // A null state, which means the query threw, leaves the row as it was; bindFlightInfo
        // hides it before starting this task.
        if (!dialog.isViewDestroyed() && ts != null) {

            if (ts.selected) {

                groundTransportationLL.setVisibility(View.VISIBLE);

                groundTransportationLL.setOnClickListener(new ActionClickWithLinks(this, ts, taa));
            } else {
                groundTransportationLL.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns selected false when there is no IATA code or no such category, and null when a query
     * throws. position holds the article count, and info is set only for exactly one article: 1
     * article gives selected true with info set, 3 articles give selected true with info null, and
     * 0 articles leave selected at its default.
     */
    private TravelState loadAirportGuideState() {

        TravelState ts = new TravelState();
        try {

            if (taa == null || StringUtils.isEmpty(taa.optString("iata"))) {

                ts.selected = false;

                return ts;
            }

            String article_dir_name =  taa.optString("iata") + "_airport";
            if (!GuideQueries.hasArticleCategory(article_dir_name, SharePostDao.getInstance(dialog.getContext()))) {

                ts.selected = false;

                return ts;
            }
            ArrayList<Article> alist = Article.getArticles(41, article_dir_name, SharePostDao.getInstance(dialog.getContext()));
            ts.position = alist.size();

            if (ts.position > 0) {

                ts.selected = true;
                if (ts.position == 1) {

                    ts.info = alist.get(0);
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return null;
        }

        return ts;
    }

    static void openGroundTransportation(AirportGuideTask task, TravelState ts, JSONObject airport) {

        if (ts.info != null) {
            Article article = ts.info;
            AppNavigator.showWebPage(task.dialog.getChildFragmentManager(),
                    article != null && article.html != null ? article.html.replace("\n", "<br/>") : null,
                    article != null ? article.title : "",
                    "file://" + StoragePaths.getInstance(task.dialog.getContext()).getBasePath(), -1, true, false);
            return;
        }

        ArticleListDialog.show(task.dialog.getChildFragmentManager(), airport.optString("iata") + "_airport");
    }
}
