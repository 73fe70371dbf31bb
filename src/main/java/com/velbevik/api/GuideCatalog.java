/*
 * Builds the guide package lists from an encrypted configuration whose "Non-Consumables" object
 * maps each package key to its settings. loadConfig prefers the cached file at
 * StoragePaths.configPath, may download a fresh copy from the guide data host, and otherwise falls
 * back to the copy bundled in the app assets. Each copy is decrypted with a key assembled from
 * three string resources. The public loaders all start from loadConfig and turn its keys into
 * PackageEntry lists, key suffixes or copied store and map assets. Most of them are meant for
 * worker threads since they touch files and the network.
 */
package com.velbevik.api;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.velbevik.cursor.OfflineStorageUtils;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.PackageEntry;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.sort.AccentInsensitiveComparator;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class GuideCatalog {
    @Nullable
    public static String buildUrl(String httpUrl, String bucket, Context mContext) {
        if (bucket.startsWith("http"))
            return bucket;

        if ("graphics".equalsIgnoreCase(bucket))
            return "https://update.guideapp.example/graphics/".concat(String.valueOf(httpUrl));

        return "https://iosdata.guidedata.example/" +
                mContext.getString(R.string.app_name).toLowerCase(Locale.getDefault()) +
                "/Store/" + httpUrl;
    }

    /**
     * Returns the "Non-Consumables" object, where count is the attempt number, fromServer allows a
     * download, and guidePrefix names the remote folder. A readable local cache always wins over
     * the network.
     */
    @WorkerThread
    private static JSONObject loadConfig(int count,
                                               boolean fromServer,
                                               String guidePrefix,
                                               Context mContext){

        try {
            String configPath = StoragePaths.getInstance(mContext).configPath;
            File configFile = new File(configPath);
            if (configFile.exists() && configFile.isFile()) {
                try {
                    String mappingFileContent = StringUtils.readFile(configPath);
                    StringUtils.writeFile(configPath, mappingFileContent);

                    // The same three resources build the decryption key wherever the configuration
                    // is read, so cached, downloaded and bundled copies must all be encrypted with
                    // that key.
                    String iv = StringUtils.buildKey(mContext.getString(R.string.PLWEFOJRGINGERA_sk)
                            , mContext.getString(R.string.PLWEFOJRGINGERA_em)
                            , mContext.getString(R.string.PLWEFOJRGINGERA_ss));
                    String mappingFileDec = StringUtils.decrypt(iv, mappingFileContent);
                    return new JSONObject(mappingFileDec).getJSONObject("Non-Consumables");
                } catch (Exception e) {
                    // A cache that fails to read, decrypt or parse is not returned. The flow then
                    // continues to the download or the bundled fallback below.
                    AppUtils.logError(e, false);
                }
            }

            // Public callers start with count 1 and each failed download or exception adds one.
            // After failures at counts 1, 2 and 3, the call with count 4 reads the bundled copy,
            // and so does any call made while offline.
            if (count > 3 || !AppUtils.isNetworkConnected(mContext))
                return readBundledConfig(mContext);

            if (fromServer) {
                // The whole parent folder of the config is removed before downloading, so a failed
                // download leaves no stale cache behind.
                StringUtils.deleteRecursively(configFile.getParentFile());

                String url = "https://iosdata.guidedata.example/" + guidePrefix +
                        "/in_app/inAppConfig.dat";
                String fileString = FileDownloader.download(url, mContext);
                // An empty download counts as a failed attempt and recurses with the next count,
                // keeping the download path.
                if (StringUtils.isEmpty(fileString)) {
                    count += 1;
                    return loadConfig(count, true, guidePrefix, mContext);
                }

                {
                    // The parent folder was deleted above, so it and the file are recreated before
                    // writing.
                    configFile.getParentFile().mkdirs();
                    configFile.createNewFile();

                    // The cache keeps the still-encrypted text, and decryption happens again on
                    // each later read.
                    StringUtils.writeFile(configPath, fileString);

                    String iv = StringUtils.buildKey(mContext.getString(R.string.PLWEFOJRGINGERA_sk)
                            , mContext.getString(R.string.PLWEFOJRGINGERA_em)
                            , mContext.getString(R.string.PLWEFOJRGINGERA_ss));
                    String mappingFileDec = StringUtils.decrypt(iv, fileString);
                    return new JSONObject(mappingFileDec).getJSONObject("Non-Consumables");
                }
            }

            // Reached when fromServer is false and no usable cache exists, so no network request
            // is made at all.
            return readBundledConfig(mContext);
        } catch (Exception e) {
            AppUtils.logError(e, false);
            // retry with the next attempt count
            count += 1;
            // The retry keeps fromServer, so a failure while parsing a download leads to another
            // download until the count passes 3.
            return loadConfig(count, fromServer, guidePrefix, mContext);
        }
    }

    @Nullable
    private static JSONObject readBundledConfig(Context mContext) {
        GuideCatalog.class.getName();
        new Diagnostics();
        try {
            AssetManager assetManager = mContext.getAssets();
            String mappingFileContent = StringUtils.readStream(assetManager.open("data/mapping_file"));
            String iv = StringUtils.buildKey(mContext.getString(R.string.PLWEFOJRGINGERA_sk)
                    , mContext.getString(R.string.PLWEFOJRGINGERA_em)
                    , mContext.getString(R.string.PLWEFOJRGINGERA_ss));
            String mappingFileDec = StringUtils.decrypt(iv, mappingFileContent);

            String configPath = StoragePaths.getInstance(mContext).configPath;
            File file = new File(configPath);
            File parent = new File(file.getParent());
            parent.mkdirs();
            file.createNewFile();
            StringUtils.writeFile(configPath, mappingFileContent);

            return new JSONObject(mappingFileDec).getJSONObject("Non-Consumables");
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return null;
    }

    @WorkerThread
    public static ArrayList<PackageEntry> loadPurchasedGuides(Context mContext, String purchases) {
        ArrayList<PackageEntry> guides = new ArrayList<>();

        try {
            JSONObject configJson = loadConfig(1, true, purchases, mContext);
            if (configJson != null) {
                Iterator p = configJson.keys();
                while (p.hasNext()) {
                    String firstKey = p.next().toString();
                    if (!StringUtils.isEmpty(firstKey)) {
                        PackageEntry guide = new PackageEntry(firstKey, configJson.optJSONObject(firstKey), 10, mContext);

                        if (OfflineStorageUtils.isGuideAvailable(mContext, guide.shortName))
                            guides.add(guide);
                    }
                }
            }

            // An exception inside the loop skips this sort, so the entries collected so far are
            // returned unsorted.
            Collections.sort(guides, new AccentInsensitiveComparator());
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return guides;
    }

    @WorkerThread
    @Nullable
    public static PackageEntry findGuide(String key, String purchases, Context mContext) {
        try {
            JSONObject configJson = loadConfig(1, true, purchases, mContext);
            if (configJson != null && configJson.has(key))
                return new PackageEntry(key, configJson.getJSONObject(key));
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return null;
    }

    @WorkerThread
    public static ArrayList<PackageEntry> loadGuides(boolean freshCopy, String guidePackages, Context context) {
        GuideCatalog.class.getName();
        new Diagnostics();

        ArrayList<PackageEntry> allGuides = new ArrayList<>();
        try {
            // Deleting the cache file makes loadConfig download again when online, or fall back to
            // the bundled copy.
            if (freshCopy) {
                String configPath = StoragePaths.getInstance(context).configPath;
                new File(configPath).delete();
            }

            JSONObject configJson = loadConfig(1, true, guidePackages, context);
            if (configJson != null) {
                // The purchased header starts expanded and visible, while the header for guides
                // not yet bought starts hidden and collapsed.
                PackageEntry purchased = new PackageEntry();
                purchased.expanded = true;
                purchased.hidden = false;
                purchased.shortName = context.getString(R.string.Your_Guides);

                PackageEntry nonPurchased = new PackageEntry();
                nonPurchased.hidden = true;
                nonPurchased.expanded = false;
                nonPurchased.shortName = context.getString(R.string.Available_Guides);

                Iterator p = configJson.keys();
                HashMap<String, Integer> recommendedMap = GuideQueries.getDownloadStatusMap(SharePostDao.getInstance(context));
                while (p.hasNext()) {
                    String firstKey = p.next().toString();
                    JSONObject configObj = configJson.optJSONObject(firstKey);

                    PackageEntry guide = new PackageEntry(firstKey, configObj, -1, context);
                    // Rank comes from the download status map keyed by short name, and defaults to
                    // 1 for guides without an entry.
                    guide.rank = StringUtils.parseIntOrDefault(recommendedMap.get(guide.shortName), 1);

                    boolean hidden = configObj.optBoolean("hidden");
                    if (guide.free) {
                        guide.free = true;
                        // Free guides get the value "3" stored under the cache key of their
                        // package name.
                        AppPreferences.setTranslatedCityArea(StringUtils.cacheKey(guide.packageName), "3", context);
                    }

                    // Each header is added at most once, the first time a guide of its kind
                    // appears.
                    if (guide.available && !allGuides.contains(purchased))
                        allGuides.add(purchased);

                    if (!guide.available && !allGuides.contains(nonPurchased))
                        allGuides.add(nonPurchased);

                    // hidden guides are listed only when available
                    if (hidden && !guide.available) {
                        continue;
                    }

                    allGuides.add(guide);
                }
            }

            Collections.sort(allGuides, new AccentInsensitiveComparator());
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return allGuides;
    }

    @WorkerThread
    @NonNull
    public static ArrayList<String> listGuideKeys(String purchases, Context context) {
        ArrayList<String> guideKeys = new ArrayList<>();

        try {
            JSONObject configJson = loadConfig(1, true, purchases, context);
            if (configJson != null) {
                Iterator p = configJson.keys();
                while (p.hasNext()) {
                    String firstKey = p.next().toString();
                    String guideId = firstKey.substring(firstKey.lastIndexOf(".") + 1);
                    guideKeys.add(guideId);
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return guideKeys;
    }

    @WorkerThread
    public static void syncGuideAssets(@Nullable String mainCity, String purchases, Context context) {
        GuideCatalog.class.getName();
        new Diagnostics();
        try {
            boolean appUpdated = AppPreferences.needsUpdate(context);
            boolean isFirstLaunch = AppPreferences.isFirstLaunch(context);
            AssetManager assets = context.getAssets();
            String from = "store";
            String[] fileNames = assets.list(from);

            List<String> storeAssets = null;
            if (fileNames != null) {
                storeAssets = Arrays.asList(fileNames);

                // An empty store asset listing ends the sync before any copying, while a null
                // listing only skips the thumbnails and headers.
                if (storeAssets.isEmpty())
                    return;
            }

            String mapFrom = "map";
            String[] allMaps = assets.list(mapFrom);

            List<String> mapAssets = null;
            if (allMaps != null)
                mapAssets = Arrays.asList(allMaps);

            boolean isTablet = AppPreferences.getInstance(context).isTablet;
            // Passing false for fromServer keeps this sync away from the download path, so it
            // reads only the cache or the bundled copy.
            JSONObject configJson = loadConfig(1, false, purchases, context);
            if (configJson != null) {
                Iterator p = configJson.keys();
                while (p.hasNext()) {
                    String firstKey = p.next().toString();
                    String guideId = firstKey.substring(firstKey.lastIndexOf(".") + 1).toLowerCase(Locale.getDefault());

                    try {
                        String copyTo = StoragePaths.getInstance(context).getStoreDir();
                        String mapTo = StoragePaths.getInstance(context).getDataDir() + "/graphics";

                        File root = new File(copyTo);
                        File maps = new File(mapTo);

                        // copy the bundled assets when the store folder is empty or bundled maps are not installed yet
                        if (appUpdated || isFirstLaunch || !root.exists() || root.list() == null || root.list().length <= 0
                                || mapAssets.size() > 0 && (!maps.exists() || maps.list() == null || maps.list().length <= 0)) {
                            StringUtils.deleteRecursively(root);
                            StringUtils.deleteRecursively(maps);

                            if (storeAssets != null) {
                                String command = "store/" + guideId;

                                // Phones get the plain images and tablets the @2x variants, each
                                // copied only when the asset listing contains it. For example, a
                                // tablet with guide id "paris" copies store/paris_header_img@2x to
                                // the store folder under the same name.
                                if (!isTablet && storeAssets.contains(guideId + "_container_thumb"))
                                    StringUtils.copyToFile(assets.open(command + "_container_thumb"), copyTo + "/" + guideId + "_container_thumb");

                                if (isTablet && storeAssets.contains(guideId + "_container_thumb@2x"))
                                    StringUtils.copyToFile(assets.open(command + "_container_thumb@2x"), copyTo + "/" + guideId + "_container_thumb@2x");

                                if (!isTablet && storeAssets.contains(guideId + "_header_img"))
                                    StringUtils.copyToFile(assets.open(command + "_header_img"), copyTo + "/" + guideId + "_header_img");

                                if (isTablet && storeAssets.contains(guideId + "_header_img@2x"))
                                    StringUtils.copyToFile(assets.open(command + "_header_img@2x"), copyTo + "/" + guideId + "_header_img@2x");
                            }

                            // Map files are named without the main city suffix: guide id
                            // "museums_rome" with main city "Rome" becomes "museums".
                            if (mainCity != null && guideId.contains(mainCity.toLowerCase(Locale.getDefault())))
                                guideId = guideId.replace("_" + mainCity.toLowerCase(Locale.getDefault()), "");

                            if (mapAssets != null) {
                                if (mapAssets.contains("transport_map_jpeg_" + guideId + ".fig"))
                                    StringUtils.copyToFile(assets.open(mapFrom + "/transport_map_jpeg_" + guideId + ".fig"), mapTo + "/transport_map_" + guideId);
                            }

                            if (mapAssets != null) {
                                // The JPEG and PNG maps write to the same target name
                                // transport_map_<id>, and the PNG copy runs second.
                                if (mapAssets.contains("transport_map_png_" + guideId + ".fig"))
                                    StringUtils.copyToFile(assets.open(mapFrom + "/transport_map_png_" + guideId + ".fig"), mapTo + "/transport_map_" + guideId);
                            }
                        }
                    } catch (Exception e) {
                        // The catch sits inside the loop, so a failed copy for one guide still
                        // lets the remaining guides be processed.
                        AppUtils.logError(e, false);
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }
}
