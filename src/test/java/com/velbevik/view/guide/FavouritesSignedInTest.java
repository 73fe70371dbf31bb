package com.velbevik.view.guide;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.velbevik.TestData;
import com.velbevik.cursor.GuideLauncher;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.Poi;
import com.velbevik.view.browse.GuideBrowserListActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class FavouritesSignedInTest {

    /** Signed in (with an agency group) before the favourites list opens: the list loads the favourites subject. */
    @Test
    public void signedInFavouritesListShowsTheFavourites() throws Exception {
        SharePostDao db = TestData.installDatabase();
        server.GuideServer.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Poi.setFavorite(db, true, 5); // Fram Museum
            com.velbevik.data.SignedIn.withVoyage(context, db, "favfirst@example.com");
            Activity home = Robolectric.buildActivity(GuideActivity.class, new Intent(context, GuideActivity.class)).setup().get();
            GuideLauncher.openFavoriteList(home);
            Activity list = Robolectric.buildActivity(GuideBrowserListActivity.class,
                    Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
            List<String> texts = GuideScreensTest.settleTexts(list, "Fram Museum");
            assertTrue(texts.toString(), texts.contains("Fram Museum"));
            assertFalse(texts.toString(), texts.contains("Munch Museum") || texts.contains("Oslo Opera House"));
        } finally {
            server.GuideServer.stop();
        }
    }
}
