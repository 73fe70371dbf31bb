package com.velbevik.dao.services;

import android.content.Context;
import android.content.Intent;

import com.velbevik.tools.AppConfig;

public final class DownloadLauncher {

    /**
     * Starts the service with action 3, then always sends sync action 4, whether or not the
     * service start ran.
     */
    public static void startSyncService(Context context, boolean hackNCP) {
        AppConfig.load(context);
        String hack = AppConfig.guideId;
        boolean ncp = AppConfig.isEnabled(context);
        if (context != null) {
            // Construct our Intent specifying the Service
            Intent serviceIntent = new Intent(context, DownloadManadgerCTIntentService.class);
            // Add extra data
            serviceIntent.putExtra("action", 3);
            serviceIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", hack);
            serviceIntent.putExtra("BCD_DL_NCP", ncp);
            serviceIntent.putExtra("BCD_NCP_SPEED_BIG_HACK_S55_MIC_PHONE", hackNCP);

            // Start the service
            context.startService(serviceIntent);
        }
        SyncScheduler.sendSyncAction(context, 4);
    }


    /**
     * Action 2 is queued through enqueue rather than startService. posToInsert travels under
     * the S4 key.
     */
    public static void startDownload(Context context, String hack, boolean ncp, int posToInsert, boolean actionimport, boolean actionimportd2) {
        // Construct our Intent specifying the Service
        Intent serviceIntent = new Intent(context, DownloadManadgerCTIntentService.class);
        // Add extra data
        serviceIntent.putExtra("action", 2);
        serviceIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", hack);
        serviceIntent.putExtra("BCD_DL_NCP", ncp);
        serviceIntent.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", posToInsert);
        serviceIntent.putExtra("action_import", actionimport);
        serviceIntent.putExtra("action_importd2", actionimportd2);


        // Start the service
        DownloadManadgerCTIntentService.enqueue(context, serviceIntent);
    }

    /**
     * Action 232 carries replace as its import flag. hackNCP goes under the S554 key, not the S55
     * key used by startSyncService, so each is read under its own name.
     */
    public static void startFastDownload(Context context, boolean replace, boolean hackNCP) {
        Intent newIntent = new Intent(context, DownloadManadgerCTIntentService.class);
        newIntent.putExtra("action", 232);
        newIntent.putExtra("action_import", replace);
        newIntent.putExtra("BCD_NCP_SPEED_BIG_HACK_S554_MIC_PHONE", hackNCP);
        DownloadManadgerCTIntentService.enqueue(context, newIntent);
    }
}
