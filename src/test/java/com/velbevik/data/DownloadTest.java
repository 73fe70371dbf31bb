package com.velbevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import com.velbevik.TestData;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.dao.services.sync.DataDownloader;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.ProgressReporter;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @After
    public void stopServer() {
        server.GuideServer.stop();
    }

    /** The download step fetches the guide's content index from storage.example and imports it into SQLite. */
    @Test
    public void guideIndexImported() throws Exception {
        SharePostDao db = TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        ApiResult guide = new ApiResult("bergen", false, false, -1);
        guide.isSilent = true;
        final double[] last = new double[2];
        ProgressReporter progress = new ProgressReporter() {
            @Override
            public void reportProgress(double[] values, String title, ApiResult product) {
                System.arraycopy(values, 0, last, 0, 2);
            }

            @Override
            public boolean isRunning() {
                return true;
            }

            @Override
            public void run() {
            }
        };

        assertTrue(DataDownloader.downloadTripDatabase(guide, progress, context));
        assertEquals(20, last[1], 0);
        try (Cursor c = db.rawQuery("SELECT ZNEARBYZPOI FROM ZNEARBYPOI WHERE ZPOI = ? ORDER BY ZNEARBYZPOI", new String[] {"410101"})) {
            assertEquals(2, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(410102, c.getInt(0));
        }
    }
}
