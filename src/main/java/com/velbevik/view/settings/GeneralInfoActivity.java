/*
 * Shows a guide's general-information articles, and opens a description page directly when the
 * visible content comes down to one article. initBilling starts a background task; its loadContent
 * returns an Object array with a case number in slot 0, and onPostExecute branches on that number
 * to open a web view or fill the list. removeHiddenItems drops articles that have neither a
 * description nor sub-articles, at every level. openItem writes the "CURRENT_ARTICLE" session
 * value, and onBackNavigate later walks upward from it.
 */
package com.velbevik.view.settings;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Article;
import com.velbevik.poi.ArticleTitle;
import com.velbevik.poi.Description;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventTracker;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideTreeArticleListActivity;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.more.MorePanelListActivity;

import java.util.ArrayList;

public class GeneralInfoActivity extends BaseMtripActivity {

	/**
	 * Guide id read from the intent extra in initBilling. loadContent and onBackNavigate pass it
	 * to getArticlesByGuide, and case 5 parses it for tracking.
	 */
	private String sessionId;

	/**
	 * Package-private so the static openItem can reach the adapter. onDestroy sets it to null, and
	 * onPostExecute checks for that to drop late results.
	 */
	ListView listView;
	private TextView descriptionView;

	@Override
	public final void initBilling(Bundle savedInstanceState) {
		super.initBilling(savedInstanceState);
		Analytics.trackScreen("General info");
		setContentView(R.layout.guide_general_info_panel_list_activity);

        // The shared layout includes a search field, which this screen hides.
        findViewById(R.id.searchEdit).setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.moreListView);
		listView.setItemsCanFocus(false);

		listView.setOnItemClickListener(new ItemClickListener(this));

		sessionId = getIntent().getStringExtra("facebook-session");

		KeyboardUtils.applyInputMode(this);

		// loadContent runs off the main thread because it makes several database lookups;
		// onPostExecute then applies the result on the main thread.
		final AsyncTask<Void, Void, Object[]> task = new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected final void onPreExecute() {
				super.onPreExecute();
				postEmptyMessage(145);
			}

			@Override
			protected final Object[] doInBackground(final Void... params) {
				return loadContent();
			}

			@Override
			protected final void onPostExecute(Object[] contentData) {
				super.onPostExecute(contentData);

				// The activity may have been finished or destroyed while loading. Since onDestroy
				// sets listView to null, either check keeps a late result away from dead views.
				if (isFinishing() || listView == null)
					return;
				// A null result comes from an exception, or from loadContent seeing the activity
				// finish; in both cases this screen backs out. Every tagged array has at least
				// three slots, so this check also covers the index reads below.
				if (contentData == null || contentData.length < 2) {
					onBackNavigate();
					return;
				}
				postArg(145);

				final Context applicationContext = getApplicationContext();
				// if a 1-article has description and no children, or a
				// 1-article without description and with 1 child with
				// description,
				// 1 or 2 cases, open a browser on the description,
				// directly
				int showDescription = Integer.valueOf(contentData[0]
						.toString()).intValue();
				// Cases 1 and 2 carry the description HTML at index 1, the title at index 2 and
				// the id at index 3. In case 2 these belong to the single child, not the parent.
				// The title is what goes into the url argument of openInfoWebView, and the id is
				// parsed for tracking with -1 as the fallback value.
				if (showDescription == 1 || showDescription == 2) {
					String content = StringUtils
							.asString(contentData[1]);
					EventTracker.trackArticle(StringUtils.asString(contentData[2]), StringUtils
							.parseIntOrDefault(contentData[3], -1));

					final String url = StringUtils
							.asString(contentData[2]);
					final String uri = "file://"
							+ StoragePaths
									.getInstance(applicationContext)
									.getContentPath();
					AppNavigator.openInfoWebView(GeneralInfoActivity.this,
							content, url, uri);
					return;
				}

				// Case 3 lists the visible children of the only visible top-level article, with
				// that parent's title shown above the list.
				if (showDescription == 3) {
					// list with children list found procedure
					final ArrayList<Article> articles = (ArrayList<Article>) contentData[1];
					EventTracker.trackArticle(StringUtils
							.asString(contentData[2]), StringUtils
							.parseIntOrDefault(contentData[3], -1));

					listView.setAdapter(new ArticleListAdapter(
							articles));

					descriptionView = (TextView) findViewById(R.id.titleDescription);
					descriptionView.setText(StringUtils
							.asString(contentData[2]));
				} else if (showDescription == 4) {
					// articles found procedure
					String title = StringUtils
							.asString(contentData[1]);
					// Case 4 is laid out one slot earlier than cases 1 to 3: the title is at index
					// 1 and the id at index 2, and the HTML at index 3 is not read here. Its base
					// uri is the base path plus "/files", not the content path.
					EventTracker.trackArticle(title, StringUtils
							.parseIntOrDefault(contentData[2], -1));
					String uri = "file://"
							+ StoragePaths
									.getInstance(applicationContext)
									.getBasePath() + "/files";
					AppNavigator.openInfoWebView(GeneralInfoActivity.this,
							title, StringUtils.asString(contentData[2]), uri);
				} else if (showDescription == 5) {
					// Case 5 shows the filtered top-level list under the "title_key" extra. Index
					// 2 holds sessionId, so the tracked id is that string parsed, with -1 as the
					// fallback value.
					String categoryTitle = getIntent().getStringExtra(
							"title_key");
					int guideCategoryId = StringUtils.parseIntOrDefault(contentData[2], -1);
					EventTracker.trackArticle(categoryTitle,
							guideCategoryId);

					listView.setAdapter(new ArticleListAdapter(
							(ArrayList<Article>) contentData[1]));

					descriptionView = (TextView) findViewById(R.id.titleDescription);
					descriptionView.setText(getIntent().getStringExtra(
							"title_key"));
				}
			}

