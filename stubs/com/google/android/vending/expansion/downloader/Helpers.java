/*
 * Stand-in for Helpers of the Play APK expansion downloader library (obfuscated as downloader.e_2), which no registry serves.
 * The Play APK expansion downloader library; here the licence server always refuses, so no
 * download is ever started.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.util.Random;

public class Helpers {
    public static Random sRandom = new Random(SystemClock.uptimeMillis());

    /** For example "main.12.com.example.app.obb". */
    public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context context, String fileName) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName()
                + File.separator + fileName;
    }

    /** True when the file is there with the given size; a file of another size may be deleted. */
    public static boolean doesFileExist(Context context, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(context, fileName));
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }
}
