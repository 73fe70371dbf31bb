package com.velbevik.dao.services;

import android.content.Context;

/**
 * Requests the download of one guide (an airport guide such as "cdg_airport") through the
 * download service, outside any trip.
 */
public final class GuideDownloadService {

    private GuideDownloadService() {
    }

    /** isCity, actionImport and actionImportD2 travel as DownloadLauncher.startDownload takes them. */
    public static void request(Context context, boolean isCity, boolean actionImport, boolean actionImportD2, String sku) {
        if (context == null) {
            return;
        }
        DownloadLauncher.startDownload(context, sku, isCity, -1, actionImport, actionImportD2);
    }
}