			// Picks the case number by how many visible articles there are at each level. Example:
			// if the guide yields one visible article A with no visible children, the result is
			// {1, A's HTML, A's subject, A.id}. If A has one child C, it is {2, C's HTML, C's
			// subject, C.id}. With several children it is {3, children, A.title, A.id}. Any
			// exception is logged and null is returned.
			private Object[] loadContent() {
				try {
					final ArrayList<Article> initialArticles = Article
							.getArticlesByGuide(
									SharePostDao
                                            .getInstance(getApplicationContext()),
									sessionId, false, true);
					removeHiddenItems(initialArticles);
					if (initialArticles.size() == 1) {
						Article article = initialArticles.get(0);
						ArrayList<Article> articleTitles = ArticleTitle
								.getArticlesCursorFallback(
										"" + article.id,
										SharePostDao
                                                .getInstance(getApplicationContext()));
						removeHiddenItems(articleTitles);

						// Checked after the two database reads so that a closing screen skips the
						// remaining lookups; the null then stops onPostExecute at its isFinishing
						// check.
						if (isFinishing()) {
							return null;
						}

						if (articleTitles == null || articleTitles.isEmpty()) {
							Description entry = findEntryById(article.id);
							// With no description, textHtml stays null and the article keeps its
							// own title. When one is found, its subject replaces the title.
							String textHtml = entry != null ? entry.textHtml : null;
							if (entry != null)
								article.title = entry.subject;
							return new Object[] { 1, textHtml, article.title,
                                    article.id };
						} else if (articleTitles.size() == 1) {
							final Article articleTitle = articleTitles
									.get(0);
							final Description entry = findEntryById(articleTitle.id);
							String textHtml = entry != null ? entry.textHtml : null;
							if (entry != null)
								articleTitle.title = entry.subject;
							return new Object[] { 2, textHtml,
									articleTitle.title,
									articleTitle.id };
						} else if (articleTitles.size() > 0) {
							return new Object[] { 3, articleTitles,
									article.title, article.id };
						} else if (article instanceof ArticleTitle) {
							Description descriptions = findEntryById(article.id);
							String textHtml = descriptions != null ? descriptions.textHtml : null;
							if (descriptions != null
									&& descriptions.subject != null) {
								AnalyticsTracker.trackPage(
										"Others/GeneralInfos", true, false,
										getApplicationContext());
								article.title = descriptions.subject;
								return new Object[] { 4,
										article.title, article.id, textHtml, article.title };
							}
						}
					}
					// Reached when the filtered top-level list does not hold exactly one article,
					// and that includes an empty list.
					return new Object[] { 5, initialArticles, sessionId };
				} catch (Exception e) {
					AppUtils.logError(e, false);
				}
				return null;
			}
		};
		task.execute();

	}
	
	/**
	 * Removes in place each article that has neither a description nor sub-articles, so such
	 * entries are never shown and never count toward the single-article cases. Removal waits until
	 * the scan ends, because removing from an ArrayList inside its for-each loop throws
	 * ConcurrentModificationException. Example: [A with a description, B with neither, C with
	 * children] becomes [A, C]. A null list is ignored.
	 */
	protected final void removeHiddenItems(final ArrayList<Article> articles) {
		if (articles == null)
			return;
		final ArrayList<Article> invalidItems = new ArrayList<Article>();
		final SharePostDao dao = SharePostDao.getInstance(getApplicationContext());
		for (final Article article: articles) {
			boolean hasDescription = Description
					.hasDescription(article.id, dao);
			boolean hasChildren = Article.hasSubArticles("" + article.id,
					dao);
			if (!hasDescription && !hasChildren) {
				invalidItems.add(article);
			}
		}
		if (!articles.isEmpty()) {
			for (final Article article : invalidItems) {
				articles.remove(article);
			}
		}
	}

	/**
	 * Callers treat a null result as meaning the article has no description.
	 */
	private Description findEntryById(int id) {
		return Description.findByArticle(id,
				SharePostDao.getInstance(getApplicationContext()));
	}

	@Override
	public final void onBackNavigate() {
		// Chooses where to go when leaving: GuideActivity when this extra is true, otherwise the
		// exploration map.
		boolean backToGuide = getIntent().getBooleanExtra("MODE_KEY", false);
		// Defaults to 0 when the key is absent, which sends control straight to the leave-screen
		// branch.
		final int currentArticle = session.readInt("CURRENT_ARTICLE", 0);
		if (currentArticle > 0) {
			final SharePostDao dao = SharePostDao
					.getInstance(getApplicationContext());
			// check if previous has relevant data
			int parentOrder = ArticleTitle.countArticlesInCategory(
					currentArticle, dao);
			
			// The number countArticlesInCategory returns for the current article is used as the id
			// whose children are listed. The same call on the first listed child then becomes the
			// new current article. If that level has no visible entries, MorePanelListActivity
			// opens instead.
			if (parentOrder > 0) {
				// update view
				final ArrayList<Article> articlesCursor = ArticleTitle
						.getArticlesCursorFallback("" + parentOrder,
								dao);
				
				removeHiddenItems(articlesCursor);
				
				if (articlesCursor != null && articlesCursor.size() > 0) {
					// set the view value
					session.writeInt("CURRENT_ARTICLE",
							ArticleTitle.countArticlesInCategory(
									articlesCursor.get(0).id, dao));
					listView.setAdapter(new ArticleListAdapter(
							articlesCursor));
				} else {
					AppNavigator.startActivity(this,
							MorePanelListActivity.class, true);
				}
			} else {
				// No level above: the key is cleared and the root list is reloaded before the
				// screen leaves for the guide or the map.
				session.removeKey("CURRENT_ARTICLE");
				// we returned to the root
				ArrayList<Article> articlesCursor = Article.getArticlesByGuide(
						dao, sessionId, false, true);
				removeHiddenItems(articlesCursor);
				listView.setAdapter(new ArticleListAdapter(
						articlesCursor));
				if (backToGuide)
					AppNavigator.startActivity(this, GuideActivity.class, true);
				else {
					AppNavigator.openExplorationMap(this);
				}
			}
		} else {
			if (backToGuide)
				AppNavigator.startActivity(this, GuideActivity.class, true);
			else {
				AppNavigator.openExplorationMap(this);
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		listView = null;
		descriptionView = null;
	}

	// Opens the clicked article: a leaf or a single child is shown directly,
	// several children open a sub-list
	static void openItem(GeneralInfoActivity activity, int position) {
		final Article item = (Article) activity.listView.getAdapter().getItem(position);
		// Written before branching, so that onBackNavigate can later walk back from the item
		// opened here.
		activity.session.writeInt("CURRENT_ARTICLE", item.id);
		final ArrayList<Article> children = ArticleTitle
				.getArticlesCursorFallback("" + item.id,
						SharePostDao.getInstance(activity.getApplicationContext()));
		activity.removeHiddenItems(children);
		// Children are fetched and filtered the same way loadContent does it, so a single visible
		// child skips the list, just as case 2 does.
		if (children != null && !children.isEmpty()) {
			if (children.size() == 1) {
				final Article child = children.get(0);
				final Description entry = activity.findEntryById(child.id);
				String textHtml = entry != null ? entry.textHtml : null;
				if (entry != null)
					child.title = entry.subject;
				EventTracker.trackArticle(child.title, child.id);
				AppNavigator.showWebPage(activity.getSupportFragmentManager(),
						textHtml, child.title,
						"file://" + StoragePaths.getInstance(activity.getApplicationContext())
								.getContentPath(), -1, true, false);
				return;
			}
			// With several children, GuideTreeArticleListActivity is launched. The item id goes
			// under the same extra key this activity reads into sessionId, and this activity's own
			// intent goes under "KY_PARENT_INTENT".
			EventTracker.trackArticle(item.title, item.id);
			final String title = item.title;
			final String parentId = "" + item.id;
			final Intent parentIntent = activity.getIntent();
			final Intent intent = new Intent(activity, GuideTreeArticleListActivity.class);
			intent.putExtra("title_key", title);
			intent.putExtra("facebook-session", parentId);
			intent.putExtra("KY_PARENT_INTENT", parentIntent);
			intent.putExtra("showArticleBkg", false);
			AppNavigator.launchSingleTopActivity(activity, false, intent);
			return;
		}
		// With no visible children, the item's own description is shown, using its subject as the
		// title when one is found.
		final Description entry = activity.findEntryById(item.id);
		String textHtml = entry != null ? entry.textHtml : null;
		if (entry != null)
			item.title = entry.subject;
		EventTracker.trackArticle(item.title, item.id);
		AppNavigator.showWebPage(activity.getSupportFragmentManager(),
				textHtml, item.title,
				"file://" + StoragePaths.getInstance(activity.getApplicationContext())
						.getContentPath(), -1, true, false);
	}

	/**
	 * Lists articles by title in the more_panel_list_item row layout. A view holder is stored in
	 * each row's tag, so recycled rows skip findViewById.
	 */
	final class ArticleListAdapter extends ArrayAdapter<Article> {

		final class ItemViewHolder {
			public final TextView titleView;

			public ItemViewHolder(View v) {
				// The icon is hidden once, when the row is inflated; recycled rows keep that
				// state.
				v.findViewById(R.id.itemIconIV).setVisibility(View.GONE);
				titleView = (TextView) v.findViewById(R.id.itemTitleTV);
			}
		}

		ArticleListAdapter(ArrayList<Article> articles) {
			super(getApplicationContext(), R.layout.more_panel_list_item,
					articles);
		}

		/**
		 * Reports the article's parentId as the row id instead of the position, or -1 for a null
		 * element.
		 */
		@Override
		public final long getItemId(int position) {
			Article o = getItem(position);
			return (o != null) ? o.parentId : -1;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = null;
			if (convertView == null) {

				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.more_panel_list_item, parent, false);

				holder = new ItemViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			final Article data = getItem(position);

			final TextView detailsTV = holder.titleView;
			// A color of 0 is fully transparent, and it is reset on every bind.
			detailsTV.setBackgroundColor(0);

			final String strTitle = data.title;
			// marginText is empty, so the text shown is the title alone; a null title would
			// display as "null".
			String marginText = "";
			detailsTV.setText(String.format("%s%s", marginText, strTitle));

			return convertView;
		}

		/**
		 * Returning true marks every row as enabled, so any row can be clicked.
		 */
		@Override
		public final boolean areAllItemsEnabled() {
			return true;
		}
	}

}
