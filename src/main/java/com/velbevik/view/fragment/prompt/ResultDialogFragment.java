/*
 * Builds a list dialog of article titles for one category and guide, read through
 * Article.getArticles with the shared SharePostDao, and opens a tapped article as a web page. show
 * packs the title, guide name and category id into the arguments, onCreateDialog reads them back,
 * and openArticle loads the article's HTML when the listed entry has none.
 */
package com.velbevik.view.fragment.prompt;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Article;
import com.velbevik.poi.Description;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

/**
 * Lists the articles of one article category, of the given guide or, without one, of the selected
 * guide. A picked article opens as HTML.
 */
public class ResultDialogFragment extends DialogFragment {

    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_GUIDE = "KEY_GUIDE_NAME";
    private static final String KEY_CATEGORY = "KEY_CATEGORY";

    /**
     * @param categoryId the category id as decimal text; anything else lists nothing
     */
    public static void show(FragmentManager fm, String title, String guideName, String categoryId) {
        ResultDialogFragment dialog = new ResultDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_GUIDE, guideName);
        args.putString(KEY_CATEGORY, categoryId);
        dialog.setArguments(args);
        dialog.show(fm, ResultDialogFragment.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<Article> articles = new ArrayList<>();
        try {
            // A category id that is not decimal text throws NumberFormatException, which is only
            // logged, so the list stays empty and the dialog shows just its title and Cancel.
            articles = Article.getArticles(Integer.parseInt(getArguments().getString(KEY_CATEGORY)),
                    getArguments().getString(KEY_GUIDE), SharePostDao.getInstance(getContext()));
        } catch (NumberFormatException e) {
            AppUtils.logError(e, false);
        }
        // An effectively final copy, because the click lambda below captures it.
        final ArrayList<Article> items = articles;
        // Titles keep the list order, so the index passed to the click listener picks the matching
        // Article in items.
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = items.get(i).title;
        }
        return new AlertDialog.Builder(requireContext(), R.style.MtripAlertDialogStyle)
                .setTitle(getArguments().getString(KEY_TITLE))
                .setItems(titles, (dialog, which) -> openArticle(items.get(which)))
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }

    private void openArticle(Article article) {
        // Only a single article comes with its text; the others are read on demand.
        String html = article.html;
        if (html == null) {
            Description description = Description.loadArticle(SharePostDao.getInstance(getContext()), article.id);
            // A missing description leaves html null, and null is then passed on to showWebPage.
            html = description != null ? description.textHtml : null;
        }
        AppNavigator.showWebPage(getFragmentManager(), html != null ? html.replace("\n", "<br/>") : null,
                article.title, "file://" + StoragePaths.getInstance(getContext()).getBasePath(), -1, true, false);
    }
}
