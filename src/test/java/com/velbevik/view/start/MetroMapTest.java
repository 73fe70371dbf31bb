/*
 * Robolectric tests check that the transport map screen, reached through AppNavigator from a
 * help-list activity, either shows a zoomable map image or finishes. The open helper captures the
 * intent the navigator fires, builds the map activity from it and pumps the main looper until the
 * screen finishes or the wait runs out. The image test writes its PNG into the content folder
 * before calling open, so the file is already there when the screen is created.
 */
package com.velbevik.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;
import com.velbevik.AppNavigator;
import com.velbevik.TestData;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.guides.R;
import com.velbevik.view.more.HelpListActivity;
import com.velbevik.view.settings.TransportMapActivity;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MetroMapTest {

    private static TransportMapActivity open() throws Exception {
        HelpListActivity caller = Robolectric.buildActivity(HelpListActivity.class).setup().get();
        AppNavigator.openTransportMap(caller);
        Intent intent = Shadows.shadowOf(caller).getNextStartedActivity();
        // Checking the captured intent's class ensures the screen is built from exactly what the
        // navigator sent, extras included.
        assertEquals(TransportMapActivity.class.getName(), intent.getComponent().getClassName());
        TransportMapActivity map = Robolectric.buildActivity(TransportMapActivity.class, intent).setup().get();
        // The loop makes at most 20 rounds of idling plus a 30 ms sleep and stops early once the
        // activity is finishing, so a screen that stays open is returned after roughly 600 ms.
        for (int i = 0; i < 20 && !map.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        return map;
    }

    /** The metro map screen shows the selected guide's map image from the guide's content folder, zoomable. */
    @Test
    public void metroMapShowsTheGuidesMapImage() throws Exception {
        TestData.installDatabase();
        // The activity is only built, not set up, because it serves just as a Context for
        // StoragePaths.
        HelpListActivity context = Robolectric.buildActivity(HelpListActivity.class).get();
        File image = new File(StoragePaths.getInstance(context).getContentPath(), "oslo.map");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A blank 600x400 bitmap saved as PNG at quality 100 is enough, since the test checks
            // only that a drawable results, not its pixels.
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TransportMapActivity map = open();
        assertFalse(map.isFinishing());
        assertEquals(map.getString(R.string.Metro_Map), ((TextView) map.findViewById(R.id.titleDescription)).getText().toString());
        ImageViewTouch view = map.findViewById(R.id.image);
        assertNotNull(view.getDrawable());
    }

    /** Without the guide's map image the screen closes. */
    @Test
    public void metroMapWithoutImageCloses() throws Exception {
        TestData.installDatabase();
        // This test writes no image before opening, so the screen is expected to finish within
        // open's wait.
        assertTrue(open().isFinishing());
    }
}
