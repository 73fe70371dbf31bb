package com.velbevik.data.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import com.velbevik.TestData;
import com.velbevik.database.ImageUtils;
import com.velbevik.database.SharePostDao;
import com.velbevik.http.ServerSetting;
import com.velbevik.poi.Poi;
import com.velbevik.poi.PoiCorrection;
import com.velbevik.poi.PoiRating;
import com.velbevik.poi.Review;
import com.velbevik.tools.AppConfig;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class UploadsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        server.GuideServer.stop();
    }

    /** What the user wrote in the Oslo guide: a new place with its photo, a correction, a rating (by row) and a review of the Opera House. */
    private void writeSuggestions(SharePostDao db) throws Exception {
        AppConfig.setSubject("oslo", context); // the guide the user has open
        Poi place = new Poi();
        place.name = "Harbour sauna";
        place.subjectId = 1;
        place.categoryId = 11;
        place.setLatitude(59.9070);
        place.setLongitude(10.7540);
        place.picture = "local_sauna.jpg";
        File photo = new File(ImageUtils.resolvePath(place.picture, context));
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        assertTrue(Poi.savePoi(place, true, null, false, db));
        assertTrue(PoiCorrection.saveSuggestion(101, null, -1, "closed", "Closed for works", db));
        assertEquals(1, PoiRating.saveRating(db, 1, 4f));
        // the review is saved and queues sync action 10
        assertTrue(SyncQueue.queues(context, () -> assertTrue(Review.submit(101, "Walk up the roof at sunset", context))));
    }

    private int unsent(SharePostDao db) {
        return SyncQueue.count(db, "SELECT count(*) FROM ZPOI WHERE ZNAME='Harbour sauna' AND ifnull(ZALREADYSUGGESTED,0)=0")
                + SyncQueue.count(db, "SELECT count(*) FROM ZSUGGESTPOICORRECTION")
                + SyncQueue.count(db, "SELECT count(*) FROM ZUSERRATING WHERE ifnull(ZALREADYSUGGESTED,0)=0")
                + SyncQueue.count(db, "SELECT count(*) FROM ZREVIEW WHERE ifnull(ZALREADYSUGGESTED,0)=0");
    }

    /** A review queues sync action 10; the action sends the new place, the correction, the rating and the review to the stand-in. */
    @Test
    public void suggestionsCorrectionsRatingsAndReviewsUploaded() throws Exception {
        SharePostDao db = TestData.installDatabase();
        server.GuideServer.start();
        writeSuggestions(db);
        assertEquals(4, unsent(db));
        // the review reads back dated when it was written, not years ahead
        assertTrue(Math.abs(Review.findByPoiId(1, db).createdAt.getTime() - System.currentTimeMillis()) < 3600000L);

        SyncQueue.run(context, new Intent().putExtra("action", 10), "ba10.com.mtrip.guides");
        assertEquals(0, unsent(db));
    }

    /** With the stand-in gone the requests fail and every suggestion stays stored for the next sync. */
    @Test
    public void failedUploadsKeepTheSuggestions() throws Exception {
        SharePostDao db = TestData.installDatabase();
        String base = server.GuideServer.start();
        writeSuggestions(db);
        server.GuideServer.stop();
        System.setProperty(ServerSetting.PROPERTY, base); // the stopped stand-in: nothing answers

        SyncQueue.run(context, new Intent().putExtra("action", 10), "ba10.com.mtrip.guides");
        assertEquals(4, unsent(db));
    }

    /** A picture of the images folder read at a requested size comes back at that size. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureIsReadAtTheRequestedSize() throws Exception {
        TestData.installDatabase();
        File file = new File(ImageUtils.resolvePath("local_harbour.png", context));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap picture = ImageUtils.decodeSized("local_harbour.png", 100, 75, context);
        assertEquals(100, picture.getWidth());
        assertEquals(75, picture.getHeight());
    }
}
