/*
 * Browses a tree of guide articles inside one ListView, replacing the adapter at each level.
 * initBilling inflates the screen and lists the root articles whose ids come from the
 * "facebook-session" extra. Every list is filtered so that only articles with a description or
 * with sub-articles stay visible. Tapping an item either drills one level down, recording that
 * level as CURRENT_ARTICLE in the session, or opens a description as a web page. onBackNavigate
 * reads CURRENT_ARTICLE to climb back to the parent level or the root level, or to finish.
 * onDestroy clears that key again.
 */
package com.velbevik.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Article;
import com.velbevik.poi.ArticleTitle;
import com.velbevik.poi.Description;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.EventTracker;
import com.velbevik.view.guide.GuideActivity;

import java.util.ArrayList;

public class GuideTreeArticleListActivity extends BaseMtripActivity
{

    /**
     * Root article ids from the "facebook-session" extra. onBackNavigate tests membership by
     * comparing each whole decimal id.
     */
    private String articleIds;

    /**
     * The only list on screen. Moving between tree levels swaps its adapter instead of starting a
     * new activity.
     */
    ListView moreListView;
    /**
     * Shows the intent's title_key at the root level and after stepping back to a parent, and
     * shows the tapped item's title after drilling down.
     */
    TextView titleView;
    /**
     * The article tapped most recently. Its title may be overwritten with the subject of its
     * description before the page is shown.
     */
    Article currentItem;

    @Override
    public final void onBackNavigate()
    {

        // CURRENT_ARTICLE is the id whose children are currently listed. A missing key reads as 0,
        // which means the root level.
        final int currentArticle = session.readInt("CURRENT_ARTICLE", 0);

        // Back finishes at the root level. With articleIds "3,7", a current id of 7 finishes, and
        // a current id of 0 finishes whatever articleIds holds.
        if ((articleIds != null) && (isRootArticle(currentArticle))
                || (currentArticle <= 0))
        {
            // Back to guide
            finish();
        }
        else
        {

            final SharePostDao sqlDao = SharePostDao.getInstance(getApplicationContext());

            // Look up the parent article
            final int parentId = ArticleTitle.countArticlesInCategory(currentArticle, sqlDao);
            if (parentId > 0)
            {
                // Go to the parent article
                final ArrayList<Article> articles = ArticleTitle.getArticlesCursorFallback(String.valueOf(parentId), sqlDao);
                removeHiddenArticles(articles);

                // If the parent has no visible children, the app leaves for GuideActivity instead
                // of showing an empty list.
                if ((articles != null) && (articles.size() > 0))
                {
                    // The parent id is stored so that the next back press continues upward from
                    // this level.
                    session.writeInt("CURRENT_ARTICLE", parentId);
                    moreListView.setAdapter(new GuideTreeArticleAdapter(articles));
                    titleView.setText(getIntent().getStringExtra("title_key"));
                }
                else
                {
                    // Go to guide
                    AppNavigator.startActivity(this, GuideActivity.class, true);
                }
            }
            else if ((articleIds != null) && (!isRootArticle(currentArticle)))
            {

                // Resets the article
                session.removeKey("CURRENT_ARTICLE");

                // The root level is reloaded from the extra's ids. Because the key was removed
                // just above, the next back press reads 0 and finishes.
                final ArrayList<Article> articles = ArticleTitle.getArticlesCursorFallback(articleIds, sqlDao);

                removeHiddenArticles(articles);

                moreListView.setAdapter(new GuideTreeArticleAdapter(articles));
            }
            else
            {
                // Finish activity
                finish();
            }
        }
    }

