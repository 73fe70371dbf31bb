package com.velbevik.data.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import com.velbevik.TestData;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.PoiCorrection;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideUpdateTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        server.GuideServer.stop();
    }

    /** The sync dialog's import queues action 3: GuideUpdater sends the pending correction, imports the guide's index, and 122 is sent (121 without an index). */
    @Test
    public void guideContentUpdated() throws Exception {
        SharePostDao db = TestData.installDatabase();
        server.GuideServer.start();
        assertTrue(PoiCorrection.saveSuggestion(101, null, -1, "location", "Moved to the pier", db));

        assertTrue(SyncQueue.queues(context, () -> SyncScheduler.startImport(context, false, true, false, "oslo")));
        Intent work = new Intent().putExtra("action", 3).putExtra("KITNEWSK2", "oslo").putExtra("COUNTER", true).putExtra("action_import", true);
        List<Integer> statuses = SyncQueue.run(context, work, "ba10.com.mtrip.guides");
        assertTrue(statuses.toString(), statuses.contains(122));
        assertEquals(0, SyncQueue.count(db, "SELECT count(*) FROM ZSUGGESTPOICORRECTION"));
        assertEquals(2, SyncQueue.count(db, "SELECT count(*) FROM ZNEARBYPOI WHERE ZPOI=101"));

        // a guide the server has no index for: the update fails and 121 is sent
        work.putExtra("KITNEWSK2", "trondheim");
        assertTrue(SyncQueue.run(context, work, "ba10.com.mtrip.guides").contains(121));
    }

    /** Updates of a downloaded guide import the app guide's pack once, its guide name under that guide: the next update finds its download record up to date. */
    @Test
    public void upToDatePackNotImportedAgain() throws Exception {
        SharePostDao db = TestData.installDatabase();
        server.GuideServer.start();
        AppPreferences.getInstance(context).writeBoolean(AppConfig.getDownloadedKey("oslo"), true);
        Intent work = new Intent().putExtra("action", 3).putExtra("KITNEWSK2", "oslo").putExtra("COUNTER", true).putExtra("action_import", true);
        for (int run = 0; run < 2; run++) {
            assertTrue(SyncQueue.run(context, work, "ba10.com.mtrip.guides").contains(122));
        }
        assertEquals(1, SyncQueue.count(db, "SELECT count(*) FROM ZTRANSLATION JOIN ZGUIDE ON ZGUIDE.ZIDMTRIP=ZMODELID WHERE ZMODELTYPE='guide' AND ZSKU='oslo'"));
    }
}
