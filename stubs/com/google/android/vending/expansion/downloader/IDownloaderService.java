/*
 * Stand-in for IDownloaderService of the Play APK expansion downloader library (obfuscated as downloader.g), which no registry serves.
 * The Play APK expansion downloader library; here the licence server always refuses, so no
 * download is ever started.
 */
package com.google.android.vending.expansion.downloader;

public interface IDownloaderService {
}
