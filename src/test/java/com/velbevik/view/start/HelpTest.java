/*
 * Covers the help screens against the installed test database. These are the help list's
 * RecyclerView and the WebViewDialog a row opens, the article list AlertDialog shown by
 * AppNavigator.showResultDialog for category 22, and the article tree activity. For the tree,
 * extra rows are inserted with SQL: a second city and two sub-articles with English descriptions
 * only. The helper only searches an activity's fragments and one level of their child fragments.
 */
package com.velbevik.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.velbevik.AppNavigator;
import com.velbevik.TestData;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Article;
import com.velbevik.poi.ColumnQuery;
import com.velbevik.view.GuideTreeArticleListActivity;
import com.velbevik.view.more.HelpListActivity;
import com.velbevik.view.web.WebViewDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Before
    public void setUp() throws Exception {
        TestData.installDatabase();
    }

    /** The help screen lists the guide's help articles (category 22); a tapped one opens in the web dialog. */
    @Test
    public void helpListShowsTheArticlesAndOpensOne() throws Exception {
        HelpListActivity help = Robolectric.buildActivity(HelpListActivity.class).setup().get();
        RecyclerView list = help.findViewById(R.id.recyclerViewList);
        // The adapter can be attached after the screen loads its data, so this polls up to 100
        // rounds of 50 ms.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(2, list.getAdapter().getItemCount());
        // Measuring and laying out at 1080×1920 makes the RecyclerView create its row views;
        // without it getChildAt returns null.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        assertEquals("Using the guide offline\n", Screens.texts(list.getChildAt(0)));
        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();

        // only also looks one level into child fragment managers, in case the dialog is nested.
        WebViewDialog page = (WebViewDialog) only(help, WebViewDialog.class);
        assertNotNull(page);
        assertTrue(Screens.texts(page.getDialog().getWindow().getDecorView()).contains("Sharing your journal"));
        WebView view = MoreScreensTest.findWebView(page.getDialog().getWindow().getDecorView());
        // The article body is loaded with loadDataWithBaseURL, so the shadow's last loaded data
        // holds its HTML.
        assertTrue(Shadows.shadowOf(view).getLastLoadDataWithBaseURL().data.contains("shared by e-mail"));
    }

    /**
     * A guide row of type "ancillary_article_list" opens the list of its article category, under the row's
     * title, from the selected guide.
     */
    @Test
    public void articleListDialogListsTheCategory() throws Exception {
        HelpListActivity host = Robolectric.buildActivity(HelpListActivity.class).setup().get();
        AppNavigator.showResultDialog(host.getSupportFragmentManager(), "Practical information", "22", null, 100);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(dialog.getWindow().getDecorView()).contains("Practical information"));
        ListView items = dialog.getListView();
        // The same two help articles as the help list, now as plain strings in an AlertDialog.
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("Sharing your journal", items.getAdapter().getItem(1));
    }

    /**
     * The article tree lists an article's sub-articles once each, in the guide's default language when the user's
     * (Norwegian) has none, also for a guide with two cities.
     */
    @Test
    public void articleTreeListsEachSubArticleOnceInTheDefaultLanguage() throws Exception {
        SharePostDao db = SharePostDao.getInstance(RuntimeEnvironment.getApplication());
        // A second city, not marked main (ZISMAIN 0), gives guide 2 two cities.
        db.execSQL("INSERT INTO ZCITY (ZIDMTRIP, ZGUIDE, ZREGIONTYPE, ZSKU, ZNAME, ZISMAIN) VALUES (2, 2, 2, 'grunerlokka', 'Grünerløkka', 0)");
        // Two sub-articles, 602 and 603, under 601 at positions 1 and 2; that order is what the
        // list must show.
        db.execSQL("INSERT INTO ZARTICLE (ZIDMTRIP, ZSUPERARTICLE, ZGUIDE, ZCITY, ZPOSITION) VALUES (602, 601, 2, 1, 1), (603, 601, 2, 1, 2)");
        // The descriptions exist only in 'en'. With the language set to "no", the titles can only
        // come from falling back to the guide's default language.
        db.execSQL("INSERT INTO ZDESCRIPTION (ZIDMTRIP, ZARTICLE, ZLANGUAGE, ZSUBJECT, ZTEXTHTML) VALUES"
                + " (212, 602, 'en', 'Trams', '<p>Trams run every ten minutes.</p>'), (213, 603, 'en', 'Ferries', '<p>Ferries leave from Aker Brygge.</p>')");
        ColumnQuery.setLanguage(db, "no"); // as the settings' language choice does

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuideTreeArticleListActivity.class)
                .putExtra("facebook-session", "601").putExtra("title_key", "Getting around");
        GuideTreeArticleListActivity tree = Robolectric.buildActivity(GuideTreeArticleListActivity.class, intent).setup().get();
        ListView list = tree.findViewById(R.id.moreListView);
        // Two rows, not four, show that each sub-article is listed once despite the two cities.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Trams", ((Article) list.getAdapter().getItem(0)).title);
        assertEquals("Ferries", ((Article) list.getAdapter().getItem(1)).title);
    }

    /**
     * Returns the first fragment of the given type at the top level or one level down, or null
     * when there is none.
     */
    static Fragment only(FragmentActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (type.isInstance(child)) return child;
            }
        }
        return null;
    }
}
