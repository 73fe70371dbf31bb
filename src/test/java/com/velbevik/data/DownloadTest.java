package com.velbevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import androidx.core.app.JobIntentService;
import com.velbevik.TestData;
import com.velbevik.cursor.OfflineStorageUtils;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @After
    public void stopServer() {
        server.GuideServer.stop();
    }

    /**
     * The work DownloadLauncher queues for the download service. Robolectric's job scheduler keeps no work items,
     * so the service is given JobIntentService's pre-O enqueuer, which hands the work on as a started service.
     */
    private static Intent queuedWork(Context context, Runnable start) throws Exception {
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        Constructor<?> compat = Class.forName("androidx.core.app.JobIntentService$CompatWorkEnqueuer")
                .getDeclaredConstructor(Context.class, ComponentName.class);
        compat.setAccessible(true);
        ComponentName service = new ComponentName(context, DownloadManadgerCTIntentService.class);
        @SuppressWarnings("unchecked")
        Map<Object, Object> map = (Map<Object, Object>) enqueuers.get(null);
        map.put(service, compat.newInstance(context, service));
        start.run();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Starts the guide's download as the app does and runs the work the service is handed. */
    private static void download(Context context, String sku) throws Exception {
        Intent work;
        do { // the service drops work queued under task id 0 (DownloadManadgerCTIntentService.enqueue): start again
            work = queuedWork(context, () -> DownloadLauncher.startDownload(context, sku, false, -1, false, false));
        } while (work.getIntExtra("TASK_EXECUTE_ID", 0) == 0);
        Robolectric.buildService(DownloadManadgerCTIntentService.class).create().get().onHandleWork(work);
    }

    /**
     * The selected bundled guide, downloaded as the app starts it (action 2) on a device with room for it: every
     * step runs, the guide ends downloaded (status 10, 1 after a failed step), its content index from
     * storage.example is imported, the content update will not import it again, and the service's own check of
     * what to download again finds every part that a download brings (not the graphics index, which nothing
     * writes, the weather, whose service is out of reach, or fresh data, which the next run's update brings).
     */
    @Test
    public void guideDownloadRunsEveryStepAndImportsTheIndex() throws Exception {
        SharePostDao db = TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        String sku = GuideQueries.getSelectedSku(db);
        for (File storage : new File[] {Environment.getExternalStorageDirectory(), Environment.getDataDirectory()}) {
            ShadowStatFs.registerStats(storage, 100000, 100000, 100000);
        }
        download(context, sku);

        try (Cursor c = db.rawQuery("SELECT ZDOWNLOADSTATUS FROM ZGUIDE WHERE ZSKU = ?", new String[] {sku})) {
            assertTrue(c.moveToFirst());
            assertEquals(10, c.getInt(0));
        }
        try (Cursor c = db.rawQuery("SELECT ZNEARBYZPOI FROM ZNEARBYPOI WHERE ZPOI = ? ORDER BY ZNEARBYZPOI", new String[] {"101"})) {
            assertEquals(2, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(102, c.getInt(0));
        }
        assertTrue(AppPreferences.getInstance(context).getBoolean(AppConfig.getDownloadedKey(sku), false));
        ApiResult state = OfflineStorageUtils.buildDownloadState(context, sku, false, -1, false, false, true);
        assertTrue(state.toString(), state.poiDbReady && state.mapReady && state.streetRoutesReady && state.metroRoutesReady
                && state.picturesReady && state.wikiReady && state.contentReady);
    }

    /** On a device without room for the guide (its default sizes, asset data_default_size), nothing is downloaded. */
    @Test
    public void guideDownloadStopsWithoutRoom() throws Exception {
        SharePostDao db = TestData.installDatabase();
        server.GuideServer.start();
        download(RuntimeEnvironment.getApplication(), GuideQueries.getSelectedSku(db));
        try (Cursor c = db.rawQuery("SELECT ZSKU FROM ZDATADOWNLOAD WHERE ZFILE LIKE 'pack%'", null)) {
            assertEquals(0, c.getCount());
        }
    }

    /** A fast download (action 232) asked to replace what is stored hands the service the import flag that its case 232 reads. */
    @Test
    public void fastDownloadCarriesItsReplaceFlag() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent work = queuedWork(context, () -> DownloadLauncher.startFastDownload(context, true, false));
        assertEquals(232, work.getIntExtra("action", -1));
        assertTrue(work.getBooleanExtra("action_import", false));
    }

    /** The offline-data refresh (action 232) asked while a guide's download is still queued discards that run: the guide no longer shows as downloading. */
    @Test
    public void fullRefreshDiscardsTheEarlierRun() throws Exception {
        SharePostDao db = TestData.installDatabase();
        Context context = RuntimeEnvironment.getApplication();
        String sku = GuideQueries.getSelectedSku(db);
        DownloadManadgerCTIntentService service = Robolectric.buildService(DownloadManadgerCTIntentService.class).create().get();
        service.onStartCommand(queuedWork(context, () -> DownloadLauncher.startDownload(context, sku, false, -1, false, false)), 0, 1);
        service.onStartCommand(queuedWork(context, () -> DownloadLauncher.startFastDownload(context, false, true)), 0, 2);
        try (Cursor c = db.rawQuery("SELECT ZDOWNLOADSTATUS FROM ZGUIDE WHERE ZSKU = ?", new String[] {sku})) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
    }
}
