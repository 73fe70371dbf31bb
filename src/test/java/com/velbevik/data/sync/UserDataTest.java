package com.velbevik.data.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import androidx.appcompat.app.AlertDialog;
import com.velbevik.TestData;
import com.velbevik.api.AccountService;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.database.SharePostDao;
import com.velbevik.http.ServerSetting;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisits;
import com.velbevik.task.PhotoTask;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.GuideIAMtripActivity;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        server.GuideServer.stop();
    }

    /** The itinerary dialog's action 11 sends the favourites and the named main trip; the trip keeps the id and page the stand-in gives it. */
    @Test
    public void itinerarySaved() throws Exception {
        SharePostDao db = TestData.installDatabase();
        server.GuideServer.start();
        assertEquals(201, AccountService.createAccount(context, 0, "ida@mail.example", "ida@mail.example", "pw1"));
        Trip trip = Trip.getMain(db);
        assertTrue(TripVisits.addVisitAfterLast(4, 1, 1, trip.primaryKey, null, db));
        assertTrue(Trip.setName(db, "Oslo in a day", trip.primaryKey, trip.shareId));
        assertTrue(Poi.setFavorite(db, true, 1));

        assertTrue(SyncQueue.queues(context, () -> SyncScheduler.sendSyncAction(context, 11))); // as ItinerarySaveDialog does
        assertTrue(SyncQueue.run(context, new Intent().putExtra("action", 11), "ba10.com.mtrip.guides").contains(122));
        Trip saved = Trip.loadMain(db, false);
        assertTrue(saved.shareId > 0);
        assertEquals("https://www.guideapp.example/trip/" + saved.shareId, saved.webPage);
    }

    /**
     * A guide screen's resume sends action 6, which counts launches; past 80, on a forced run online, it sends
     * the rate prompt (1322). The prompt, as the store shows it, sets what the service reads: "Later" prompts
     * again after half the launches (40), "Rate" opens the app's store page and prompts after twice them
     * (160), "No" never again.
     */
    @Test
    public void ratePromptAfterEnoughLaunchesAndItsAnswers() throws Exception {
        TestData.installDatabase();
        GuideIAMtripActivity store = Robolectric.buildActivity(GuideIAMtripActivity.class).setup().get();
        assertEquals(82, launchesToPrompt());
        answerPrompt(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(42, launchesToPrompt());
        answerPrompt(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + context.getPackageName(), Shadows.shadowOf(store).getNextStartedActivity().getDataString());
        assertEquals(162, launchesToPrompt());
        answerPrompt(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(SyncQueue.run(context, resume, "ba10.com.mtrip.guides").contains(1322));
    }

    private final Intent resume = new Intent().putExtra("action", 6).putExtra("action3", true).putExtra("action6", true).putExtra("action7", true);

    /** Screen resumes until the service sends the rate prompt; how many it took. */
    private int launchesToPrompt() {
        int launches = 1;
        while (!SyncQueue.run(context, resume, "ba10.com.mtrip.guides").contains(1322) && launches < 200) launches++;
        return launches;
    }

    private static void answerPrompt(int button) {
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Action 12 puts the user's new photo in the S3 bucket and sends the favourites; unanswered, the sync reports 121. */
    @Test
    public void favouritesAndPhotosSynced() throws Exception {
        SharePostDao db = TestData.installDatabase();
        String base = server.GuideServer.start();
        assertTrue(Poi.setFavorite(db, true, 1));
        File taken = new File(context.getCacheDir(), "camera.jpg");
        Files.write(taken.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 7, 7, 7});
        String photo = new PhotoTask(81, null, context).execute(Uri.fromFile(taken), 101).get();
        assertTrue(photo.startsWith("local"));

        assertEquals(201, AccountService.createAccount(context, 0, "eli@mail.example", "eli@mail.example", "pw2"));
        assertTrue(SyncQueue.queues(context, () -> SyncScheduler.sendSyncAction(context, 12))); // as the guide browser's refresh does
        assertTrue(SyncQueue.run(context, new Intent().putExtra("action", 12), "ba9.com.mtrip.guides").contains(122));
        URL stored = new URL(base + "/cdn.guideapp.example/user_pictures/" + AppPreferences.getUserId(context) + "/" + photo);
        try (InputStream in = stored.openStream()) {
            assertArrayEquals(Files.readAllBytes(taken.toPath()), in.readAllBytes());
        }

        server.GuideServer.stop();
        System.setProperty(ServerSetting.PROPERTY, base); // the stopped stand-in: nothing answers
        assertTrue(SyncQueue.run(context, new Intent().putExtra("action", 12), "ba9.com.mtrip.guides").contains(121));
    }
}
