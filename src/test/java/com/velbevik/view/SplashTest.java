/*
 * Runs the launcher activity from start to finish under Robolectric. The test builds the splash
 * screen and pumps it until something shows. It cancels the first dialog, then presses the second
 * dialog's positive button. It then checks that the activity started next is the trip journal and
 * that the data file now exists in the storage base path. One settle helper sits between the
 * steps: it runs pending main-thread work and sleeps so background work can progress, because each
 * dialog and the final intent only appear after it has run.
 */
package com.velbevik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import com.velbevik.MtripApplication;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.view.journal.GuideTripJournalActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /** The launcher, on a device without Play services: past its two dialogs it unzips the guide and opens the journal. */
    @Test
    public void launcherInstallsTheGuideAndOpensTheJournal() throws Exception {
        // Fails early if the runner did not create the app's own application class, so that a
        // later failure points at the launcher and not at setup.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MtripApplication);
        GuideContainerSplashScreenActivity splash =
                Robolectric.buildActivity(GuideContainerSplashScreenActivity.class).setup().get();
        settle(splash);
        ShadowDialog.getLatestDialog().cancel(); // the Play services dialog; its cancel listener goes on
        settle(splash);
        Dialog providerError = ShadowDialog.getLatestDialog();
        ((AlertDialog) providerError).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Continue"
        Intent next = settle(splash);

        assertNotNull(next);
        assertEquals(GuideTripJournalActivity.class.getName(), next.getComponent().getClassName());
        StoragePaths paths = StoragePaths.forContext(splash);
        assertTrue(new File(paths.basePath, StoragePaths.getDataFileName(splash)).exists());
    }

    /**
     * Polls up to 100 times, about five seconds in all. Each pass runs queued main-looper work and
     * returns the first activity the splash screen started, or sleeps 50 ms. A null return means
     * nothing started in time, which the caller's assertNotNull reports.
     */
    private static Intent settle(GuideContainerSplashScreenActivity splash) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }
}
