/*
 * Runs background sync and maintenance jobs, choosing one by the integer "action" extra of each
 * queued intent and reporting results as in-process broadcasts. Most jobs wrap their work in Task2
 * objects, add them to a shared queue with enqueueTask, and then call processQueue or drainTasks,
 * which runs them in order on the worker thread. While it runs, it sends progress and error
 * broadcasts and returns a status code that the job turns into a final status broadcast. The
 * static running flag is set at the start of each job and cleared by action 4 or by onDestroy.
 * Broadcasts are only sent while it is set, and clearing it stops the drain and empties the queue.
 */
package com.velbevik.dao.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.velbevik.api.DeviceBinding;
import com.velbevik.api.ExpenseApi;
import com.velbevik.api.PictureSync;
import com.velbevik.api.SuggestionUploader;
import com.velbevik.api.TripSync;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.ContentLoader;
import com.velbevik.database.Database;
import com.velbevik.database.IndexImporter;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.dao.services.sync.GuideUpdater;
import com.velbevik.dao.services.sync.ProgressSync;
import com.velbevik.dao.services.sync.SyncBroadcasts;
import com.velbevik.dao.services.sync.TripDataSync;
import com.velbevik.dao.services.sync.UserDataSync;
import com.velbevik.http.ApiResponse;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.JournalStore;
import com.velbevik.poi.TripQueries;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.StringUtils;
import com.velbevik.voyage.expense.ExpenseRepository;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The service passes itself as the SyncProgressCallback to the sync helpers, so they can check
 * isRunning and report progress through onResult.
 */
