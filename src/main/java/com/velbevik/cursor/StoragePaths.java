package com.velbevik.cursor;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.database.Database;

import java.io.File;
import java.util.Locale;

/**
 * File paths of the app's storage, all under one root (the external files folder, or the internal
 * one when no external storage is mounted):
 * <pre>
 * root/                     guide folders (route files r_db, street/metro files), store images
 * root/data/                the shared SQLite database, header images, documents
 * root/data/config/         the store's config file (the catalogue), alone: a fresh fetch deletes its folder
 * root/data/graphics/       graphics index and transport maps
 * root/images/              pictures: the guide's (and the pic.v1 marker), agency pictures, user images (journal, postcards)
 * root/wiki/, root/maps/, root/packages/, root/camera/, root/index/ (import temp), root/download/
 * </pre>
 * Several callers name the same path differently; those names return the same value.
 */
public final class StoragePaths {

    private static StoragePaths instance;

    public final Context context;
    public final String rootDir;
    public final String mapsPath;
    public final String directory;
    public final String basePath;
    public final String baseDir;
    public final String databaseDir;
    public final String configPath;
    public final String expansionDir;
    public final String userDataDir;
    public final String voyageDir;
    public final String picturesDir;
    public final String guidesDir;
    public final String mapPackagesKey = "KY_MAP_PACKAGES_DOWNLOADED";

    private StoragePaths(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File root = this.context.getExternalFilesDir(null);
        if (root == null) {
            root = this.context.getFilesDir();
        }
        rootDir = root.getAbsolutePath();
        mapsPath = rootDir;
        directory = rootDir;
        baseDir = rootDir + "/data";
        basePath = baseDir;
        databaseDir = baseDir;
        configPath = baseDir + "/" + getConfigFileName(this.context);
        expansionDir = rootDir + "/expansion";
        userDataDir = baseDir + "/user";
        voyageDir = baseDir + "/voyage.json";
        picturesDir = getImagesPath();
        guidesDir = rootDir;
    }

    /** The first context's application context fixes the root for the life of the process. */
    public static synchronized StoragePaths getInstance(Context context) {
        if (instance == null) {
            instance = new StoragePaths(context);
        }
        return instance;
    }

    public static StoragePaths forContext(Context context) {
        return getInstance(context);
    }

    public static StoragePaths from(Context context) {
        return getInstance(context);
    }

    public static StoragePaths get(Context context) {
        return getInstance(context);
    }

    public static StoragePaths getDir(Context context) {
        return getInstance(context);
    }

    /** The shared SQLite file in databaseDir. */
    public static String getDatabaseName(Context context) {
        return "mtrip_guides.sqlite";
    }

    /** The bundled asset data/&lt;name&gt; is a zip holding the database file of the same name. */
    public static String getDataFileName(Context context) {
        return getDatabaseName(context);
    }

    /** The store's config file, in a folder of its own under baseDir (where GuideUtils looks for it). */
    public static String getConfigFileName(Context context) {
        return "config/inAppConfig.dat";
    }

    /** Preference key of the number of wiki files downloaded, one for city guides and one for others. */
    public static String getWikiCountKey(boolean cityGuide) {
        return cityGuide ? "KY_WIKI_COUNT_CITY" : "KY_WIKI_COUNT";
    }

    public static String getWikiArchiveName(boolean preview) {
        return preview ? "wikipedia_preview.zip" : "wikipedia.zip";
    }

    public String getRootDir() {
        return rootDir;
    }

    public String getRootPath() {
        return rootDir;
    }

    public String getDataPath() {
        return rootDir;
    }