    /**
     * Splits articleIds on runs of non-digits and compares each piece as a whole string. With
     * "12,5", id 2 gives "2", which matches neither "12" nor "5", so the result is false. A
     * leading separator yields an empty first piece, which no int string can equal.
     */
    private boolean isRootArticle(final int articleId)
    {
        final String wanted = String.valueOf(articleId);
        for (String id : articleIds.split("\\D+"))
        {
            if (id.equals(wanted))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy()
    {
        // The key is cleared so that a later visit to this screen starts at the root level instead
        // of a level left over in the session.
        session.removeKey("CURRENT_ARTICLE");
        super.onDestroy();
        this.moreListView = null;
        this.titleView = null;
        this.currentItem = null;
        this.articleIds = null;
    }

    /**
     * Changes the list in place. Removals are first collected in a second list and applied after
     * the loop, because removing from an ArrayList during a for-each loop over it throws
     * ConcurrentModificationException. Each article costs two DAO lookups, one for a description
     * and one for sub-articles.
     */
    private void removeHiddenArticles(final ArrayList<Article> articles)
    {

        final ArrayList<Article> toRemove = new ArrayList<>();
        final SharePostDao sqlDao = SharePostDao.getInstance(getApplicationContext());

        for (Article ar : articles)
        {

            boolean hasDesc = Description.hasDescription(ar.id, sqlDao);
            boolean hasSub = Article.hasSubArticles(String.valueOf(ar.id), sqlDao);

            if (!hasDesc && !hasSub)
            {
                toRemove.add(ar);
            }
        }

        for (Article ar : toRemove)
        {
            articles.remove(ar);
        }
    }

    @Override
    protected final void initBilling(final Bundle savedInstanceState)
    {
        // The superclass runs first. setContentView must come before any findViewById below, or
        // the lookups return null.
        super.initBilling(savedInstanceState);

        setContentView(R.layout.guide_tree_article_list_activity);

        // Read once and captured by the click listener, so every web page opened from this screen
        // uses the same background setting.
        boolean showBkg = getIntent() != null
                && getIntent().getBooleanExtra("showArticleBkg", false);

        this.moreListView = (ListView) findViewById(R.id.moreListView);
        this.moreListView.setItemsCanFocus(false);
        this.moreListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public final void onItemClick(final AdapterView parent, final View view, final int position, final long itemId)
            {
                currentItem = (Article) parent.getAdapter().getItem(position);

                // The tapped item's parentId chooses one of three analytics page paths, for parent
                // ids 6, 22 and 1. Items under any other parent track no page.
                if (currentItem.parentId == 6)
                {
                    AnalyticsTracker.trackPage("Others/About", true, false, getApplicationContext());
                }
                else if (currentItem.parentId == 22)
                {
                    AnalyticsTracker.trackPage("Others/Help", true, false, getApplicationContext());
                }
                else if (currentItem.parentId == 1)
                {
                    AnalyticsTracker.trackPage("Others/GeneralInfos", true, false, getApplicationContext());
                }

                // The children are loaded and filtered the same way as every other level, so
                // hidden articles never count toward the size checks below.
                final ArrayList<Article> articles = ArticleTitle.getArticlesCursorFallback(currentItem.id + "",
                        SharePostDao.getInstance(getApplicationContext()));
                removeHiddenArticles(articles);

                // A leaf with no visible children opens its own description. If there is no
                // description record, html is null and the stored title is kept.
                if ((articles == null) || (articles.isEmpty()))
                {
                    final Description articleInfo = findArticleInfo(currentItem.id);

                    final String html = articleInfo != null ? articleInfo.textHtml : null;

                    if (articleInfo != null)
                    {
                        currentItem.title = articleInfo.subject;
                    }

                    EventTracker.trackArticle(currentItem.title, currentItem.id);

                    AppNavigator.showWebPage(getSupportFragmentManager(), html, currentItem.title,
                            "file://" + StoragePaths.getInstance(getApplicationContext()).getRootPath(),
                            -1,
                            true,
                            showBkg);
                }
                else if (articles.size() == 1)
                {
                    // When exactly one child is visible, the intermediate list is skipped and that
                    // child's description opens directly. CURRENT_ARTICLE is left unchanged, so
                    // back still refers to the current level.
                    final Article theArticle = articles.get(0);
                    final Description articleInfo = findArticleInfo(theArticle.id);

                    final String html = articleInfo != null ? articleInfo.textHtml : null;

                    if (articleInfo != null)
                    {
                        theArticle.title = articleInfo.subject;
                    }

                    EventTracker.trackArticle(theArticle.title, theArticle.id);

                    AppNavigator.showWebPage(getSupportFragmentManager(), html, theArticle.title,
                            "file://" + StoragePaths.getInstance(getApplicationContext()).getRootPath(),
                            -1,
                            true,
                            showBkg);

                }
                else if (articles.size() > 0)
                {
                    // With two or more children the screen drills down: it records the tapped id
                    // as the current level, shows the item's title and lists the children.
                    EventTracker.trackArticle(currentItem.title, currentItem.id);
                    session.writeInt("CURRENT_ARTICLE", currentItem.id);

                    titleView.setText(currentItem.title);
                    moreListView.setAdapter(new GuideTreeArticleAdapter(articles));
                }
            }
        });

        // articleIds is assigned only here. onBackNavigate depends on it to recognise root ids and
        // to rebuild the root level.
        this.articleIds = getIntent().getStringExtra("facebook-session");

        final ArrayList<Article> articles = ArticleTitle.getArticlesCursorFallback(articleIds, SharePostDao.getInstance(getApplicationContext()));
        removeHiddenArticles(articles);

        this.moreListView.setAdapter(new GuideTreeArticleAdapter(articles));

        this.titleView = (TextView) findViewById(R.id.titleDescription);
        titleView.setText(getIntent().getStringExtra("title_key"));
    }

