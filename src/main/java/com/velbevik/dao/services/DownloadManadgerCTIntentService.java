/*
 * Runs guide downloads as background work and reports status and progress through in-process
 * broadcasts. enqueue stamps each request with a random task id kept in the static currentTaskId.
 * onStartCommand filters and registers requests before the work queue sees them, and onHandleWork
 * drops any whose id is no longer current. For each sku, downloadData builds a download state,
 * processDownload checks network and storage, and performDownload queues one DownloadTask per
 * missing piece and runs them in order through runQueuedTasks. Each step rechecks isCurrentTask,
 * so stopTask or a newer enqueue cancels a run by changing currentTaskId, while the static
 * activeTaskIds list holds request codes that block duplicate requests.
 */
package com.velbevik.dao.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.velbevik.api.GuideCatalog;
import com.velbevik.cursor.OfflineStorageUtils;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.dao.services.sync.DataDownloader;
import com.velbevik.dao.services.sync.GuideUpdater;
import com.velbevik.dao.services.sync.SyncBroadcasts;
import com.velbevik.guides.R;
import com.velbevik.image.Completable;
import com.velbevik.image.HttpDownloader;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.ProgressReporter;
import com.velbevik.poi.TripQueries;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.GuideContainerSplashScreenActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Downloads guide data in the background and broadcasts its progress.
 */
public class DownloadManadgerCTIntentService extends JobIntentService {

    
    /**
     * Slot 0 counts the tasks queued for the current sku and slot 1 holds the finished ones plus
     * one, because resetProgress starts it at 1. queueTask raises slot 0 and runQueuedTasks raises
     * slot 1 after each task that goes well.
     */
    private final double[] progress = new double[2];
    /**
     * Reused for every progress report and sent itself rather than as a copy; onDestroy nulls it,
     * so reports from tasks still running afterwards are dropped.
     */
    private Intent progressIntent = new Intent(
            "ba1.com.mtrip.guides");
    /**
     * Template for status and relay broadcasts. Extras put on it stay set between sends, so each
     * send copies it. Null after onDestroy, which turns sendTaskStatus into a no-op.
     */
    private Intent broadcastIntent = new Intent(
            "ba1.com.mtrip.guides");
    /**
     * FIFO of tasks for the sku being downloaded, filled by queueDownloadTasks and drained by
     * runQueuedTasks, which performDownload calls in that order.
     */
    private LinkedList<DownloadTask> pendingTasks = new LinkedList<DownloadTask>();
    /**
     * Progress notification from the expansion downloader library. It is created in onCreate,
     * shown in the foreground for action 232, and cancelled at the end of each downloadData and by
     * stopTask.
     */
    com.google.android.vending.expansion.downloader.impl.DownloadNotification downloader;
    /**
     * Id of the only run allowed to proceed; zero or below means no run is. Volatile, so the
     * unsynchronized reads in isCurrentTask see writes made by enqueue and clearTaskId on other
     * threads.
     */
    private static volatile int currentTaskId = 20;
    /**
     * Request codes from DataDownloader.computeRequestCode for skus accepted by onStartCommand,
     * plus a marker for a full refresh; an incoming request whose code is already here is ignored.
     */
    private final static List<Integer> activeTaskIds = Collections.synchronizedList(new ArrayList<Integer>());
    
    /**
     * One step of a sku download. Subclasses put the work in run and set succeeded, which
     * runQueuedTasks reads afterwards. Each task keeps the run id it was queued under, so it stops
     * counting as running once that id is replaced or cleared.
     */
    public abstract class DownloadTask extends ProgressReporter {
        /**
         * Starts true, so a run override that never assigns it counts as a success.
         */
        public boolean succeeded = true;
        final String title;
        protected final int taskId;
        private final ApiResult product;
        
        public DownloadTask(String title, ApiResult product, int taskId) {
            this.title = title;
            this.product = product;
            this.taskId = taskId;
        }

        @Override
        public final void reportProgress(double[] progress, String title,
                ApiResult product) {
            // Reports are dropped after onDestroy and from tasks whose run was cancelled or
            // superseded.
            if (progressIntent == null || !isCurrentTask(taskId)) {
                return;
            }
            // Local-only products produce no progress output; a null product still reports.
            boolean b = product == null || !product.isLocalOnly();
            if (!b) {
                return;
            }

            // The value shown is finished tasks plus the fraction the task reports of its own
            // work. With progress at [3, 2] and the task reporting [200, 50], the notification
            // gets total 3 and position 2 (2.25 truncated), and the broadcast carries {3, 2.25}.
            if (downloader != null) {
                downloader.onDownloadProgress(
                        new DownloadProgressInfo((long) DownloadManadgerCTIntentService.this
                                .progress[0], (long) ((DownloadManadgerCTIntentService.this.progress[1] + progress[1] / progress[0])),
                                1, -1.0f));
            }
            // Code 124 is used only for progress broadcasts in this class; status broadcasts use
            // the codes passed to sendTaskStatus.
            progressIntent.putExtra("fbMode", 124);
            progressIntent.putExtra("BRODCAST_INFO_INTENT",
                    new double[] { DownloadManadgerCTIntentService.this.progress[0], (DownloadManadgerCTIntentService.this.progress[1] + progress[1] / progress[0]) });
            // Falls back to the task's own title when the caller passes none, as the first report
            // in runQueuedTasks does.
            progressIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE",
                    title != null ? title : this.title);