public class AutoSyncManadgerIntentService extends JobIntentService implements SyncProgressCallback {
    /**
     * Static and volatile because onStartCommand clears it on the main thread while onHandleWork
     * reads it on the JobIntentService worker thread; it is the single cancel switch for every job
     * and every broadcast.
     */
    private static volatile boolean running;
    /**
     * These intents are reused objects, so extras put on them stay there for later broadcasts
     * unless they are overwritten.
     */
    private final Intent mainIntent = new Intent("ba10.com.mtrip.guides");
    /**
     * Only ever incremented, never reset, so progress counts keep growing across drains for the
     * life of this instance.
     */
    private int completedCount;
    SuggestionUploader syncHelper;
    final Intent eventIntent = new Intent("ba6.com.mtrip.guides");
    private final Intent downloadIntent = new Intent("ba5.com.mtrip.guides");
    private final Intent progressIntent = new Intent("ba1.com.mtrip.guides");
    /**
     * Both runnables are posted with a 300 ms delay by the transfer listener in action 8, after
     * removing any pending copy, so a burst of transfer events leads to one run.
     */
    final Runnable onSuccess = new AutoSyncSuccessRunnable(this);
    final Runnable onError = new AutoSyncRunnable(this);
    /**
     * Created when the service is constructed, so the delayed runnables run on that thread's
     * looper, not on the worker thread.
     */
    final Handler handler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            final int actionCode = intent.getIntExtra("action", -1);
            if (actionCode == 4) {
                // Sent before running is cleared, because broadcastStatus drops anything sent
                // while running is false.
                sendStatus(125, 4);
                running = false;
                if (syncHelper != null) {
                    // The upload helper has its own flag, so it is stopped here as well.
                    syncHelper.running = false;
                }
            }
        } catch (Exception ignored) {
            // Catches, among others, a null intent, which would make getIntExtra throw.
            AppUtils.logError(ignored, false);
        }

        // The intent is still handed on, so it also reaches onHandleWork, where action 4 matches
        // no case and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (syncHelper != null) {
            syncHelper.running = false;
            syncHelper.database = null;
            syncHelper = null;
        }
        running = false;
        handler.removeCallbacks(onSuccess);
        handler.removeCallbacks(onError);
    }

    @Override
    public final void onHandleWork(Intent intent) {
        try {
            final int actionCode = intent.getIntExtra("action", -1);
            final Context context = getApplicationContext();
            switch (actionCode) {
                case 0: {
                    // Trip and media sync runs only for a signed-in account; without one, running
                    // is left as it was.
                    if (AppPreferences.hasAccount(context)) {
                        running = true;
                        TripDataSync.syncTripsAndMedia(getApplicationContext(), true);
                    }
                    break ;
                }
                case 14: {
                    running = true;
                    UserDataSync.syncUserData(this);
                    break ;
                }
                case 12: {
                    running = true;
                    UserDataSync.syncUserFlags(this);
                    break ;
                }
                case 15: {
                    running = true;
                    ProgressSync.startProgressSync(intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"), this);
                    break ;
                }
                case 11: {
                    running = true;
                    // Favorites sync runs directly; only the itinerary save is queued, so only
                    // that step decides the drain result.
                    TripSync.syncFavorites(SharePostDao.getInstance(getApplicationContext()), this);
                    enqueueTask(new Task2("") {
                        @Override
                        public final void run() {
                            // Marked as succeeded only when saveItinerary returns exactly 1; any
                            // other value makes the drain return -9, which leads to status 121.
                            succeeded = TripSync.saveItinerary(SharePostDao.getInstance(getApplicationContext())) == 1;
                        }
                    });
                    // Maps the drain result to a status: -1 (all succeeded) gives 122, 0 (nothing
                    // queued) gives 125, and -9 gives 121.
                    int status = processQueue();
                    if (running) {
                        if (status == -1) {
                            sendStatus(122, actionCode);
                        } else if (status == 0) {
                            sendStatus(125, actionCode);
                        } else {
                            sendStatus(121, actionCode);
                        }
                    }
                    break ;
                }
                case 110: {
                    // Needs both a main share id in the database and a signed-in account;
                    // otherwise nothing is uploaded and no status is sent.
                    if (JournalStore.hasMainShareId(SharePostDao.getInstance(getApplicationContext()))
                            && AppPreferences.hasAccount(context)) {
                        running = true;
                        PictureSync.uploadJournalImages(this);
                        PictureSync.uploadPictures(this);
                        // Runs whatever the two upload calls queued; if they queued nothing, the
                        // result is 0 and status 125 is sent.
                        int status = processQueue();
                        if (running) {
                            if (status == -1) {
                                sendStatus(122, actionCode);
                            } else if (status == 0) {
                                sendStatus(125, actionCode);
                            } else {
                                sendStatus(121, actionCode);
                            }
                        }
                    }
                    break ;
                }
                case 8: {
                    running = true;
                    if (AppUtils.isNetworkConnected(getApplicationContext())) {
                        // Skipped entirely when offline, and in that case no broadcast is sent at
                        // all.
                        enqueueTask(new Task2("") {
                            @Override
                            public final void run() {
                                try {
                                    final Context context = getApplicationContext();
                                    TransferListener listener = new TransferListener() {
                                        @Override
                                        public final void onStateChanged(int id, TransferState state) {
                                            // Every completed transfer cancels and re-posts
                                            // onSuccess, so several completions within 300 ms lead
                                            // to one run.
                                            if (state == TransferState.COMPLETED) {
                                                handler.removeCallbacks(onSuccess);
                                                handler.postDelayed(onSuccess, 300L);
                                            }
                                        }

                                        @Override
                                        public final void onError(int id, Exception ex) {
                                            handler.removeCallbacks(onError);
                                            handler.postDelayed(onError, 300L);
                                        }

                                        @Override
                                        public final void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {}
                                    };
                                    SharePostDao db = SharePostDao.getInstance(context);
                                    // Settings are reset before preferences are read, so the user
                                    // id passed to the import is loaded fresh.
                                    AppSettings.reset();
                                    AppPreferences preferences = AppPreferences.getInstance(context);
                                    // the main voyage's expenses (-1), listed then imported, as the expense report does
                                    ApiResponse<String> list = ExpenseApi.listExpenses(-1, context);
                                    if (list != null && list.isSuccessful()) {
                                        ExpenseRepository.importExpenses(db, new JSONObject(list.body), -1, preferences.loadUserInfo(context).userId, context, listener);
                                        // The fetch time is stored only when the listing call
                                        // succeeded, so a failed fetch does not move the timestamp
                                        // forward.
                                        preferences.setLong("LAST_EXPENSE_FETCH", System.currentTimeMillis());
                                    }
                                    // Broadcast with mode 8 whether or not the listing succeeded.
                                    eventIntent.putExtra("fbMode", 8);
                                    sendBroadcast(eventIntent);
                                } catch (Exception ignore) {
                                    AppUtils.logError(ignore, false);
                                }
                                // Set even after an exception, so this drain always counts as a
                                // success.
                                succeeded = true;
                            }
                        });
                        processQueue();
                    }
                    break ;
                }
                // Removes guides that no longer have a use: their database rows and their folders
                // on storage.
                case 11342: {
                    running = true;
                    enqueueTask(new Task2("") {
                        @Override
                        public final void run() {
                            try {
                                final Database database = SharePostDao.getInstance(getApplicationContext());
                                Cursor cursor = null;
                                try {
                                    final StoragePaths sp = StoragePaths.getInstance(database.context);
                                    cursor = TripQueries.loadUnusedGuideSkus(SharePostDao.getInstance(database.context));
                                    while (cursor != null && cursor.moveToNext()) {
                                        String sku = cursor.getString(cursor.getColumnIndex("ZGUIDE_SKU"));
                                        // Empty SKUs and the "-1" SKU are left alone; for example,
                                        // a row with "-1" is skipped and its folder is kept.
                                        if (!StringUtils.isEmpty(sku) && !"-1".equalsIgnoreCase(sku)) {
                                            // The SKU is passed wrapped in single quotes, as a
                                            // one-item quoted list.
                                            DatabaseMaintenance.deleteForSkus("'" + sku + "'", database, false);
                                            StringUtils.deleteRecursively(new File(sp.getGuideFolder(sku)));
                                        }
                                    }
                                } catch (Exception e) {
                                    AppUtils.logError(e, true);
                                } finally {
                                    // The cursor is closed in finally, so it is released even when
                                    // a delete throws partway through.
                                    AppUtils.closeCursor(cursor);
                                }
                            } catch (Exception e) {
                                AppUtils.logError(e, false);
                            }
                            // Always marked as succeeded, so a failed delete never produces an
                            // error broadcast.
                            succeeded = true;
                        }
                    });
                    processQueue();
                    // The completion broadcast is sent only if the job was not stopped while the
                    // cleanup ran.
                    if (running) {
                        mainIntent.putExtra("fbMode", 11342);
                        sendBroadcast(mainIntent);
                    }
                    break ;
                }
                case 455: {
                    running = true;
                    // When offline, nothing is queued or broadcast, although running has already
                    // been set.
                    if (AppUtils.isNetworkConnected(getApplicationContext())) {
                        enqueueTask(new Task2("") {
                            @Override
                            public final void run() {
                                try {
                                    final Context context = getApplicationContext();
                                    SharePostDao.getInstance(context);
                                    AppSettings.reset();
                                    AppPreferences.getInstance(context).loadUserInfo(context);
                                } catch (final Exception ignore) {
                                    AppUtils.logError(ignore, false);
                                }
                                // The task always succeeds; the completion broadcast then goes out
                                // on downloadIntent rather than mainIntent.
                                succeeded = true;
                            }
                        });
                        processQueue();
                        if (running) {
                            downloadIntent.putExtra("fbMode", 455);
                            sendBroadcast(downloadIntent);
                        }
                    }
                    break ;
                }
                case 16: {
                    running = true;
                    enqueueTask(new Task2("") {
                        @Override
                        public final void run() {
                            AutoSyncManadgerIntentService service = AutoSyncManadgerIntentService.this;
                            Context context = service.getApplicationContext();
                            // The "voy_id1" flag, false when absent, is passed to
                            // SyncBroadcasts.runSyncTask, with the service as both its service and
                            // its callback.
                            boolean hasGpsIntent = intent.getBooleanExtra("voy_id1", false);
                            intent.getBooleanExtra("FORCE_DL", false);
                            intent.getBooleanExtra("FORCE_DL_ALL_GUIDE", false);
                            SyncBroadcasts.runSyncTask(service, service, context, hasGpsIntent);
                        }
                    });
                    processQueue();
                    break ;
                }
                case 5: {
                    running = true;
                    // Guide sync runs directly, not through the queue; the service is passed in so
                    // the updater can check isRunning and report progress.
                    GuideUpdater.runSync(this);
                    break ;
                }
                case 3: {
                    running = true;
                    // The guide request is built from the intent extras, with -1 as the last
                    // argument; its sku and forceAll are used again below for the download
                    // fallback.
                    final ApiResult apiResult = new ApiResult(
                            intent.getStringExtra("KITNEWSK2"),
                            intent.getBooleanExtra("GINGERBREAD", false),
                            intent.getBooleanExtra("KITNEW", false),
                            -1);

                    final boolean importAction = intent.getBooleanExtra("action_import", false);

                    Task2 task = new Task2("") {
                        @Override
                        public final void run() {
                            // For an import, the stored index download record for this SKU is
                            // deleted first, and an import made offline stops there as a success.
                            if (importAction) {
                                ContentLoader loader = IndexImporter.getInstance(context);
                                String sku = apiResult.sku;
                                try {
                                    String sqlTemp = " delete from ZDATADOWNLOAD  where  zfile='index'  and zsku = '"
                                            + String.valueOf(sku).replace("'", "''") + "'";
                                    loader.removeRecord(sqlTemp);
                                } catch (Exception e) {
                                }
                                if (!AppUtils.isNetworkConnected(context)) {
                                    succeeded = true;
                                    return;
                                }

                            }
                            // The "COUNTER" extra defaults to true when absent.
                            succeeded = GuideUpdater.updateContent(apiResult, context, AutoSyncManadgerIntentService.this,
                                    intent.getBooleanExtra("COUNTER", true), importAction);

                        }
                    };
                    enqueueTask(task);
                    final int status = processQueue();

                    // Traced: if stopped, status 125 is sent; if running with status -1 and
                    // online, a download starts and status 122 is sent; if running with status -1
                    // while offline, or with status 0 or -9, it falls through to status 121.
                    if (status != -1 || !running) {
                        if (!running) {
                            sendStatus(125, actionCode);
                            break ;
                        }
                    } else {
                        if (AppUtils.isNetworkConnected(context)) {
                            DownloadLauncher.startDownload(context,
                                    apiResult.sku,
                                    AppConfig.isEnabled(context),
                                    AppConfig.getSpeedHackValue(context),
                                    importAction, apiResult.forceAll);
                            sendStatus(122, actionCode);
                            break ;
                        }
                    }
                    sendStatus(121, actionCode);
                    break ;
                }
                case 6: {
                    running = true;
                    // This job only sends the 1321 or 1322 status broadcasts, based on two
                    // counters kept in preferences.
                    boolean skiPost = false;
                    final Database database = SharePostDao.getInstance(getApplicationContext());
                    boolean countPub = intent.getBooleanExtra("action2", false);
                    if (countPub) {
                        final AppPreferences prefs = AppPreferences.getInstance(database.context);
                        // Example: at a stored count of 151, the count is reset to 0 and the
                        // advertising picture is checked. If one exists, the post is skipped and
                        // the count stays 0; if not, the count becomes 1.
                        if (prefs.readInt("KEY_PUB_COUNT", 0) > 150) {
                            prefs.writeInt("KEY_PUB_COUNT", 0);
                            skiPost = GuideQueries.hasAdvertisingPicture(database);
                        }
                        if (!skiPost) {
                            prefs.writeInt("KEY_PUB_COUNT", (prefs.readInt("KEY_PUB_COUNT", 0) + 1));
                        }
                    }
                    if (skiPost) {
                        sendStatus(1321, -1);
                        break ;
                    }
                    boolean checkRate = intent.getBooleanExtra("action3", false);
                    if (checkRate) {
                        boolean showAppRate = false;
                        final Context appContext = database.context;
                        boolean count = intent.getBooleanExtra("action6", false);
                        boolean forceShow = intent.getBooleanExtra("action7", false);
                        // The rating prompt is only considered when AppConfig.isEnabled returns
                        // false.
                        if (!AppConfig.isEnabled(appContext)) {
                            final AppPreferences prefs = AppPreferences.getInstance(appContext);
                            final String ch = AppUtils.getVersionName(appContext);
                            final String cSaved = prefs.getString("KY_AND_VERSION", "not_set");
                            // a new app version resets the rating prompt state
                            if (!ch.equalsIgnoreCase(cSaved)) {
                                prefs.removeKeysRaw("REMIND_ME_LATER", "COUNTER", "ALREADY_VOTED", "DONT_ASK_AGAIN");
                                prefs.writeStringPref("KY_AND_VERSION", ch);
                            }
                            if (!prefs.getBoolean("DONT_ASK_AGAIN", false)) {
                                final int counter = prefs.readInt("COUNTER", 0);
                                final int launchThreshold = 80;
                                final boolean voted = prefs.getBoolean("ALREADY_VOTED", false);
                                // The threshold is 80 launches, or 160 once the user has voted.
                                // "Remind me later" halves it: for example, not voted, reminded,
                                // and a counter of 45 gives 45 > 40, which qualifies.
                                final int offset = voted ? launchThreshold * 2 : launchThreshold;
                                if ((counter > offset || (prefs.getBoolean("REMIND_ME_LATER", false) && (counter > (offset / 2))))) {
                                    // Passing the threshold shows the prompt only when "action7"
                                    // forces it and the network is up; otherwise nothing happens.
                                    if (forceShow && AppUtils.isNetworkConnected(appContext)) {
                                        showAppRate = true;
                                    }
                                } else if (count) {
                                    prefs.writeInt("COUNTER", counter + 1);
                                }
                            }
                        }
                        if (showAppRate) {
                            sendStatus(1322, -1);
                        }
                    }
                    break ;
                }
                case 7: {
                    running = true;
                    enqueueTask(new Task2("") {
                        @Override
                        public final void run() {
                            DeviceBinding.registerDeviceBinding(getApplicationContext());
                        };
                    });
                    // Drained without progress broadcasts; the task keeps the default succeeded
                    // value of true, and the result is ignored.
                    drainTasks(mainIntent, false);
                    break ;
                }
                case 10: {
                    running = true;
                    // The helper is created once and reused, so its running flag can be cleared by
                    // action 4 and by onDestroy.
                    syncHelper = getSyncHelper();
                    enqueueTask(new Task2("") {
                        @Override
                        public final void run() {
                            try {
                                final Context context = getApplicationContext();
                                // Pictures and corrections are uploaded once; then each city SKU
                                // of the current guide gets suggestions, rating and review
                                // uploads, in that order. An exception skips the rest of the
                                // uploads, but the task still counts as succeeded.
                                syncHelper.uploadPictures();
                                final SharePostDao dao = SharePostDao.getInstance(context);
                                AppConfig.load(context);
                                ArrayList<String> cityIds = CityQueries.listCitySkus(dao, AppConfig.guideId);
                                syncHelper.uploadCorrections();
                                for (String city : cityIds) {
                                    syncHelper.uploadSuggestions(city);
                                    syncHelper.uploadRating(city);
                                    syncHelper.uploadReview(city);
                                }
                            } catch (Exception ignore) {
                                AppUtils.logError(ignore, false);
                            }
                        }
                    });
                    processQueue();
                    break ;
                }
                default:
                    break ;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Every final job status goes out through mainIntent.
     */
    public final void sendStatus(int action, int code) {
        broadcastStatus(mainIntent, action, code);
    }

    /**
     * The mode, an empty info string and the request code are set on the shared intent, and a copy
     * is sent. The copy keeps the extras of a queued broadcast from changing when the shared
     * intent is changed again later.
     */
    public final void broadcastStatus(Intent intent, int action, int code) {
        if (intent != null && running) {
            intent.putExtra("fbMode", action);
            intent.putExtra("BRODCAST_INFO_INTENT", "");
            intent.putExtra("rq_code", code);
            sendBroadcast(new Intent(intent));
        }
    }

    @Override
    public final boolean isRunning() {
        return running;
    }

    @Override
    public final void onResult(double[] queueStatus, String name, ApiResult apiResult) {
        if (progressIntent != null && running) {
            progressIntent.putExtra("fbMode", 124);
            progressIntent.putExtra("BRODCAST_INFO_INTENT", queueStatus);
            progressIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", name);
            sendBroadcast(progressIntent);
        }
    }

    @Override
    public void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Shared between enqueueTask and drainTasks; both lock on this list while using it.
     */
    private LinkedList<Task2> taskQueue = new LinkedList<>();

    /**
     * Created lazily with the application context and the shared database; onDestroy drops it, so
     * the next call builds a new one.
     */
    public final SuggestionUploader getSyncHelper() {
        if (syncHelper == null) {
            syncHelper = new SuggestionUploader(getApplicationContext(), SharePostDao.getInstance(getApplicationContext()));
        }
        return syncHelper;
    }

    /**
     * Counts every task ever enqueued and is never reduced, so the total in progress broadcasts
     * keeps growing across drains.
     */
    private int taskCount = 0;

    /**
     * A unit of queued work. Its run sets succeeded, which defaults to true, and skipped keeps a
     * finished step out of the progress count. subtasks are run after the task itself, and name is
     * only the label used in progress and error broadcasts.
     */
    public abstract static class Task2 implements java.lang.Runnable {

        private final String name;
        public boolean skipped;
        final LinkedList<Task2> subtasks = new LinkedList<Task2>();
        public boolean succeeded = true;

        public Task2(String name) {
            this.name = name;
        }

        public final boolean hasSubtasks() {
            return subtasks != null && !subtasks.isEmpty();
        }
    }

    /**
     * Tasks are dropped when the service is not running, so every job sets running before it
     * enqueues anything. The add and the count happen under the queue lock.
     */
    public final void enqueueTask(Task2 task) {
        if (isCancelled()) {
            return;
        }
        if (taskQueue == null) {
            taskQueue = new LinkedList<Task2>();
        }
        synchronized (taskQueue) {
            taskQueue.addLast(task);
            taskCount++;
            taskQueue.notify();
        }
    }

    public final int processQueue() {
        // The variant used by most jobs: it reports errors on mainIntent and sends progress
        // broadcasts.
        return drainTasks(mainIntent, true);
    }

    public static boolean isCancelled() {
        // True whenever running is false, which includes before any job has started.
        return running != true;
    }

    // Returns 0 when nothing was queued, -1 when every task succeeded, -9 on failure or stop.
    public final int drainTasks(Intent intent, boolean withNotifications) {
        // An empty queue returns 0 right away, without any broadcast.
        if (taskQueue == null || taskQueue.isEmpty()) {
            return 0;
        }
        String messageTemp = getClass().getName();
        boolean allSucceeded = true;
        new Diagnostics();
        int status = -1;

        try {
            boolean isFirst = true;
            // The queue stays locked for the whole drain, so enqueueTask from another thread waits
            // until it ends. A task that enqueues more work from inside run re-enters the same
            // lock, and that work is picked up by this loop.
            synchronized (taskQueue) {
                while (running && taskQueue != null && !taskQueue.isEmpty()) {
                    Task2 task = taskQueue.removeFirst();
                    String messageTempM = task.name;
                    if (isFirst) {
                        isFirst = false;
                        if (withNotifications) {
                            // The first progress event is sent before the first task runs, with 0
                            // completed.
                            onResult(new double[]{taskCount, 0}, task.name, null);
                        }
                    }
                    task.run();

                    String messageTemp2 = task.name + ": " + task.hasSubtasks();
                    // Once any task or subtask fails, allSucceeded stays false for the rest of the
                    // drain.
                    allSucceeded &= task.succeeded;

                    // Subtasks run in order after their parent. Each success that is not skipped
                    // adds one to completedCount; a failure sends an error named after the subtask
                    // and stops the subtask loop.
                    while (running && task.hasSubtasks()) {
                        Task2 subtask = null;
                        if (task.hasSubtasks()) { // never be false!
                            subtask = task.subtasks.removeFirst();
                        }
                        String messageTempM2 = task.name + "." + subtask.name;
                        subtask.run();
                        allSucceeded &= subtask.succeeded;
                        if (running && allSucceeded == true) {
                            if (subtask.skipped != true) {
                                completedCount++;
                                if (withNotifications) {
                                    onResult(new double[]{taskCount, completedCount}, subtask.name, null);
                                }
                            }
                            continue;
                        }

                        if (running) {
                            broadcastError(intent, subtask.name);
                        }
                        break;
                    }

                    // A failed subtask therefore leads to two error broadcasts, first for the
                    // subtask and then for its parent, and ends the whole drain.
                    allSucceeded &= task.succeeded;
                    if (running && allSucceeded != true) {
                        broadcastError(intent, task.name);
                        break;
                    }

                    // Skipped tasks still run but add nothing to the progress count.
                    if (running && task.skipped != true) {
                        completedCount++;
                        if (withNotifications) {
                            onResult(new double[]{taskCount, completedCount}, task.name, null);
                        }
                    }
                }

                String messageTempL = running + "";

                // After a stop, the tasks still queued are thrown away, so a later job does not
                // run work left over from a stopped one.
                if (running != true && taskQueue != null) {
                    while (running != true && taskQueue != null && !taskQueue.isEmpty()) {
                        taskQueue.removeFirst();
                    }
                }
                if (running != true && taskQueue != null) {
                    taskQueue.clear();
                }
                // A failure returns -9 even if the service is still running.
                if (allSucceeded != true) {
                    return -9;
                }
                // -1 means the queue emptied while still running; a stop without any failure also
                // returns -9.
                if (running) {
                    status = -1;
                } else {
                    status = -9;
                }

            }
        } catch (java.lang.Exception e) {
            // An exception thrown by a task ends the drain with -9, and the tasks behind it are
            // left in the queue for the next drain.
            AppUtils.logError(e, false);
            status = -9;
        }
        return status;
    }

    /**
     * Sends mode 121 with a null info bundle and the failing task's name as the title, on the
     * intent object itself rather than a copy.
     */
    private void broadcastError(Intent intent, String message) {
        if (intent != null && running) {
            intent.putExtra("fbMode", 121);
            intent.putExtra("BRODCAST_INFO_INTENT", (Bundle) null);
            intent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", message);
            sendBroadcast(intent);
        }
    }

    /**
     * Sends mode 8 on the shared event intent, the same mode the expense job sends when it
     * finishes.
     */
    static void sendTransferDone(AutoSyncManadgerIntentService service) {
        service.eventIntent.putExtra("fbMode", 8);
        service.sendBroadcast(service.eventIntent);
    }

    /**
     * Sends mode 88 on the same event intent.
     */
    static void sendTransferFailed(AutoSyncManadgerIntentService service) {
        service.eventIntent.putExtra("fbMode", 88);
        service.sendBroadcast(service.eventIntent);
    }

    public static void enqueueWork(Context context, Intent work) {
        // A single fixed job id ties all work for this service to one JobIntentService queue, so
        // the intents are handled one at a time, in the order they were enqueued.
        enqueueWork(context, AutoSyncManadgerIntentService.class, 2862674, work);
    }

}
