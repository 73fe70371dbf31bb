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
public class ArticleListDialog extends AdapterDialog<ArrayAdapter<Article>> {

    private static final String KEY_GUIDE = "KEY_GUIDE_NAME";
    private ArrayList<Article> articles;

    public static void show(FragmentManager fm, String guideName) {
        dismissDialog(fm, ArticleListDialog.class.toString());
        ArticleListDialog dialog = new ArticleListDialog();
        Bundle args = new Bundle();
        args.putString(KEY_GUIDE, guideName);
        dialog.setArguments(args);
        dialog.show(fm, ArticleListDialog.class.toString());
    }

    @Override
    protected ArrayAdapter<Article> createAdapter() {
        articles = Article.getArticles(41, getArguments().getString(KEY_GUIDE), SharePostDao.getInstance(getContext()));
        return new ArrayAdapter<Article>(getActivity(), android.R.layout.simple_list_item_1, articles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).title);
                return view;
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Article article = articles.get(position);
        AppNavigator.showWebPage(getParentFragmentManager(),
                article.html != null ? article.html.replace("\n", "<br/>") : null, article.title,
                "file://" + StoragePaths.getInstance(getContext()).getBasePath(), -1, true, false);
        dismiss();
    }

    @Override
    protected int getRequestCode() {
        return 41;
    }
}