    private Description findArticleInfo(int articleId)
    {
        return Description.findByArticle(articleId, SharePostDao.getInstance(getApplicationContext()));
    }

    /**
     * ArrayAdapter for binding the guide items to the ListView
     */
    final class GuideTreeArticleAdapter extends ArrayAdapter<Article>
    {

        public GuideTreeArticleAdapter(final ArrayList<Article> article)
        {
            super(GuideTreeArticleListActivity.this.getApplicationContext(), R.layout.more_panel_list_item, article);
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public final long getItemId(final int position)
        {
            final Article item = this.getItem(position);

            // Returns the article's parent id, not its own id, so every row at one level reports
            // the same item id.
            return item.parentId;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public final View getView(final int position, final View itemView, final ViewGroup parent)
        {
            final View view;
            final ItemViewHolder holder;

            // View-holder pattern: a newly inflated row stores its holder in the tag, and a
            // recycled row reads that holder back to skip findViewById.
            if (itemView == null)
            {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.
                        more_panel_list_item,
                        parent,
                        false);
                holder = new ItemViewHolder(view);
                view.setTag(holder);
            }
            else
            {
                view = itemView;
                holder = (ItemViewHolder) view.getTag();
            }

            final Article result = this.getItem(position);
            final TextView resultView = holder.titleText;

            // The background is reset to transparent (color 0) because recycled rows may carry a
            // previous background.
            resultView.setBackgroundColor(0);

            if (result != null)
            {
                // The format with an empty first argument yields the title unchanged, and a null
                // title prints as "null".
                resultView.setText(String.format("%s%s", "", result.title));
            }
            else
            {
                resultView.setText("");
            }

            return view;
        }

        /* (non-Javadoc)
         * @see android.widget.BaseAdapter#areAllItemsEnabled()
         */
        @Override
        public final boolean areAllItemsEnabled()
        {
            return true;
        }

        /**
         * ViewHolder used in the ArrayAdapter for the ListView
         */
        final class ItemViewHolder
        {

            /** TextView for the article's title */
            public final TextView titleText;

            /**
             * Creates a new ItemViewHolder with the specified view on which the
             * necessary views can be found.
             * @param view The item to use as ViewHolder
             */
            public ItemViewHolder(final View view)
            {
                // Every row hides its icon, so the list shows titles only.
                final View icon = view.findViewById(R.id.itemIconIV);
                icon.setVisibility(View.GONE);

                this.titleText = (TextView) view.findViewById(R.id.itemTitleTV);
            }
        }
    }
}
