package com.velbevik.data.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.database.Database;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The auto-sync queue as these tests drive it: what SyncScheduler queued, one action run, the statuses it sent. */
final class SyncQueue {
    private SyncQueue() {
    }

    /** True when start queues a sync job. JobIntentService keeps, per process, the job scheduler of its first enqueue (an earlier test's): it is forgotten first. */
    static boolean queues(Context context, Runnable start) throws Exception {
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        start.run();
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return shadowOf(jobs).getPendingJob(2862674) != null;
    }

    /** Runs one work item of the sync service; returns the fbMode statuses it broadcast on the given action. */
    static List<Integer> run(Context context, Intent work, String statusAction) {
        List<Integer> statuses = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                statuses.add(intent.getIntExtra("fbMode", -1));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(statusAction));
        Robolectric.buildService(AutoSyncManadgerIntentService.class).get().onHandleWork(work);
        ShadowLooper.idleMainLooper();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return statuses;
    }

    static int count(Database db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
