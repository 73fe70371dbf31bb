/*
 * Checks two ways the app hands content to other apps from InternalWebViewActivity: a DeepLink
 * opening a web address and ShareUtils sharing a picture stored under StoragePaths' images path.
 * Both read the activity started through the activity's Robolectric shadow, the second after
 * polling because the chooser may start later.
 */
package com.velbevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import com.velbevik.TestData;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.share.ShareUtils;
import com.velbevik.view.web.InternalWebViewActivity;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {

    /** A WhatsApp menu link opens in the browser. */
    @Test
    public void deepLinkOpensItsTarget() throws Exception {
        TestData.installDatabase();
        InternalWebViewActivity activity = Robolectric.buildActivity(InternalWebViewActivity.class).get();
        // The link is opened with false as the second argument, and the test then reads the
        // started activity.
        new DeepLink("https://wa.me/4712345678").open(activity, false);
        // The next activity the activity started, or null if none was.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://wa.me/4712345678", opened.getDataString());
    }

    /** A trip picture is shared through the chooser as a content URI of the app's FileProvider. */
    @Test
    public void pictureSharedThroughFileProvider() throws Exception {
        TestData.installDatabase();
        InternalWebViewActivity activity = Robolectric.buildActivity(InternalWebViewActivity.class).get();
        // The picture must lie under the images path, where shareTripPicture looks it up by name.
        File picture = new File(StoragePaths.getInstance(activity).getImagesPath(), "bryggen.jpg");
        picture.getParentFile().mkdirs();
        // The file only needs to exist with some bytes in it.
        Files.write(picture.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8});
        ShareUtils.shareTripPicture(activity, "bryggen.jpg");
        Intent chooser = null;
        // Polls up to 100 times, idling the main looper and sleeping 20 ms while no chooser has
        // started.
        for (int i = 0; i < 100 && chooser == null; i++) {
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(activity).getNextStartedActivity();
            if (chooser == null) Thread.sleep(20);
        }
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose stream extra is the shared URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The URI's authority is the app's FileProvider authority, so the file is not passed as a
        // file path.
        assertEquals("com.velbevik.guides.provider", stream.getAuthority());
    }
}
