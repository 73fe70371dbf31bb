package com.velbevik.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.velbevik.AppNavigator;
import com.velbevik.TestData;
import com.velbevik.guides.R;
import com.velbevik.view.more.HelpListActivity;
import com.velbevik.view.web.WebViewDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(2, list.getAdapter().getItemCount());
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        assertEquals("Using the guide offline\n", Screens.texts(list.getChildAt(0)));
        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();

        WebViewDialog page = (WebViewDialog) only(help, WebViewDialog.class);
        assertNotNull(page);
        assertTrue(Screens.texts(page.getDialog().getWindow().getDecorView()).contains("Sharing your journal"));
        WebView view = MoreScreensTest.findWebView(page.getDialog().getWindow().getDecorView());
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
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("Sharing your journal", items.getAdapter().getItem(1));
    }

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
