/*
 * Opens a list dialog of the category-41 articles of one guide and shows the picked article as a
 * web page. show stores the guide name in the arguments. createAdapter loads the articles into a
 * field, and onItemClick reads that field by row position, so rows and field keep the same order.
 * When the list holds exactly one article, it opens at once.
 */
package com.velbevik.view.fragment.articles;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.Article;
import com.velbevik.view.fragment.dialog.AdapterDialog;

import java.util.ArrayList;

/**
 * Lists the ground transportation articles (category 41) of a guide, such as "cdg_airport". A
 * picked article opens as HTML.
 */
public class ArticleListDialog {

    private static final String KEY_GUIDE = "KEY_GUIDE_NAME";

    /** The callers' static show(fm, name) would clash with DialogFragment.show, so the dialog is nested. */
    public static void show(FragmentManager fm, String guideName) {
        // Uses the same class-name tag the new dialog is shown under, so the call acts on a dialog
        // from an earlier call.
        AdapterDialog.dismissDialog(fm, ListDialog.class.toString());
        ListDialog dialog = new ListDialog();
        Bundle args = new Bundle();
        args.putString(KEY_GUIDE, guideName);
        dialog.setArguments(args);
        dialog.show(fm, ListDialog.class.toString());
    }

    public static class ListDialog extends AdapterDialog<ArrayAdapter<Article>> {
        private ArrayList<Article> articles;

        @Override
        protected ArrayAdapter<Article> createAdapter() {
            // The list is kept in the field because onItemClick gets only a position and looks the
            // article up there.
            articles = Article.getArticles(41, getArguments().getString(KEY_GUIDE), SharePostDao.getInstance(getContext()));
            return new ArrayAdapter<Article>(getActivity(), android.R.layout.simple_list_item_1, articles) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The row text is reset to the article title instead of the adapter's default
                    // toString rendering of the item.
                    View view = super.getView(position, convertView, parent);
                    ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).title);
                    return view;
                }
            };
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Article article = articles.get(position);
            AppNavigator.showWebPage(getFragmentManager(),
                    article.html != null ? article.html.replace("\n", "<br/>") : null, article.title,
                    "file://" + StoragePaths.getInstance(getContext()).getBasePath(), -1, true, false);
            dismiss();
        }

        /** A single article is picked without a tap (AdapterDialog); it opens as a tapped one does. */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // A null adapter or any count other than one leaves the list for the user. The null
            // views are not read by onItemClick.
            if (adapter != null && adapter.getCount() == 1) onItemClick(null, null, 0, 0);
        }

        @Override
        protected int getRequestCode() {
            return 41;
        }
    }
}
