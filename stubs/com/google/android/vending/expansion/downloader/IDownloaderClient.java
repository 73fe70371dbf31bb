/*
 * Stand-in for IDownloaderClient of the Play APK expansion downloader library, which no registry serves.
 * The Play APK expansion downloader library; here the licence server always refuses, so no
 * download is ever started.
 */
package com.google.android.vending.expansion.downloader;

public interface IDownloaderClient {
    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