    public String getBasePath() {
        return basePath;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public String getDataDir() {
        return baseDir;
    }

    /** Temporary folder of the content index import (deleted after each import). */
    public String dataDir() {
        return rootDir + "/index";
    }

    public String getIndexDir() {
        return dataDir();
    }

    public String getContentPath() {
        return rootDir + "/content";
    }

    public String getGraphicsDir() {
        return baseDir + "/graphics";
    }

    public String getGraphicsIndexName(String sku) {
        return "graphics_" + sku + ".json";
    }

    public String getStoreDir() {
        return rootDir + "/store";
    }

    /** Store header image of a guide, copied from the assets. */
    public String photoPath(String sku) {
        return getStoreDir() + "/" + sku + "_header_img";
    }

    public String getGuideFilePath(String sku) {
        return photoPath(sku);
    }

    public String thumbPath(String sku) {
        return getStoreDir() + "/" + sku + "_container_thumb";
    }

    /** File name of a guide or city header image, cached in getBaseDir() and served from "graphics". */
    public String getPath(String name) {
        return name + "_header_img.jpg";
    }

    public String resolvePath(String name) {
        return getPath(name);
    }

    public String getGuidePath(String name) {
        return getPath(name);
    }

    public String guideFolder(String sku) {
        return getPath(sku);
    }

    public String getWallpaperName(String guideName) {
        return String.valueOf(guideName).toLowerCase(Locale.ROOT) + "_wallpaper.jpg";
    }

    public String getLanguageCode(String prefix) {
        return prefix + "_" + Locale.getDefault().getLanguage();
    }

    /** Folder of a guide's route, street and metro files. */
    public String getGuideDir(String sku) {
        return rootDir + "/" + sku;
    }

    public String getCityDir(String sku) {
        return getGuideDir(sku);
    }

    public String getGuideDirPath(String sku) {
        return getGuideDir(sku);
    }

    public String getGuideFolder(String sku) {
        return getGuideDir(sku);
    }

    /** Folder of the selected guide. */
    public String getGuideDir(Database db) {
        String sku = null;
        try (Cursor cursor = db.rawQuery("SELECT zsku FROM zguide WHERE zisselected=1 LIMIT 1", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                sku = cursor.getString(0);
            }
        }
        return getGuideDir(sku);
    }

    public String getCacheDir(Database db) {
        return getGuideDir(db);
    }

    public String getCacheDir() {
        return context.getCacheDir().getAbsolutePath();
    }

    public String getCachePath() {
        return getCacheDir();
    }

    public String getPicturesDir() {
        return picturesDir;
    }

    public String getPictureDir() {
        return picturesDir;
    }

    public String getPicDir() {
        return picturesDir;
    }

    public String getPictureDirectory() {
        return picturesDir;
    }

    public String getGuidesPath() {
        return picturesDir;
    }

    public String getImageConfig() {
        return picturesDir;
    }

    public String getPicturePath() {
        return picturesDir;
    }

    /** A picture (guide or user image) by name, in the images folder. */
    public String getPicturePath(String name) {
        return getImagePath(name);
    }

    public String getImagesPath() {
        return rootDir + "/images";
    }

    public String getImagesDir() {
        return getImagesPath();
    }

    public String getImagesDirectory() {
        return getImagesPath();
    }

    public String getImageDir() {
        return getImagesPath();
    }

    public String getImageDirectory() {
        return getImagesPath();
    }

    public String getImagePath(String name) {
        return getImagesPath() + "/" + name;
    }

    public String getFile(String name) {
        return getImagePath(name);
    }

    public String getFilePath(String name) {
        return getImagePath(name);
    }

    /** Folder of the local HTML files (about and help pages). */
    public String getFilePath() {
        return rootDir + "/files";
    }

    public String getThumbDir() {
        return rootDir + "/thumbs";
    }

    public String getWikiDir() {
        return rootDir + "/wiki";
    }

    public String getWikiMarkerPath() {
        return getWikiDir() + "/wiki.v1.do.not.delete.file";
    }

    public String getDownloadDir() {
        return rootDir + "/download";
    }

    public String getArchivePath(String fileName) {
        return getDownloadDir() + "/" + fileName;
    }

    public String getMapDir() {
        return rootDir + "/maps";
    }

    public String getMapDir(String sku) {
        return getMapDir() + "/" + sku;
    }

    public String getMapPath(String guideName) {
        return getMapDir(String.valueOf(guideName).toLowerCase(Locale.ROOT));
    }

    public String getMapsKey() {
        return getMapDir();
    }

    public String getMapFile(String id) {
        return "map_" + id + ".png";
    }

    public String getLogoPath(String iata) {
        return "airport_map_" + iata + ".png";
    }

    public String getPackagePath() {
        return rootDir + "/packages";
    }

    public String getPackagePath(String name) {
        return getPackagePath() + "/" + name;
    }

    public String getCameraPath() {
        return mapsPath + "/camera";
    }

    /** Where camera captures are written. */
    public String getDirectory() {
        return getCameraPath();
    }

    public String getVoyagePath(int voyageId) {
        return baseDir + "/voyage_" + voyageId + ".json";
    }

    public String getTrackPath(String root, int shareId, String day) {
        return root + "/tracks/" + shareId + "_" + day + ".gpx";
    }

    public String receiptFilePath(int voyageId, int id) {
        return baseDir + "/receipts/" + voyageId + "_" + id;
    }

    public String getDocumentsDirPath() {
        return baseDir + "/documents";
    }

    /** Documents folder of a trip; -1 is the user's own documents. */
    public String getTripDir(int tripId) {
        return getDocumentsDirPath() + "/" + tripId;
    }

    /** JSON index of a trip's documents. */
    public String getDocumentsJsonPath(int tripId) {
        return getTripDir(tripId) + "/documents.json";
    }

    public String getUserDocumentsPath(int tripId) {
        return getDocumentsJsonPath(tripId);
    }

    public String getIndexPath(int tripId) {
        return getDocumentsJsonPath(tripId);
    }
}
