package com.velbevik.dao.services;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The service the expansion downloader starts to fetch the APK expansion files
 * (ApkExpansionReceiver asks for it when a download is required).
 */
public class ApkExpansionService extends DownloaderService {
}