            // Sku and trip id are put only when a product is known; otherwise the values from the
            // previous report stay on the reused intent.
            if (product != null) {
                progressIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER",
                        product.sku);
                progressIntent.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE",
                    	product.tripId);
            }
            sendBroadcast(progressIntent);
        }

        /**
         * Same result as isCurrentTask for the kept id. queueTask, runQueuedTasks and the
         * analytics calls in run use it to tell a live run from a stopped one.
         */
        @Override
        public final boolean isRunning() {
            return isCurrentTask(taskId);
        }
    }

    /**
     * The id set here travels in TASK_EXECUTE_ID and must still be current when onHandleWork runs,
     * or the request is dropped.
     */
    static void enqueue(Context context, Intent intent) {
        Random r = new Random();
        // nextInt(30) + 1 yields 1 to 30, all positive ids as isCurrentTask requires. Drawing a new
        // id makes every earlier id stale, so work queued under an older id is dropped in
        // onHandleWork, and any running loop stops at its next isCurrentTask check.
        synchronized (DownloadManadgerCTIntentService.class) {
            currentTaskId = r.nextInt(30) + 1;
            intent.putExtra("TASK_EXECUTE_ID", currentTaskId);
        }
        // The fixed job id 2674 is shared by every request, since JobIntentService expects one job
        // id per service class.
        enqueueWork(context,
                DownloadManadgerCTIntentService.class,
                2674, intent);
    }

    /**
     * Reads the flag written by setDownloading. performDownload sets it to true, and it is set
     * back to false on create, stop, destroy and at the end of performDownload.
     */
    public static boolean isDownloading(Context context) {
        return AppPreferences.getInstance(context).getBoolean(
                "IS_DOWNLOADING_DATA", false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context applicationContext = getApplicationContext();
        // The downloading flag starts false each time the service is created.
        setDownloading(false);
        downloader = new com.google.android.vending.expansion.downloader.impl.DownloadNotification(
                applicationContext);
        // Tapping the notification opens the splash screen. NEW_TASK is needed to start an
        // activity from a non-activity context, and CLEAR_TOP closes activities above an existing
        // instance.
        Intent intent = new Intent(applicationContext, GuideContainerSplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        downloader.setClientIntent(PendingIntent.getActivity(applicationContext, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT));

    }

    /**
     * Runs on the main thread before the request reaches the work queue, so it can refuse, stop or
     * relay a request at once. The normal outcome passes the intent to super, which queues it for
     * onHandleWork. Each early exit passes null instead, and onHandleWork returns at once for a
     * null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent == null) {
                return super.onStartCommand(intent, flags, startId);
            }
            // Defaults to -1 when absent, so an intent without an action takes the final else
            // branch and is registered like a download request.
            int action = intent.getIntExtra("action", -1);
            int ncpSpeed = intent.getIntExtra(
                    "BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", -1);
            String currentSku = intent
                    .getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER");
            boolean ncpMode = intent.getBooleanExtra("BCD_DL_NCP",
                    true);
            // Checked before any action is looked at. With sku "abc", ncpMode true and speed 5, a
            // second intent yielding the same request code as a registered one is dropped here.
            if (currentSku != null    
                    && getActiveTaskIds().contains(DataDownloader.computeRequestCode(
                            currentSku, ncpMode, ncpSpeed))) {
                return super.onStartCommand(null, flags, startId);
            }
            // Action 3 stops the current run; in clearTaskId, the stop's own TASK_EXECUTE_ID (or
            // -1 when absent) decides whether the current id is cleared.
            if (action == 3) {
                stopTask(currentSku, ncpMode, ncpSpeed, true,
                        intent.getBooleanExtra(
                                "BCD_NCP_SPEED_BIG_HACK_S55_MIC_PHONE",
                                true),
                        intent.getIntExtra("TASK_EXECUTE_ID", -1));
            } else if(action != 128){
                 if(action == 232){ 
                     // Puts the service in the foreground with the download notification before
                     // the long refresh starts.
                     startForeground(com.google.android.vending.expansion.downloader.impl.DownloadNotification.NOTIFICATION_ID,
                            downloader.currentNotification);
                     if(intent.getBooleanExtra("BCD_NCP_SPEED_BIG_HACK_S554_MIC_PHONE",
                            true)){
                         // A full refresh first discards any earlier run still registered: the
                         // queue, the active ids, the stored download statuses and the open HTTP
                         // queries. Its own id is already current, as enqueue set it.
                         if(!getActiveTaskIds().isEmpty()){
                             if (downloader != null) { 
                                 downloader.cancel(); 
                             } 
                             if (pendingTasks != null) { 
                                 pendingTasks.clear();
                             } 
                             clearActiveTasks();
                             Context applicationContext = getApplicationContext();
                             AppSettings.getInstance();
                             GuideQueries.resetDownloadStatus(SharePostDao.getInstance(applicationContext));
                             setDownloading(false);
                             HttpDownloader.cancelDataQueries();
                         }
                     }
                     // Fixed marker code for a full refresh. While it is in activeTaskIds, a
                     // second refresh is refused. It stays until stopTask, the reset above, or
                     // onDestroy clears the list.
                     int hash = "wfrgqtbfvqtbggter_test".hashCode();
                     if(!getActiveTaskIds().contains(hash)){
                         getActiveTaskIds().add(hash);
                         SharePostDao.getInstance(getApplicationContext());
                         SyncBroadcasts.sendRefreshBroadcast(getApplicationContext());
                     }else{
                         return super.onStartCommand(null, flags, startId);
                     }
                 }else{
                     // Status 2 records an accepted request. The request code is registered so
                     // duplicates are refused until sendTaskStatus or performDownload removes it.
                     setDownloadStatus(currentSku,
                             getApplicationContext(),
                             2);
                     getActiveTaskIds().add(
                             DataDownloader
                                     .computeRequestCode(currentSku, ncpMode, ncpSpeed));
                     SyncBroadcasts.sendRefreshBroadcast(getApplicationContext());
                 }
             }else{
                 // Null only after onDestroy.
                 if (broadcastIntent == null) {
                     return super.onStartCommand(null, flags, startId);
                 }
                 broadcastIntent.putExtra(
                         "BCD_DL_HACK_FOR_CHINESE_CARACTER",
                         currentSku);
                 broadcastIntent.putExtra( 
                         "BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", 
                         ncpSpeed); 
                 // The copy also carries whatever status code and message the last sendTaskStatus
                 // left on the template.
                 sendBroadcast(new Intent(broadcastIntent));
                 return super.onStartCommand(null, flags, startId);
             }
        } catch (Exception e) {
            // A failure here is only logged, and the original intent still goes to super below, so
            // the request is queued anyway.
            AppUtils.logError(e, true);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Public entry for status codes; any request code it clears is computed with ncp mode false.
     */
    public final void notifyStatus(int errorCode, String sku, int speedConstant) {
        sendTaskStatus(errorCode, "", sku, speedConstant);
    }

    /**
     * The list is synchronized itself, and every use in this class goes through this accessor.
     */
    private static synchronized List<Integer> getActiveTaskIds() {
        return activeTaskIds;
    }

    /**
     * JobIntentService calls this on its worker thread, one request at a time, so the loops below
     * never overlap within one service instance.
     */
    @Override
    public final void onHandleWork(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            // A request whose id was replaced by a newer enqueue, or cleared by stopTask, is
            // dropped without running.
            int taskId = intent.getIntExtra("TASK_EXECUTE_ID", -1);
            if (!isCurrentTask(taskId)) {
                return;
            }
            int action = intent.getIntExtra("action", -1);

            switch (action) {
                // Actions 2 and 5 download one sku and differ only in reportStatusToUi: false for
                // 2 and true for 5. When true, it adds the expansion-file task and is passed on to
                // the map, street, metro, wiki and picture downloads.
                case 2:

                    String currentSku = intent
                            .getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER");
                    boolean importMode = intent.getBooleanExtra(
                            "action_import", false);
                    boolean ncp = intent.getBooleanExtra("BCD_DL_NCP",
                            true);
                    downloadData(
                            currentSku,
                            ncp,
                            intent.getIntExtra(
                                    "BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE",
                                    -1), importMode,
                            intent.getBooleanExtra("action_importd2",
                                    false), false, taskId);
                    break;
                case 5:
                    currentSku = intent
                            .getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER");
                    importMode = intent.getBooleanExtra("action_import",
                            false);
                    ncp = intent.getBooleanExtra("BCD_DL_NCP", true);
                    downloadData(
                            currentSku,
                            ncp,
                            intent.getIntExtra(
                                    "BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE",
                                    -1), importMode,
                            intent.getBooleanExtra("action_importd2",
                                    false), true, taskId);
                    break;

                // Action 232 refreshes each guide stored in the trip database, with one
                // downloadData call per distinct sku in cursor order.
                case 232:
                     importMode = intent.getBooleanExtra(
                            "action_import", false); 

                     Cursor c = null; 
                     try{ 
                     SharePostDao db = SharePostDao.getInstance(getApplicationContext());
                     c = TripQueries.loadDistinctGuideSkus(db);
                     if(c != null && c.getCount() > 0){
                         // The ZDS_ZIDM column supplies the ncpSpeed value for each sku.
                         int extCodeColumn =  c.getColumnIndex("ZDS_ZIDM");
                         int columnIndex = c.getColumnIndex("ZGUIDE_SKU");
                         // The loop ends once the run is cancelled, leaving the remaining skus
                         // untouched.
                         while(c.moveToNext() && isCurrentTask(taskId)){
                             String sku = c.getString(columnIndex);
							 // Blank skus and the sentinel "-1" are skipped.
							 if(!StringUtils.isBlank(sku) && !"-1".equalsIgnoreCase(sku)){
		                         downloadData(
		                                 sku, 
		                                 false, 
		                                 c.getInt(extCodeColumn), 
		                                 importMode, 
		                                 false, 
		                                 false, 
		                                 taskId); 
							 }
                         }
                     }else{ 
                         // With no stored guides, a fixed default sku is downloaded instead.
                         downloadData(
                                 "mtrip_guides", 
                                 false,  
                                 -1, 
                                 false,  
                                 false,
                                 false,
                                 taskId);
                     }
                     }catch(Exception ex){ 
                         AppUtils.logError(ex, true);
                     } finally{ 
                         AppUtils.closeCursor(c);
                         SyncBroadcasts.sendRefreshBroadcast(getApplicationContext());
                     }

                // Case 232 has no break and falls through to here, which only breaks.
                default:
                    break;
            }
        } catch (Exception e) {
            AppUtils.logError(e, true);
        }
    }

    /**
     * Written to app preferences, so isDownloading can read it without a reference to the service.
     */
    private void setDownloading(boolean status) {
        AppPreferences.getInstance(getApplicationContext()).writeBoolean(
                "IS_DOWNLOADING_DATA", status);
    }

    /**
     * Every broadcast from this service, including those from DownloadTask, goes through
     * LocalBroadcastManager and reaches only receivers registered in this process.
     */
    @Override
    public void sendBroadcast(Intent i) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Status values written in this class: 2 when onStartCommand accepts a request, 4 or 10 when
     * performDownload starts, 10 for a sku whose state already reports success or whose run
     * succeeded, and 1 for a failed or superseded run.
     */
    public static void setDownloadStatus(String sku, Context context,
            int status) {
        GuideQueries.setDownloadStatus(status, sku, SharePostDao.getInstance(context));

    }

    /**
     * Clears only when the caller owns the current run. A negative id, such as the -1 default of a
     * stop intent without TASK_EXECUTE_ID, clears in every case. Once set to -1, isCurrentTask is
     * false for every id until the next enqueue.
     */
    private static synchronized void clearTaskId(int taskId) {
        if (currentTaskId == taskId || taskId < 0) {
            currentTaskId = -1;
        }
    }

    /**
     * True only for a positive current id equal to the argument, so the -1 from a missing extra
     * never matches.
     */
    private static boolean isCurrentTask(int taskId) {
        return currentTaskId > 0 && currentTaskId == taskId;
    }

    /**
     * The id is cleared first, so tasks looping in runQueuedTasks stop at their next check. Then
     * the notification, the registered request codes, the stored download statuses and the open
     * HTTP queries are reset. With stopService true, it also broadcasts a refresh and stops the
     * service.
     */
    private void stopTask(String currentSku, boolean ncpMode, int ncpSpeed,
            boolean reportStatusToUi, boolean stopService, int taskId) {
        clearTaskId(taskId);
        if (downloader != null) {
            downloader.cancel();
        }
        clearActiveTasks();
        Context applicationContext = getApplicationContext();
        AppSettings.getInstance();
        GuideQueries.resetDownloadStatus(SharePostDao.getInstance(applicationContext));
        setDownloading(false);
        if (reportStatusToUi) {
            // Code 125 also makes sendTaskStatus remove the sku's request code, from a list
            // clearActiveTasks has just emptied.
            sendTaskStatus(125, "", currentSku, ncpMode, ncpSpeed);
        }
        HttpDownloader.cancelDataQueries();
        if (stopService) {
            SyncBroadcasts.sendRefreshBroadcast(applicationContext);
            stopSelf();
        }
    }

    /**
     * Empties the registered request codes, the full-refresh marker included.
     */
    private static void clearActiveTasks() {
        if (getActiveTaskIds() != null) {
            getActiveTaskIds().clear();
        }
    }

    /**
     * The terminal codes 121, 130, 131 and 125 also unregister the sku's request code, so the same
     * sku can be requested again. Other codes, such as 126, 128 or 121121, leave it registered.
     */
    private void sendTaskStatus(int errorCode, String msg, String sku,
            boolean isNcp, int extraCode) {
        if (broadcastIntent == null) {
            return;
        }
        if (errorCode == 121
                || errorCode == 130 || 
                errorCode == 131 || 
                errorCode == 125) {
            getActiveTaskIds().remove(
                    DataDownloader.computeRequestCode(sku,
                            isNcp, extraCode));
        }
        // The message goes under both the info key and the title key.
        broadcastIntent.putExtra("fbMode", errorCode);
        broadcastIntent.putExtra("BRODCAST_INFO_INTENT", msg);
        broadcastIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", msg);
        broadcastIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER",
                sku);

        broadcastIntent.putExtra(
                "BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", extraCode);
        // Sent as a copy because the template is reused for the next status.
        sendBroadcast(new Intent(broadcastIntent));
    }

    /**
     * Shorthand that computes the request code with ncp mode false.
     */
    private void sendTaskStatus(int errorCode, String taskTitle,
            String currentSku, int speedConstant) {
        sendTaskStatus(errorCode, taskTitle, currentSku, false, speedConstant);
    }

    /**
     * Builds the sku's download state and returns early when it already reports success; otherwise
     * it hands the state to processDownload. Any exception stops the run if it is still current
     * and broadcasts code 121 with a connection message tagged (451).
     */
    private void downloadData(final String currentSku, final boolean isFbk,
            final int ncpSpeed, boolean importMode, boolean isAnnonymous,
            final boolean reportStatusToUi, final int taskId) { 

        getClass().getName();

        new Diagnostics(0);
        ApiResult product = null;
        try {
            Context applicationContext = null;
            // A blank sku sends no status; the return is inside the try, so the finally still
            // cancels the notification.
            if (StringUtils.isBlank(currentSku)) {
                return;
            }
            applicationContext = getApplicationContext();
            SharePostDao.getInstance(applicationContext);
            AppSettings.getInstance();
            // Crash report keys are best effort, and a failure while setting them is ignored.
            try {
                Crashlytics.setString("current", currentSku);
                Crashlytics.setString(
                        "language",
                        AppPreferences.getLocale(applicationContext)
                                .getLanguage());
                AppSettings.getInstance();
            } catch (Exception e) {
            }
            // Fields of the result such as poiDbReady, mapReady, dataFresh and skipQueue decide
            // which tasks are queued later.
            product = OfflineStorageUtils
                    .buildDownloadState(applicationContext, currentSku, isFbk,
                            ncpSpeed, isAnnonymous, importMode, true);
            // When the state reports success, status 10 and code 126 are sent and no task is
            // queued.
            if (product.isSuccess()) {
                setDownloadStatus(product.sku,
                        applicationContext, 10);
                notifyStatus(126, product.sku, ncpSpeed);
                return;
            } else {
                // Loads the app configuration for the sku while resolving its product type.
                resolveProductType(applicationContext, product.sku);
            }

            processDownload(product, ncpSpeed, importMode, reportStatusToUi,
                    taskId);

        } catch (final Exception e) {
            AppUtils.logError(e, true);
            // The stop runs only for the current run, so a failure in a superseded run cannot
            // cancel the run that replaced it.
            if (isCurrentTask(taskId)) {
                stopTask(currentSku, isFbk, ncpSpeed, false, true, taskId);
            }
            // If buildDownloadState itself threw, product is null and the status goes out under
            // the sku "city_error".
            sendTaskStatus(
                    121,
                    this.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
                            "support@travelguide.example") + " (451)",
                    (product != null ? product.sku : "city_error"),
                    ncpSpeed);
        } finally {

            // The notification is cancelled after every call, whether it succeeded or not.
            if (downloader != null) {
                downloader.cancel();
            }
        }

    }

    /**
     * Returns "coupon" when the accommodation check on the sku's configuration is true, and "full"
     * otherwise.
     */
    private static String resolveProductType(Context context, String sku) {
        String productType;
        AppConfig.load(context);
        String appConfig = AppConfig.getValue(context, sku);
        if (AppPreferences.isShowAccommodation(appConfig, context)) {
            productType = "coupon";
        } else {
            AppPreferences.isListPoiAroundMe(appConfig, context);
            productType = "full";
        }
        return productType;
    }

    /**
     * Runs before the actual download. Without a network, it sends 121121 and stops. A non-empty
     * storage warning stops the run and sends 130 with that warning. A null or empty warning lets
     * performDownload run.
     */
    private void processDownload(ApiResult product, int ncpSpeed,
            boolean importMode, boolean reportStatusToUi, int taskId) {
        Context applicationContext = getApplicationContext();
        try {
            if (!AppUtils.isNetworkConnected(applicationContext)) {
                // On this path the status goes out before stopTask, and stopTask is told not to
                // send its own 125.
                sendTaskStatus(121121,
                        "C101", product.sku, product.ncpEnabled, ncpSpeed);
                stopTask(product.sku, product.ncpEnabled, ncpSpeed, false,
                        true, taskId);
                return;
            }

            // The warning is computed from the product and the default size given by
            // DataDownloader.loadDefaultSize.
            String msg = OfflineStorageUtils.getStorageWarning(product,
                    applicationContext, DataDownloader.loadDefaultSize(applicationContext));
            if (msg != null) {
                if (msg.length() > 0) {
                    if (isCurrentTask(taskId)) {
                        stopTask(product.sku, product.ncpEnabled, ncpSpeed, false, true, taskId);
                    }
                    sendTaskStatus(130, msg, product.sku,
                            product.ncpEnabled, ncpSpeed);
                    return;
                }
            }
            performDownload(product, ncpSpeed, reportStatusToUi, importMode,
                    taskId);
        } catch (final Exception e) {
            // Reachability decides how the error is logged and which status is sent: offline gives
            // 121121 with a message tagged (450), online gives 131 with "C102" and the exception
            // message.
            boolean isOnline = AppUtils.isInternetReachable(applicationContext);
            AppUtils.logError(e, isOnline);

            try {
                if (isCurrentTask(taskId)) {
                    stopTask(product.sku, product.ncpEnabled, ncpSpeed, false, true, taskId);
                }
                if (!isOnline) {
                    sendTaskStatus(
                            121121,
                            this.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,
                                    "support@travelguide.example")
                                    + " (450)", product.sku,
                            product.ncpEnabled, ncpSpeed);
                } else {
                    sendTaskStatus(131, "C102 \n"
                            + e.getMessage(), product.sku, product.ncpEnabled,
                            ncpSpeed);
                }
            } catch (Exception ex) {
                // A failure while reporting the error is only logged.
                AppUtils.logError(ex, true);
            }

        }
    }

    /**
     * runQueuedTasks returns -1 when every task went well in a still-current run, 0 when nothing
     * ran or the run was superseded, and -9 when a task failed while current. skipQueue products
     * are treated as -1 whatever happened. The result decides the stored status and the broadcast.
     */
    private void performDownload(ApiResult product, int ncpSpeed,
            boolean reportStatusToUi, boolean importd2, int taskId) {
        // Computed before the try, so the finally can unregister the sku however the method ends.
        Integer taskJobRequestCode = DataDownloader.computeRequestCode(
                product.sku, product.ncpEnabled, ncpSpeed);
        Context applicationContext = getApplicationContext();
        try {
            setDownloading(true);
            // Sets progress to [0, 1] before queueDownloadTasks counts tasks into slot 0.
            resetProgress();
            if (downloader != null) {
                // The notification shows the guide name only when the POI database is ready but
                // out of date; otherwise the title is blank.
                if (product.poiDbReady && !product.isUpToDate()) {
                    downloader.setTitle(product.guideName, product.isLocalOnly());
                } else {
                    downloader.setTitle("", true);
                }
            }

            // A ready POI database stores status 10 and broadcasts 128; otherwise status 4 and
            // code 126126126 are sent.
            if (product.poiDbReady) {
                setDownloadStatus(product.sku, applicationContext,
                        10);
                notifyStatus(128,
                        product.sku, ncpSpeed);
            } else {
                setDownloadStatus(product.sku, applicationContext,
                        4);
                notifyStatus(
                        126126126,
                        product.sku, ncpSpeed);
            }
            queueDownloadTasks(product, ncpSpeed, reportStatusToUi, importd2,
                    taskId);
            int errorCode = runQueuedTasks(taskId);
            if (product.skipQueue) {
                errorCode = -1;
            }
            // Status 10 only when the run is still current and the result is -1. If nothing is
            // queued and skipQueue is false, runQueuedTasks returns 0, status 1 is stored and code
            // 125 is broadcast.
            setDownloadStatus(
                    product.sku,
                    applicationContext,
                    !isCurrentTask(taskId) || errorCode != -1 ? 1
                            : 10);
            if (errorCode == 0) {
                sendTaskStatus(125, "", product.sku,
                        product.ncpEnabled, ncpSpeed);
            } else if (errorCode == -1) {
                SyncBroadcasts.sendRefreshBroadcast(applicationContext);
            } else {
                // For -9: offline sends 121121, otherwise the state is rebuilt and its text is
                // sent with code 121 after "C103-". In both cases the run is then stopped if it is
                // still current.
                if (!AppUtils.isInternetReachable(applicationContext)) {
                    sendTaskStatus(
                            121121,
                            "", product.sku, product.ncpEnabled, ncpSpeed);
                } else if (isCurrentTask(taskId)) {
                    ApiResult p = OfflineStorageUtils.buildDownloadState(
                            applicationContext, product.sku,
                            product.ncpEnabled, ncpSpeed, product.skipQueue,
                            importd2, true);
                    sendTaskStatus(121, "C103-"
                            + p.toString(), p.sku, ncpSpeed);
                }

                if (isCurrentTask(taskId)) {
                    stopTask(product.sku, product.ncpEnabled, ncpSpeed, false,
                            true, taskId);
                }
            }

        } catch (final Exception e) {
            AppUtils.logError(e, true);
        } finally {
            // Unregisters this sku even after an exception, so a later request for it is not
            // refused as a duplicate.
            if (getActiveTaskIds() != null && !getActiveTaskIds().isEmpty()) {
                getActiveTaskIds().remove(taskJobRequestCode);
            }
            // Leaves progress and the downloading flag reset for the next sku, since action 232
            // calls downloadData once per sku.
            resetProgress();
            setDownloading(false);
        }
    }

    /**
     * Queues one task per missing piece, in a fixed order that is also the run order: expansion
     * files, documents, wallpaper, trip database, content update, database cleanup, guide catalog,
     * map, streets, metro, wiki, weather, pictures and media. Each task keeps taskId, and
     * queueTask drops them all once the run is no longer current.
     */
    private void queueDownloadTasks(final ApiResult product, final int ncpSpeed,
            final boolean reportStatusToUi, final boolean importMode,
            final int taskId) {

        if (reportStatusToUi) {
            queueTask(new DownloadTask(
                    getString(R.string.Downloading_Poi_Database), product, taskId) {

                @Override
                public void run() {
                    try {
                        OfflineStorageUtils.downloadExpansionFiles(
                                getApplicationContext(), this);
                        succeeded = true;
                    } catch (Exception e) {
                        // A failed expansion download is logged but still counts as a success, so
                        // it never stops the queue.
                        succeeded = true;
                        AppUtils.logError(e, true);
                    } finally {
                        Analytics.logDownload("expansion_"
                                + product.sku, this.succeeded, this.isRunning(),
                                getApplicationContext(), null);
                    }

                }
            });
        }

        // A missing map queues two tasks: documents here and the map itself further down.
        if (!product.mapReady) {
            queueTask(new DownloadTask(getString(R.string.Downloading_map_data),
                    product, taskId) {

                @Override
                public void run() {
                    succeeded = DataDownloader.downloadDocuments(product,
                            this,
                            SharePostDao.getInstance(getApplicationContext()));
                }
            });
        }
        if (!product.graphicsReady) {
            queueTask(new DownloadTask(getString(R.string.Downloading_map_data),
                    product, taskId) {

                @Override
                public void run() {
                    succeeded = DataDownloader.downloadWallpaper(product,
                            (Completable) this, getApplicationContext());
                }
            });
        }
        if (!product.poiDbReady) {
            queueTask(new DownloadTask(
                    getString(R.string.Downloading_Poi_Database), product, taskId) {

                @Override
                public void run() {
                    Context context = getApplicationContext();
                    succeeded = DataDownloader.downloadTripDatabase(product,
                            this, context);
                    // After the trip database arrives, non-local products get code 128 and the
                    // notification title switches to the guide name read from the database; a
                    // failure while retitling is only logged.
                    if(succeeded){
                        if(!product.isLocalOnly()){
                            notifyStatus(128,
                                    product.sku, ncpSpeed);
                        }
                        try{ 
                            if(downloader != null){ 
                                SharePostDao imageRepo=SharePostDao.getInstance(context);
                                downloader.setTitle(GuideQueries.getGuideNameBySku(imageRepo,
                                        product.sku),
                                        false);
                            }
                        }catch(Exception ex){
                            AppUtils.logError(ex, false);
                        }
                    }
                }
            });
        }
        if (!product.dataFresh) {
            // Forces the media task at the end of the queue to be added whenever content is
            // updated.
            product.contentReady = false;
            queueTask(new DownloadTask("", product, taskId) {

                @Override
                public void run() {
                    Context applicationContext = getApplicationContext();
                    succeeded = GuideUpdater.updateContent(
                            product, applicationContext, this, true, importMode);
                }
            });
        }
        // Cleanup follows the trip-database download and is skipped for skipQueue products; code
        // 128 is sent whether or not it succeeds.
        if (!product.poiDbReady && !product.skipQueue) {
            queueTask(new DownloadTask(
                    getString(R.string.Downloading_Poi_Database), product, taskId) {

                @Override
                public void run() {
                    try {
                        OfflineStorageUtils.cleanupGuideDatabase(product.sku,
                                getApplicationContext());
                        succeeded = true;
                    } catch (Exception e) {
                        succeeded = false;
                        AppUtils.logError(e, true);
                    } finally {
                        notifyStatus(128,
                                product.sku, ncpSpeed);
                    }
                }
            });
        }

        if (!product.guideReady) {
            queueTask(new DownloadTask(getString(R.string.Downloading_map_data),
                    product, taskId) {

                @Override
                public void run() {
                    try {
                        Context context = getApplicationContext();
                        GuideCatalog.loadGuides(true, product.sku,
                                context);

                        File f = new File(StoragePaths.get(context).directory);
                        // Success is judged by whether the storage directory exists after the
                        // catalog load.
                        succeeded = f.exists();
                    } catch (Exception e) {
                        succeeded = false;
                        AppUtils.logError(e, true);
                    } finally {
                        Analytics.logDownload("product_"
                                + product.sku, this.succeeded, this.isRunning(),
                                getApplicationContext(), null);
                    }
                }
            });
        }
        if (!product.mapReady) {
            queueTask(new DownloadTask(getString(R.string.Downloading_map_data),
                    product, taskId) {

                @Override
                public void run() {
                    succeeded = DataDownloader.downloadMap(
                            product, this,
                            getApplicationContext(), ncpSpeed, reportStatusToUi);
                    if (succeeded) {
                        notifyStatus(128,
                                product.sku, ncpSpeed);
                    }
                }
            });
        }

        if (!product.streetRoutesReady) {
            queueTask(new DownloadTask(
                    getString(R.string.Downloading_routing_data), product, taskId) {

                @Override
                public void run() {
                    succeeded = DataDownloader.downloadStreets(product,
                            this,
                            getApplicationContext(), reportStatusToUi);
                }
            });
        }
        if (!product.metroRoutesReady) {
            queueTask(new DownloadTask(
                    getString(R.string.Downloading_routing_data), product, taskId) {

                @Override
                public void run() {
                    succeeded = DataDownloader.downloadMetro(product,
                            this,
                            getApplicationContext(), reportStatusToUi);
                }
            });
        }
        if (!product.wikiReady) {
            queueTask(new DownloadTask(getString(R.string.Downloading_wiki_data),
                    product, taskId) {

                @Override
                public void run() {
                    succeeded = DataDownloader.downloadWikiData(product,
                            this,
                            getApplicationContext(), reportStatusToUi);
                }
            });
        }
        if (!product.weatherReady) {
            queueTask(new DownloadTask(getString(R.string.Downloading_map_data),
                    product, taskId) {

                @Override
                public void run() {
                    // succeeded is set before the call and not taken from it, so through succeeded
                    // the weather task never marks the run as failed.
                    this.succeeded = true;
                    DataDownloader.downloadWeather(product, this,
                            getApplicationContext());
                }
            });
        }

        if (!product.picturesReady) {
            queueTask(new DownloadTask(
                    getString(R.string.Downloading_picture_data), product, taskId) {

                @Override
                public void run() {
                    succeeded = DataDownloader.downloadPictures(product,
                            this, getApplicationContext(),
                            reportStatusToUi);
                }
            });
        }
        if (!product.contentReady) {
            queueTask(new DownloadTask(
                    getString(R.string.Downloading_picture_data), product, taskId) {

                @Override
                public void run() {
                    succeeded = OfflineStorageUtils.downloadMedia(
                            getApplicationContext(), this, product);
                    Analytics.logDownload("picture_sync_"
                            + product.sku, this.succeeded, this.isRunning(),
                            getApplicationContext(), null);
                }
            });
        }

    }

    /**
     * Runs the queued tasks in order on the calling thread. A failed task of an ordinary product
     * breaks the loop with tasks left queued. For skipQueue products, a failure only skips that
     * sku's remaining tasks.
     */
    private int runQueuedTasks(final int taskId) {
        if (pendingTasks == null || pendingTasks.isEmpty()
                || !isCurrentTask(taskId)) {
            return 0;
        }
        try {
            List<String> skipList = new ArrayList<String>();
            boolean firstProgress = true;
            boolean ok = true;
            new Diagnostics();
            DownloadTask task;
            while (isCurrentTask(taskId) && pendingTasks != null
                    && !pendingTasks.isEmpty()) {

                task = pendingTasks.removeFirst();
                ApiResult product = task.product;
                // Tasks of a sku already on skipList are taken off the queue without running.
                if (skipList.contains(product.sku)) {
                    continue;
                }

                // report the starting progress once
                if (firstProgress && !product.isLocalOnly()) {
                    // With three tasks queued, progress is [3, 1] and this reports 1 + 0/3 = 1.
                    task.reportProgress( 
                               new double[] { progress[0],
                                       0 }, null, product); 
                    firstProgress = false;
                }

                task.run();

                // ok accumulates: one failure of an ordinary product keeps it false for the rest
                // of the loop, while skipQueue products never lower it.
                if (task.succeeded || product.skipQueue) {
                    ok &= true;
                } else {
                    ok &= false;
                }

                // Three outcomes. A failed skipQueue task in a live run puts its sku on the skip
                // list. A success, or a task whose run was cancelled, advances progress only if
                // the run is still live. An ordinary failure in a live run breaks out of the loop.
                if (task.isRunning() && product.skipQueue && !task.succeeded) {
                    skipList.add(product.sku);
                } else if (!task.isRunning() || ok) {
                    if (task.isRunning()) {
                        // After the first of three tasks succeeds, progress becomes [3, 2], and it
                        // is passed as the task's own progress too, giving 2 + 2/3.
                        progress[1]++;
                        task.reportProgress(progress, task.title,
                                product);
                    }
                } else {
                    break;
                }
            }
            if (!isCurrentTask(taskId) && pendingTasks != null) {
                // A cancelled run discards the tasks it did not reach.
                pendingTasks.clear();
            }
            if (ok && isCurrentTask(taskId)) {
                return -1;
            }
        } catch (Exception e) {
            AppUtils.logError(e, true);
        }

        // Reached after a failure break or after an exception in the loop, which is logged above.
        return
        isCurrentTask(taskId) ? -9 : 0;
    }

    /**
     * Tasks for a stale run are neither queued nor counted; each accepted task adds one to the
     * total in progress[0].
     */
    private void queueTask(DownloadTask task) {
        if (!task.isRunning()) {
            return;
        }
        if (pendingTasks == null) {
            // Recreated because onDestroy sets the queue to null.
            pendingTasks = new LinkedList<DownloadTask>();
        }
        pendingTasks.addLast(task);
        progress[0]++;
    }

    private void resetProgress() {
        progress[0] = 0;
        // Slot 1 starts at 1, so the done value reported is one above the number of tasks
        // finished.
        progress[1] = 1;
    }

    /**
     * Resets shared state: the downloading flag, the queue, all registered request codes and both
     * intents. Late progress reports and status sends from tasks still running then become no-ops.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        setDownloading(false);
        pendingTasks = null;
        getActiveTaskIds().clear();
        broadcastIntent = null;
        progressIntent = null;
        if (downloader != null) {
            downloader.cancel();
            downloader = null;
        }
    }
}
