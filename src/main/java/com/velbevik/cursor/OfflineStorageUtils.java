/*
 * Static helpers manage a guide's offline storage. They start the download screen, judge which
 * parts of a guide or trip are already on the device, estimate the space still needed, copy
 * bundled expansion content into guide folders, fetch pending media, migrate a legacy per-guide
 * database into the shared tables, and mark or remove downloads. buildDownloadState fills an
 * ApiResult, and getStorageWarning reads its ready flags to add up the missing bytes, so the state
 * has to be built first. The copy methods share one pattern: when their source folder under
 * rootDir/expansion is absent they run downloadExpansionFiles first, then copy whatever is
 * present. Most methods catch their own exceptions, log them through AppUtils.logError and return
 * a default value.
 */
package com.velbevik.cursor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.android.vending.expansion.downloader.Helpers;
import com.velbevik.api.FileDownloader;
import com.velbevik.database.IndexImporter;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.dao.model.content.ContentListItem;
import com.velbevik.dao.model.content.DownloadInfo;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.guides.R;
import com.velbevik.image.Completable;
import com.velbevik.image.ImageUrls;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.poi.Flags;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.TripQueries;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.ExpansionFiles;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMainMtripActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The class has only static methods and no fields, so each call reads its state again from the
 * StoragePaths, AppPreferences, AppConfig and SharePostDao objects it gets through getInstance or
 * load.
 */
public final class OfflineStorageUtils {

    /**
     * Launches the offline download flow for a guide.
     */
    public static void openGuide(BaseMainMtripActivity activity, String sku, boolean isCity,
                                 int tripId, boolean downloadMediaOnly) {
        // A null activity returns without starting anything.
        if (activity == null) {
            return;
        }
        // The last argument is true only when the SKU contains "_airport". A null SKU goes through
        // nullToEmpty before contains is called, so it yields false.
        DownloadLauncher.startDownload(activity, sku, isCity, tripId, downloadMediaOnly, StringUtils.nullToEmpty(sku).contains("_airport"));
    }

    /**
     * Launches the offline download flow for the currently selected guide.
     */
    public static void openCurrentGuide(BaseMainMtripActivity activity) {
        if (activity == null) {
            return;
        }
        Context context = activity.getApplicationContext();
        // AppConfig.load runs before guideId and the other AppConfig values are read, because the
        // next lines take the guide, the city flag and the trip id from it.
        AppConfig.load(context);
        String skuLocal = AppConfig.guideId;
        boolean isCity = AppConfig.isEnabled(context);
        int tripId = AppConfig.getSpeedHackValue(context);
        // Derived from the "_airport" marker as in openGuide: a guide id "xyz_airport" gives true,
        // while "xyz" or null gives false.
        boolean downloadMediaOnly = StringUtils.nullToEmpty(skuLocal).contains("_airport");
        // Unlike openGuide, the fifth argument is fixed at false and the airport flag is passed in
        // the sixth position.
        DownloadLauncher.startDownload(activity, skuLocal, isCity, tripId, false, downloadMediaOnly);
    }

    /**
     * Returns the constant false; no setting or argument changes it.
     */
    public static boolean isFeatureEnabled() {
        return false;
    }

    /**
     * Builds an ApiResult that says which parts of a guide or trip are already stored, along one
     * of three paths. A bundled guide gets fixed flags and returns at once. A trip, meaning
     * hasTrip() with tripId above zero, gets flags from the main guide database and its map
     * packages and returns early. Otherwise the per-guide database, routes, pictures, graphics,
     * wiki, map and weather files are inspected. isComplete asks for the stricter picture,
     * graphics and weather checks; when it is false, most of those flags are forced true.
     */
    public static ApiResult buildDownloadState(Context context, String sku, boolean isCity,
                                               int tripId, boolean remoteOnly,
                                               boolean localOnly, boolean isComplete) {
        new Diagnostics();
        // The constructor receives sku, isCity, remoteOnly and tripId; bundled, sku, ncpEnabled
        // and hasTrip() are read back from this object later.
        ApiResult state = new ApiResult(sku, isCity, remoteOnly, tripId);

        try {
            // Only this SKU literal, compared ignoring case, counts as the main guide. For it,
            // mapReady and weatherReady become true regardless of files.
            boolean isMainGuide = "mtrip_guides".equalsIgnoreCase(sku);
            AppPreferences prefs = AppPreferences.getInstance(context);
            SharePostDao dao = SharePostDao.getInstance(context);
            // checked is set before any branch, so every later return, or an exception caught
            // below, leaves it true.
            state.checked = true;

            // For a bundled guide most flags are simply true. Only the POI database, pictures, map
            // and overall content are checked, and only when isComplete is true.
            if (state.bundled) {
                state.guideReady = true;
                state.poiDbReady = !isComplete || GuideQueries.isGuideComplete(dao, state.sku, false, remoteOnly, false);
                state.metroRoutesReady = true;
                state.streetRoutesReady = true;
                state.picturesReady = !isComplete || DatabaseMaintenance.arePicturesComplete(dao, state.sku);
                state.wikiReady = true;
                state.graphicsReady = true;
                state.graphicsIndexReady = true;
                state.guideReady = true;
                state.settingsReady = true;
                // dataFresh is false here only when isComplete and localOnly are both true.
                state.dataFresh = !isComplete || !localOnly;
                state.weatherReady = true;
                state.mapReady = !isComplete || GuideUtils.isMapDownloaded(context, state.sku);
                // contentReady needs POI data and pictures. Graphics completeness is checked only
                // while the network is connected, so a device without network skips that query.
                // Example: isComplete true, poiDbReady and picturesReady true, no network gives
                // true.
                state.contentReady = !isComplete || (state.poiDbReady && state.picturesReady && (!AppUtils.isNetworkConnected(context) || DatabaseMaintenance.areGraphicsComplete(dao, state.sku)));
                return state;
            }

            // The stored version is read on every non-bundled path, including the early trip
            // return.
            state.storedVersion = AppPreferences.getGuideVersion(context, sku);
            state.settingsReady = true;
            state.dataFresh = true;

            // With an empty SKU and a tripId of zero or less, nothing more is inspected and only
            // the flags set above are returned.
            if (!StringUtils.isEmpty(sku) || tripId > 0) {
                StoragePaths paths = StoragePaths.getInstance(context);
                // The guide path runs when the state has no trip or tripId is not positive. The
                // else branch handles a trip and returns before the graphics, wiki, map and
                // weather checks further down.
                if (!state.hasTrip() || tripId <= 0) {
                    state.guideReady = true;
                    // dataFresh starts false here, and each branch below sets it explicitly.
                    state.dataFresh = false;

                    try {
                        state.poiDbReady = false;
                        state.checked = true;

                        // mkdirs makes sure the database directory exists; checking whether the
                        // named file exists then tells whether a guide database was ever created.
                        String guideDb = StoragePaths.getInstance(context).databaseDir;
                        new File(guideDb + "/").mkdirs();

                        if (new File(guideDb + "/" + StoragePaths.getDatabaseName(context)).exists()) {
                            // poiDbReady depends on GuideUtils.isGuideLoaded for this SKU, not
                            // just on the database file existing.
                            state.poiDbReady = GuideUtils.isGuideLoaded(sku, dao);

                            if (state.poiDbReady) {
                                // City guides and devices without network skip the age check and
                                // count as fresh.
                                if (isCity || !AppUtils.isNetworkConnected(dao.context)) {
                                    state.dataFresh = true;
                                } else {
                                    // Freshness is measured from the latest timestamp. A value of
                                    // 1 or less counts as none, and the update timestamp is used
                                    // instead.
                                    long tripVisitTime = GuideQueries.getLatestTimestamp(dao, state.sku);

                                    long now = System.currentTimeMillis();

                                    if (tripVisitTime > 1L) {
                                        state.dataFresh = true;
                                        // Fresh means less than one day: a daysBetween result of
                                        // 0.4 keeps dataFresh true, while 1.0 or 1.5 turns it
                                        // false.
                                        double days = TimeUtils.daysBetween(tripVisitTime, now);
                                        if (days < 1.0) {
                                            state.dataFresh = true;
                                        } else if (days >= 1.0) {
                                            state.dataFresh = false;
                                        }
                                    } else {
                                        // Same one-day rule, applied to the guide's update
                                        // timestamp.
                                        state.dataFresh = TimeUtils.daysBetween(GuideQueries.getUpdateTimestamp(dao, state.sku), now) < 1.0;
                                    }
                                }

                                if (isCity) {
                                    // City guides report both route kinds ready without inspecting
                                    // files.
                                    state.metroRoutesReady = true;
                                    state.streetRoutesReady = true;
                                } else {
                                    // The returned array holds street readiness at index 0 and
                                    // metro readiness at index 1.
                                    boolean[] existingRoute = GuideUtils.getStreetAndMetroReadiness(context, dao, state.sku);
                                    state.metroRoutesReady = existingRoute[1];
                                    state.streetRoutesReady = existingRoute[0];
                                }
                                // When the picture index is missing, the guide cache is
                                // invalidated and pictures count as ready. With an index, pictures
                                // are checked for completeness only when isComplete is true.
                                boolean exists = DatabaseMaintenance.hasPictureIndex(dao, state.sku);
                                if (!exists) {
                                    GuideUtils.invalidateCache(context);
                                }
                                if (exists) {
                                    state.picturesReady = !isComplete
                                            || DatabaseMaintenance.arePicturesComplete(dao, state.sku);
                                } else {
                                    state.picturesReady = true;
                                }
                            } else {
                                // A database file exists but this guide is not loaded in it:
                                // pictures are not ready, routes are ready only for a city, and
                                // dataFresh is set true.
                                state.picturesReady = false;
                                state.dataFresh = true;
                                state.metroRoutesReady = isCity;
                                state.streetRoutesReady = isCity;
                            }

                            // With isComplete, contentReady follows pictures and, while connected,
                            // graphics completeness; without isComplete it is true.
                            if (isComplete) {
                                state.contentReady = state.picturesReady
                                        && (!AppUtils.isNetworkConnected(context) || DatabaseMaintenance.areGraphicsComplete(dao, sku));
                            } else {
                                state.contentReady = true;
                            }
                        } else {
                            // No database file at all: content and pictures are not ready, and
                            // routes again follow isCity.
                            state.dataFresh = true;
                            state.picturesReady = false;
                            state.contentReady = false;
                            state.metroRoutesReady = isCity;
                            state.streetRoutesReady = isCity;
                        }
                    } catch (Exception e) {
                        // Any failure while inspecting the database drops both route flags to
                        // false; the other flags keep the values they had reached.
                        state.metroRoutesReady = false;
                        state.streetRoutesReady = false;
                        AppUtils.logError(e, false);
                    }
                } else {
                    try {
                        // Trip path: everything except the POI database and the map is taken as
                        // ready. poiDbReady checks the main guide database rather than this SKU.
                        state.guideReady = true;
                        state.poiDbReady = GuideQueries.isGuideComplete(dao, "mtrip_guides", true, false, true);
                        state.metroRoutesReady = true;
                        state.streetRoutesReady = true;
                        state.graphicsIndexReady = true;
                        state.graphicsReady = true;
                        state.wikiReady = true;
                        state.contentReady = true;
                        state.picturesReady = true;
                        state.mapReady = true;
                        // mapReady is ANDed over every package of the trip. Each package must be
                        // installed and pass BoundingBox.containsPackage for the trip, and the POI
                        // database must be ready. An empty package list leaves mapReady true.
                        // Example: packages A and B, where B is not installed, give false.
                        for (String packageName : TripQueries.loadPackageNames(tripId, dao)) {
                            state.mapReady = state.mapReady & ((GuideUtils.isSkobblerPackageInstalled(packageName) && (state.poiDbReady && BoundingBox.containsPackage(packageName, tripId, dao))) & true);
                        }
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }
                    // weatherReady is set after the try, so it is true even when the trip checks
                    // threw.
                    state.weatherReady = true;
                    return state;
                }
                // Graphics index readiness is the existence of one file, named for this SKU, in
                // the graphics directory. graphicsReady is then set true without any check.
                String graphicsName = paths.getGraphicsIndexName(state.sku);
                String graphicsPath = paths.getGraphicsDir() + "/" + graphicsName;

                state.graphicsIndexReady = new File(graphicsPath).exists();
                state.graphicsReady = true;

                // City guides count as wiki-ready; other guides ask GuideUtils.isWikiAvailable.
                state.wikiReady = isCity || GuideUtils.isWikiAvailable(context, false, sku);

                // The map is ready for the main guide, or when the POI database is ready and
                // either ncpEnabled is set or the map for the SKU is downloaded.
                state.mapReady = isMainGuide || (state.poiDbReady && (state.ncpEnabled || GuideUtils.isMapDownloaded(context, state.sku)));

                // The weather file name uses the locale language, with Arabic mapped to English.
                // Example: sku "paris" with a French locale looks for paris_weather_fr, and with
                // an Arabic locale for paris_weather_en.
                String lang = prefs.locale.getLanguage();
                if ("ar".equalsIgnoreCase(lang)) {
                    lang = "en";
                }
                // Weather also counts as ready without isComplete or without network, so only a
                // connected, complete check can report it missing.
                state.weatherReady = isMainGuide || !isComplete || new File(paths.getFilePath(sku + "_weather_" + lang)).exists() ||
                        !AppUtils.isNetworkConnected(context);

                // Final freshness: with isComplete, the data must be fresh and localOnly false.
                // For example, fresh data with localOnly true gives false.
                state.dataFresh = !isComplete || (state.dataFresh && !localOnly);
            }
        } catch (Exception e) {
            // An exception is only logged; the state keeps whatever flags were set before it.
            AppUtils.logError(e, false);
        }
        return state;

    }

    /**
     * Decides whether any part of a guide is on the device. A single-guide install looks only at
     * the shared database file. Otherwise, a guide file with a ready index, any street file, or
     * any metro file makes the guide available, checked in that order. A downloaded map is the
     * last fallback. Exceptions are logged and yield false.
     */
    public static boolean isGuideAvailable(Context context, String sku) {
        new Diagnostics();
        boolean result = false;

        try {
            result = false;

            if (AppPreferences.isSingleGuide(context)) {
                result = new File(StoragePaths.getInstance(context).databaseDir + "/" + StoragePaths.getDatabaseName(context)).exists();
            } else if (GuideUtils.hasGuideFile(context, sku)
                    && IndexImporter.getInstance(context).isReady(sku, false, false)) {
                result = true;
            } else if (GuideUtils.hasAnyStreetFile(context, sku)) {
                result = true;
            } else if (GuideUtils.hasAnyMetroFile(context, sku)) {
                result = true;
            }
            if (!result && GuideUtils.isMapDownloaded(context, sku)) {
                result = true;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return result;
    }

    /**
     * Estimates the internal and external bytes still needed for the parts the state marks as not
     * ready. It returns "" when both stores have room, and a localized warning with the required
     * and free megabytes otherwise. It returns null when an exception is caught or when neither
     * total is positive. Sizes come from the trip object through optInt, so a missing key reads as
     * 0 and the floors below apply.
     */
    public static String getStorageWarning(ApiResult state, Context context, org.json.JSONObject trip) {
        String result = null;

        try {
            int internalRequiredBytes = 0;
            int externalRequiredBytes = 0;
            AppPreferences prefs = AppPreferences.getInstance(context);

            // A trip without a "wiki" key changes the passed state to wiki-ready and stores a true
            // preference under KY_DO_NOT_CHECK_WIKI_n followed by the SKU.
            if (!state.wikiReady) {
                if (trip.has("wiki")) {
                    int totalSize = trip.optInt("wiki_size");
                    if (totalSize > 0) {
                        int totalWikis = trip.getJSONArray("wiki").length();
                        // Subtracts the part already stored, with each wiki taken as totalSize /
                        // totalWikis bytes. Example: size 1000, four wikis, one stored gives 1000
                        // - 250 = 750. An empty wiki array divides by zero; the exception is
                        // caught below and the method returns null.
                        externalRequiredBytes += totalSize - (totalSize / totalWikis) * prefs.readInt(StoragePaths.getWikiCountKey(state.ncpEnabled), 0);
                    }
                } else {
                    state.wikiReady = true;
                    prefs.writeBoolean("KY_DO_NOT_CHECK_WIKI_n" + state.sku, true);
                }
            }

            if (!state.poiDbReady) {
                // At least 1 MiB (0x100000) is reserved for the POI database, more if the trip
                // states a larger size.
                internalRequiredBytes += Math.max(0x100000, trip.optInt("poi_db_size"));
            }

            File routeFolderFile;
            StoragePaths paths = StoragePaths.getInstance(context);

            String routeFolder = paths.getGuideDir(state.sku);

            // Each route kind needs at least 3 MiB minus what the r_db folder already holds. Metro
            // and street both subtract the same folder, so with 1 MiB stored and no sizes given,
            // each adds 2 MiB. The difference is negative when the folder is larger than the
            // requirement.
            if (!state.metroRoutesReady) {
                routeFolderFile = new File(routeFolder + "/r_db");
                internalRequiredBytes = (int) (internalRequiredBytes + (Math.max(0x300000, trip.optInt("route_metro_size")) - StringUtils.getSize
                        (routeFolderFile)));
            }

            if (!state.streetRoutesReady) {
                routeFolderFile = new File(routeFolder + "/r_db");
                internalRequiredBytes = (int) (internalRequiredBytes + (Math.max(0x300000, trip.optInt("route_street_size")) - StringUtils.getSize
                        (routeFolderFile)));
            }

            // Graphics follow the same rule, measured against the whole graphics directory.
            if (!state.graphicsReady) {
                File graphicsFolder = new File(paths.getGraphicsDir());
                internalRequiredBytes = (int) (internalRequiredBytes + (Math.max(0x300000, trip.optInt("graphics_size")) - StringUtils.getSize
                        (graphicsFolder)));
            }

            // A missing graphics index adds a flat 1 MiB of external space.
            if (!state.graphicsIndexReady) {
                externalRequiredBytes += 0x100000;
            }

            if (!state.mapReady) {
                // With one package in the formula, each stored package removes the whole size: 0
                // stored adds mapV3Size, 1 stored adds nothing, and 2 stored subtracts it.
                int mapV3Size = trip.optInt("mapv3_size");
                if (mapV3Size > 0) {
                    int totalV3Packages = 1;
                    int downloadedV3Packages = prefs.readInt(StoragePaths.getInstance(context).mapPackagesKey, 0);
                    externalRequiredBytes += mapV3Size - (mapV3Size / totalV3Packages) * downloadedV3Packages;
                }
            }

            if (!state.picturesReady) {
                // Pictures add their full stated size, with no deduction for files already
                // present.
                int pictureSize = trip.optInt("picture_size");

                if (pictureSize > 0) {
                    externalRequiredBytes += pictureSize;
                }
            }

            // Each total gets 1 MiB of margin and is doubled; later divisions by 0x100000 turn it
            // into whole megabytes. Example: 5 MiB of external need becomes (5 + 1) * 2 = 12 MiB
            // requested.
            int requiredExternalMb = (externalRequiredBytes + 0x100000) * 2;
            int requiredInternalMb = (internalRequiredBytes + 0x100000) * 2;
            // When both totals are positive, both stores must have room. The string takes the
            // internal required and free megabytes, then the external required and free megabytes,
            // then a contact argument.
            if (requiredExternalMb > 0 && requiredInternalMb > 0) {
                result = AppUtils.hasEnoughExternalSpace((long) (requiredExternalMb / 0x100000))
                        && AppUtils.hasEnoughInternalSpace((long) (requiredInternalMb / 0x100000)) ? "" :
                        context.getString(
                                R.string.For_100_POURCENT__offline_access__please_ensure_that_you_have_enough_space_available_on_your_device___Internal_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available__External_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available__If_this_message_persists__please_contact_us_at_STRING__,
                                requiredInternalMb / 0x100000,
                                AppUtils.getInternalFreeBytes() / 0x100000L, requiredExternalMb / 0x100000,
                                AppUtils.getExternalFreeBytes() / 0x100000L,
                                "support@guides.example");
            } else if (requiredInternalMb > 0) {
                // Only the internal total is positive, so only internal space is checked and
                // reported.
                result = AppUtils.hasEnoughInternalSpace((long) (requiredInternalMb / 0x100000)) ? ""
                        : context.getString(
                                R.string.For_100_POURCENT__offline_access__please_ensure_that_you_have_enough_space_available_on_your_device___Internal_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available__If_this_message_persists__please_contact_us_at_STRING__,
                                requiredInternalMb / 0x100000, AppUtils.getInternalFreeBytes() / 0x100000L,
                                "support@guides.example");
            } else if (requiredExternalMb > 0) {
                // Only the external total is positive, so only external space is checked and
                // reported.
                result = AppUtils.hasEnoughExternalSpace((long) (requiredExternalMb / 0x100000)) ? ""
                        : context.getString(
                                R.string.For_100_POURCENT__offline_access__please_ensure_that_you_have_enough_space_available_on_your_device___External_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available___If_this_message_persists__please_contact_us_at_STRING__,
                                requiredExternalMb / 0x100000,
                                AppUtils.getExternalFreeBytes() / 0x100000L,
                                "support@guides.example");
            }
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        return result;
    }

    /**
     * Copies the wiki files from rootDir/expansion/wiki into the wiki directory. If that folder is
     * missing, downloadExpansionFiles runs first and its result is ignored. The result stays true
     * when the folder is still absent afterwards, so false comes only from copyFiles reporting
     * failure or from an exception before the copy step.
     */
    public static boolean copyWikiExpansion(Context context, Completable completable) {
        new Diagnostics();
        boolean result = false;
        try {
            String wikiDir = StoragePaths.getInstance(context).rootDir + "/expansion/wiki";
            if (!new File(wikiDir).exists()) {
                downloadExpansionFiles(context, completable);
            }
            result = true;
            if (new File(wikiDir).exists()) {
                try {
                    String targetFolder = StoragePaths.getInstance(context).getWikiDir();
                    new File(targetFolder).mkdirs();
                    boolean success = StringUtils.copyFiles(wikiDir, targetFolder, true, completable, null);
                    result = result & success;
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return result;
    }

    /**
     * Walks ExpansionFiles.files and copies each expansion file found on the device into
     * expansionDir. Following the Helpers signatures, enabled picks the main or patch file name,
     * count is the version code, timestamp is the expected size, and false keeps a mismatching
     * file. Missing files are skipped silently. The result is false only when an exception
     * escapes, which also stops the remaining entries.
     */
    public static boolean downloadExpansionFiles(Context context, Completable completable) {
        new Diagnostics();
        try {
            String targetFolder = StoragePaths.getInstance(context).expansionDir;
            Flags[] appFileList = ExpansionFiles.files;
            if (appFileList != null && appFileList.length > 0) {
                int appFileListCount = appFileList.length;
                for (int i = 0; i < appFileListCount; i++) {
                    Flags fileVersion = appFileList[i];
                    String fileName = Helpers.getExpansionAPKFileName(context, fileVersion.enabled, fileVersion.count);
                    boolean hasExpansionFile = Helpers.doesFileExist(context, fileName,
                            fileVersion.timestamp, false);

                    if (hasExpansionFile) {
                        StringUtils.copyFiles(Helpers.generateSaveFileName(context, fileName),
                                targetFolder, false, completable, null);
                    }
                }
            }
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
            return false;
        }
        return true;
    }

    /**
     * Copies a city's street database from rootDir/expansion/st_<sku>_<schema version> into the
     * folder of the guide SKU found by CityQueries.queryCitySkus. Example: sku "rome" with schema
     * "5" reads expansion/st_rome_5. An empty cursor skips the copy and leaves the result true.
     * False comes from a failed copy, from street files still missing after the copy, or from an
     * exception before the existence check.
     */
    public static boolean copyStreetData(String sku, Context context, Completable completable) {
        new Diagnostics();
        boolean result = false;
        try {
            String streetDb = StoragePaths.getInstance(context).rootDir + "/expansion/st_" + sku + "_" + context.getString
                    (R.string.schemaVervion);
            if (!new File(streetDb).exists()) {
                downloadExpansionFiles(context, completable);
            }
            result = true;
            if (new File(streetDb).exists()) {
                StoragePaths paths = StoragePaths.getInstance(context);

                Cursor c = null;
                boolean success = true;
                try {
                    SharePostDao dao = SharePostDao.getInstance(context);
                    c = CityQueries.queryCitySkus(dao, sku);
                    // Only the first row is used as the destination guide.
                    if (c != null && c.moveToNext()) {
                        String guideSku = c.getString(0);
                        boolean copied = StringUtils.copyFiles(streetDb, paths.getGuideDir(guideSku), true,
                                completable, null);
                        success = success & copied;
                        // After the copy, hasStreetFiles confirms the files arrived; a failure in
                        // either step turns success false.
                        copied = GuideUtils.hasStreetFiles(context, guideSku);
                        success = success & copied;
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                } finally {
                    try {
                        // The cursor is closed in finally, so it is released even when the copy or
                        // the query threw.
                        AppUtils.closeCursor(c);
                    } catch (Exception ex) {
                        AppUtils.logError(ex, false);
                    }
                }
                result = result & success;
            }
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        return result;
    }

    /**
     * Same flow as copyStreetData, using the me_ prefix and hasMetroFiles as the final check.
     */
    public static boolean copyMetroData(String sku, Context context, Completable completable) {
        new Diagnostics();
        boolean result = false;
        try {
            String metroDb = StoragePaths.getInstance(context).rootDir + "/expansion/me_" + sku + "_" + context.getString
                    (R.string.schemaVervion);
            if (!new File(metroDb).exists()) {
                downloadExpansionFiles(context, completable);
            }
            result = true;
            if (new File(metroDb).exists()) {
                Cursor c = null;
                boolean success = true;
                try {
                    SharePostDao dao = SharePostDao.getInstance(context);
                    c = CityQueries.queryCitySkus(dao, sku);
                    if (c != null && c.moveToNext()) {
                        String guideSku = c.getString(0);
                        success = success & StringUtils.copyFiles(metroDb,
                                StoragePaths.getInstance(context).getGuideDir(guideSku), true, completable, null);
                        success = success & GuideUtils.hasMetroFiles(context, guideSku);
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                } finally {
                    try {
                        AppUtils.closeCursor(c);
                    } catch (Exception ex) {
                        AppUtils.logError(ex, false);
                    }
                }
                result = result & success;
            }
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        return result;
    }

    /**
     * Copies rootDir/expansion/pictures into the pictures directory only when
     * GuideUtils.needsPictures says so; otherwise the result stays true.
     */
    public static boolean copyPictures(String sku, Context context, Completable completable) {
        new Diagnostics();
        boolean result = false;
        try {
            String picturesDir = StoragePaths.getInstance(context).rootDir + "/expansion/pictures";
            if (!new File(picturesDir).exists()) {
                downloadExpansionFiles(context, completable);
            }

            result = true;
            if (new File(picturesDir).exists()
                    && GuideUtils.needsPictures(context, sku)) {
                result = StringUtils.copyFiles(picturesDir, StoragePaths.getInstance(context).getPicturesDir(), true, completable, null);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return result;
    }

    /**
     * Copies the map v3 expansion folder into the SKU's map directory. The trailing & true leaves
     * the result of copyFiles unchanged.
     */
    public static boolean copyMtripV3Data(String sku, Context context, Completable completable) {
        new Diagnostics();
        boolean result = false;

        try {
            String mapV3Dir = StoragePaths.getInstance(context).rootDir + "/expansion/mtrip_v3";
            if (!new File(mapV3Dir).exists()) {
                downloadExpansionFiles(context, completable);
            }
            result = true;
            if (new File(mapV3Dir).exists()) {
                result = StringUtils.copyFiles(mapV3Dir, StoragePaths.getInstance(context).getMapDir(sku), true, completable, null)
                        & true;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return result;
    }

    /**
     * Removes a guide only when its database is ready; otherwise it returns false without changes.
     * Both branches write true under the AppConfig downloaded key for the SKU, clear the guide's
     * preferences and reload them. The ghost_city SKU skips the BoundingBox reset and the clearing
     * of guide data through the DAO.
     */
    public static boolean removeGuide(String sku, Context context) {
        new Diagnostics();
        boolean result = false;
        try {
            SharePostDao dao = SharePostDao.getInstance(context);

            if (GuideUtils.isGuideDatabaseReady(context, sku)) {
                if ("ghost_city".equalsIgnoreCase(sku)) {
                    AppPreferences prefs = AppPreferences.getInstance(context);
                    // AppConfig.load runs before getDownloadedKey, as in each method here that
                    // builds that key.
                    AppConfig.load(context);
                    prefs.writeBoolean(AppConfig.getDownloadedKey(sku), true);
                    AppPreferences.clearGuide(context, sku);
                    AppPreferences.reload(context);
                    result = true;

                } else {
                    // BoundingBox.reset and clearGuideData run outside the inner try, so a failure
                    // here skips the preference update and returns false.
                    BoundingBox.reset(dao);
                    AppPreferences.clearGuideData(context, dao);
                    // the guide counts as removed even if the preferences cannot be updated
                    try {
                        AppPreferences prefs = AppPreferences.getInstance(context);
                        AppConfig.load(context);
                        prefs.writeBoolean(AppConfig.getDownloadedKey(sku), true);
                        AppPreferences.clearGuide(context, sku);
                        AppPreferences.reload(context);
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }
                    result = true;
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return result;
    }

    /**
     * Migrates a legacy per-guide database, poi_db_<sku>_5 in the database directory, into the
     * shared tables and then deletes it. Example: sku "rome" looks for poi_db_rome_5. A missing
     * file returns true at once. Migration errors are logged and still return true; only an
     * exception outside the migration, such as from StoragePaths or the final delete, returns
     * false.
     */
    public static boolean cleanupGuideDatabase(String sku, Context context) {
        boolean result = false;
        new Diagnostics();

        LegacyPoiDatabase poiDb = null;
        try {

            String guidePath = StoragePaths.getInstance(context).databaseDir + "/poi_db_" + sku + "_5";
            if (!new File(guidePath).exists()) {
                result = true;
            } else {
                String localSku = "poi_db_" + sku + "_5";
                poiDb = null;
                try {
                    // The prefix and suffix checks pass for any name built above. An SKU
                    // containing "main" skips the migration, but its file is still deleted after
                    // the block.
                    if (localSku.startsWith("poi_db_") && localSku.endsWith("_5")) {
                        if (!localSku.contains("main")) {
                            poiDb = new LegacyPoiDatabase(context, localSku);
                            // The shared ContentValues is cleared before use, so no leftover
                            // values reach the ZATTRACTION update.
                            final ContentValues contentValues = poiDb.values;
                            try {
                                contentValues.clear();
                                // remove visits and trips that belong to templates
                                poiDb.oldDb.delete("ZVISIT",
                                        "ztrip in (select z_pk from ztrip where ZISTEMPLATE=1)",
                                        null);
                                // Template visits are removed first because their filter finds
                                // template trips through ztrip; once those trips are gone, that
                                // subquery would match nothing.
                                poiDb.oldDb.delete("ztrip", "ZISTEMPLATE=1", null);
                                // Every ZTRIPINFO row is removed, with no filter.
                                poiDb.oldDb.delete("ZTRIPINFO", null, null);
                                // Attractions flagged as used in a trip but with no remaining
                                // visit are reset to ZUSEDINTRIP 0, so the flag agrees with the
                                // visits left after the deletes.
                                contentValues.put("ZUSEDINTRIP", 0);
                                poiDb.oldDb.update("ZATTRACTION",
                                        "ZUSEDINTRIP=1 and z_pk not in (select zattraction from ZVISIT)",
                                        contentValues);
                            } catch (Throwable t) {
                                // A failure in this cleanup is logged, and the migration still
                                // proceeds.
                                AppUtils.logError(t, false);
                            }
                            // migrate the user data into the new tables
                            poiDb.migrateTable("ZATTRACTION", "ZPOI",
                                    "left join zsubject on zsubject.z_pk=zattraction.zsubject",
                                    new String[]{
                                            "zattraction.ZALREADYSUGGESTED",
                                            "zattraction.ZFAVORITE",
                                            "zattraction.ZFEATURED",
                                            "zattraction.ZIDMTRIP",
                                            "zattraction.ZIDSHARE",
                                            "zattraction.ZISPRIVATE",
                                            "zattraction.ZMANUALLYDELETEDFROMTRIP",
                                            "zattraction.ZUSEDINTRIP",
                                            "zattraction.ZUSERID",
                                            "zattraction.ZCATEGORY",
                                            "zattraction.ZCITY",
                                            "zattraction.ZCITYAREA",
                                            "ZSUBJECT.ZIDMTRIP",
                                            "zattraction.ZVISITED",
                                            "zattraction.ZCREATEDAT",

                                            "zattraction.ZUSERRATING",
                                            "zattraction.ZLATITUDE",
                                            "zattraction.ZLONGITUDE",
                                            "zattraction.ZSHAREDAT",
                                            "zattraction.ZUPDATEDAT",
                                            "zattraction.ZADDRESS",
                                            "zattraction.ZEMAIL",
                                            "zattraction.ZFAX",
                                            "zattraction.ZHOMEPAGE",
                                            "zattraction.ZHOUSENO",
                                            "zattraction.ZIDLOCAL",
                                            "zattraction.ZMUNICIPALITY",
                                            "zattraction.ZNAME",
                                            "zattraction.ZPHONE",
                                            "zattraction.ZPICTURE",
                                            "zattraction.ZSTREET",
                                            "zattraction.ZZIP",
                                            "zattraction.ZSINLAT",
                                            "zattraction.ZSINLON",
                                            "zattraction.ZCOSLAT",
                                            "zattraction.ZCOSLON",
                                            "zattraction.ZNAME"}, new String[]{
                                    "ZALREADYSUGGESTED",
                                    "ZFAVORITE",
                                    "ZFEATURED",
                                    "ZIDMTRIP",
                                    "ZIDSHARE",
                                    "ZISPRIVATE",
                                    "ZMANUALLYDELETEDFROMTRIP",
                                    "ZUSEDINTRIP",
                                    "ZUSERID",
                                    "ZCATEGORY",
                                    "ZCITY",
                                    "ZCITYAREA",
                                    "ZSUBJECT",
                                    "ZVISITED",
                                    "ZCREATEDAT",
                                    "ZUSERRATING",
                                    "ZLATITUDE",
                                    "ZLONGITUDE"
                                    , "ZSHAREDAT"
                                    , "ZUPDATEDAT"
                                    , "ZADDRESS"
                                    , "ZEMAIL"
                                    , "ZFAX",
                                    "ZHOMEPAGE",
                                    "ZHOUSENO",
                                    "ZIDLOCAL",
                                    "ZMUNICIPALITY",
                                    "ZNAME",
                                    "ZPHONE",
                                    "ZPICTURE",
                                    "ZSTREET",
                                    "ZZIP",
                                    "ZSINLAT",
                                    "ZSINLON",
                                    "ZCOSLAT",
                                    "ZCOSLON",
                                    "ZNAME_NFD"

                            }, "ZATTRACTION.zidmtrip=0 and ZATTRACTION.zidshare is null AND ZATTRACTION.zname not like 'City Center'");
                            // In the ZATTRACTION migration above, source and target columns pair
                            // up by position: ZSUBJECT.ZIDMTRIP fills ZSUBJECT, and the second
                            // zattraction.ZNAME fills ZNAME_NFD. Only attractions with remote id
                            // 0, no share id and a name other than City Center are moved.
                            // migrateAttractions then runs with a similar filter.
                            poiDb.migrateAttractions("zidmtrip=0 AND zname not like 'City Center'");

                            // Reviews are re-linked through the joined attraction: its remote id
                            // goes into ZPOI and its share id into ZPOIIDSHARE, matching by
                            // position in the two arrays. Only reviews without a remote id are
                            // moved.
                            poiDb.migrateTable("ZREVIEW", "ZREVIEW", "left join zattraction on zattraction.z_pk=zreview.ZATTRACTION", new String[]{

                                            "ZREVIEW.ZALREADYSUGGESTED",
                                            "ZREVIEW.ZIDSHARE",
                                            "ZREVIEW. ZUSERID",
                                            "ZATTRACTION.ZIDMTRIP",
                                            "ZATTRACTION.ZIDSHARE",
                                            "ZREVIEW. ZCREATEDAT",
                                            "ZREVIEW. ZRATING",
                                            "ZREVIEW.ZSHAREDAT",
                                            "ZREVIEW.ZUPDATEDAT",
                                            "ZREVIEW.ZIDLOCAL",
                                            "ZREVIEW.ZLANGUAGE",
                                            "ZREVIEW.ZNAME",
                                            "ZREVIEW.ZTEXT"

                                    }
                                    , new String[]{
                                            "ZALREADYSUGGESTED",
                                            "ZIDSHARE",
                                            "ZUSERID",
                                            "ZPOI",
                                            "ZPOIIDSHARE", "ZCREATEDAT",

                                            "ZRATING",

                                            "ZSHAREDAT",

                                            "ZUPDATEDAT",
                                            "ZIDLOCAL",

                                            "ZLANGUAGE",
                                            "ZNAME",
                                            "ZTEXT",
                                    }, "ZREVIEW.zidmtrip=0 or ZREVIEW.zidmtrip is null");
                            // Trips that are neither shared nor templates are copied, and ZGUIDE
                            // is filled from the joined zguide.ZIDMTRIP.
                            poiDb.migrateTable("ztrip", "ztrip",
                                    "left join zguide on zguide.zidmtrip not null ",
                                    new String[]{
                                            "ztrip.ZCURRENTDAYNUMBER",
                                            "ztrip.ZCURRENTPERIOD",
                                            "ztrip.ZDURATION",
                                            "ztrip.ZENDONAFTERNOON",
                                            "ztrip.ZIDSHARE",
                                            "ztrip.ZISACTIVE",
                                            "ztrip.ZISMAIN",
                                            "ztrip.ZSHAREINCLUDENOTES",
                                            "ztrip.ZSHAREINCLUDEPICTURES",
                                            "ztrip.ZSHOULDPUBLISH",
                                            "ztrip.ZSHOULDSHARE",
                                            "ztrip.ZSTARTONMORNING",
                                            "ztrip.ZUSERID",
                                            "ztrip.ZCREATEDAT",
                                            "ztrip.ZENDDATE",

                                            "ztrip.ZSHAREDAT",
                                            "ztrip.ZSTARTDATE",
                                            "ztrip.ZUPDATEDAT",
                                            "ztrip.ZIDLOCAL",
                                            "ztrip.ZNAME",
                                            "ztrip.ZWEBPAGE",
                                            "ZGUIDE.ZIDMTRIP"
                                    }, new String[]{
                                    "ZCURRENTDAYNUMBER",
                                    "ZCURRENTPERIOD",
                                    "ZDURATION",
                                    "ZENDONAFTERNOON",
                                    "ZIDSHARE",
                                    "ZISACTIVE",
                                    "ZISMAIN",
                                    "ZSHAREINCLUDENOTES",
                                    "ZSHAREINCLUDEPICTURES",
                                    "ZSHOULDPUBLISH",
                                    "ZSHOULDSHARE",
                                    "ZSTARTONMORNING",
                                    "ZUSERID"
                                    , "ZCREATEDAT",

                                    "ZENDDATE",
                                    "ZSHAREDAT",

                                    "ZSTARTDATE",
                                    "ZUPDATEDAT",
                                    "ZIDLOCAL",
                                    "ZNAME",
                                    "ZWEBPAGE",
                                    "ZGUIDE"

                            }, "(ztrip.zidshare<1 or ztrip.zidshare is null ) and (ztrip.ZISTEMPLATE=0 or ztrip.ZISTEMPLATE is null)");
                            // Visits go through migrateAllRows, which takes no filter. Each visit
                            // carries the attraction's remote, local and share ids as ZPOI,
                            // ZPOIIDLOCAL and ZPOIIDSHARE, which the later ZUSEDINTRIP update
                            // matches against.
                            poiDb.migrateAllRows("zvisit", "zvisit", "left join zattraction on zattraction.z_pk=zvisit.ZATTRACTION left join ztrip on ztrip.z_pk=zvisit.ztrip ", new String[]{
                                            "zvisit.ZDAYNUMBER",
                                            "zvisit.ZORDERINPERIOD",
                                            "zvisit.ZVISIT_DURATION",
                                            "ZATTRACTION.zidmtrip",
                                            "ZATTRACTION.zidlocal",
                                            "ZATTRACTION.zidshare",
                                            "zvisit.ZPERIODTYPE",
                                            "zvisit.ZCREATEDAT",
                                            "zvisit.ZUPDATEDAT",
                                            "zvisit.ZCOMMENTS",
                                            "zvisit.ZRESERVATION_CODE",
                                            "zvisit.ZSTART_TIME",

                                            "zvisit.ZTYPE_OF_ROOM",
                                            "ztrip.zidshare as ztrip_zidshare",
                                            "ztrip.zidlocal  as ztrip_zidlocal"
                                    }, new String[]{
                                    "ZDAYNUMBER",
                                    "ZORDERINPERIOD",
                                    "ZVISIT_DURATION",
                                    "ZPOI",
                                    "ZPOIIDLOCAL", "ZPOIIDSHARE",

                                    "ZPERIODTYPE",
                                    "ZCREATEDAT",

                                    "ZUPDATEDAT",
                                    "ZCOMMENTS",

                                    "ZRESERVATION_CODE",
                                    "ZSTART_TIME",

                                    "ZTYPE_OF_ROOM",
                                    "ztrip.zidshare as ztrip_zidshare",
                                    "ztrip.zidlocal  as ztrip_zidlocal"

                            });

                            // rebuildVisits runs only when the ZPOIVISIT migration returns a value
                            // above zero.
                            if (poiDb.migrateTable("ZPOIVISIT", "ZPOIVISIT", "left join zattraction on zattraction.z_pk=ZPOIVISIT.ZATTRACTION ", new String[]{
                                            "ZPOIVISIT.ZIDSHARE",
                                            "ZPOIVISIT.ZUSERID", "ZPOIVISIT.ZVISITED",
                                            "ZATTRACTION.ZIDMTRIP",

                                            "ZPOIVISIT.ZTRIP",
                                            "ZPOIVISIT.ZCREATEDAT",


                                            "ZPOIVISIT.ZDATE",
                                            "ZPOIVISIT.ZSHAREDAT",

                                            "ZPOIVISIT.ZUPDATEDAT",
                                            "ZPOIVISIT.ZIDLOCAL"
                                    }, new String[]{
                                            "ZIDSHARE",
                                            "ZUSERID", "ZVISITED",
                                            "ZPOI",
                                            "ZTRIP",

                                            "ZCREATEDAT",
                                            "ZDATE",

                                            "ZSHAREDAT",
                                            "ZUPDATEDAT",
                                            "ZIDLOCAL"
                                    }, "ZPOIVISIT.ZIDSHARE=0 or ZPOIVISIT.ZIDSHARE is null") > 0) {
                                poiDb.rebuildVisits();
                            }
                            // User ratings, and the descriptions after them, follow the same
                            // pattern. The attraction's ids fill ZPOI, and for descriptions also
                            // ZPOIIDSHARE and ZPOIIDLOCAL. Rows are filtered on a missing share id
                            // for ratings and a missing remote id for descriptions.
                            poiDb.migrateTable("ZUSERRATING", "ZUSERRATING",
                                    "left join zattraction on zattraction.z_pk=ZUSERRATING.ZATTRACTION ",
                                    new String[]{

                                            "ZUSERRATING.ZALREADYSUGGESTED"
                                            , "ZUSERRATING.ZIDSHARE",
                                            "ZUSERRATING.ZRATING",
                                            "ZUSERRATING.ZUSERID",
                                            "zattraction.zidmtrip",
                                            "ZUSERRATING.ZCREATEDAT",

                                            "ZUSERRATING.ZSHAREDAT",
                                            "ZUSERRATING.ZUPDATEDAT",
                                            "ZUSERRATING.ZIDLOCAL"


                                    }, new String[]{
                                            "ZALREADYSUGGESTED",
                                            "ZIDSHARE",
                                            "ZRATING",
                                            "ZUSERID",
                                            "ZPOI",
                                            "ZCREATEDAT",
                                            "ZSHAREDAT",
                                            "ZUPDATEDAT",
                                            "ZIDLOCAL"
                                    }, "ZUSERRATING.ZIDSHARE=0  or ZUSERRATING.ZIDSHARE is null");
                            /****Description*****/
                            poiDb.migrateTable("ZDESCRIPTION", "ZDESCRIPTION",
                                    "left join zattraction on zattraction.z_pk=ZDESCRIPTION.ZATTRACTION ",
                                    new String[]{
                                            "ZDESCRIPTION.ZIDSHARE",
                                            "ZATTRACTION.ZIDMTRIP",
                                            "ZATTRACTION.ZIDSHARE",
                                            "ZATTRACTION.ZIDLOCAL", "ZDESCRIPTION.ZCREATEDAT",
                                            "ZDESCRIPTION.ZUPDATEDAT",
                                            "ZDESCRIPTION.ZEXTERNALLINK",
                                            "ZDESCRIPTION.ZLANGUAGE",
                                            "ZDESCRIPTION.ZSUBJECT",
                                            "ZDESCRIPTION.ZTEXTHTML"
                                    }, new String[]{
                                            "ZIDSHARE",
                                            "ZPOI",
                                            "ZPOIIDSHARE",
                                            "ZPOIIDLOCAL",
                                            "ZCREATEDAT",
                                            "ZUPDATEDAT",
                                            "ZEXTERNALLINK",
                                            "ZLANGUAGE",
                                            "ZSUBJECT",
                                            "ZTEXTHTML"
                                    }, "ZDESCRIPTION.zidmtrip=0 or ZDESCRIPTION.zidmtrip is null");
                            // carry the favorites over to zpoi
                            Cursor c = null;
                            // collate gathers an UPDATE statement, and haveCondition records
                            // whether any clause has been added yet.
                            String collate = "";
                            boolean haveCondition = false;

                            try {
                                // group_concat returns one row with three comma lists for the
                                // favorite attractions: remote ids, share ids and quoted local
                                // ids. A column is null or empty when no favorite has that kind of
                                // id.
                                c = poiDb.oldDb.rawQuery("select group_concat(zidmtrip,\",\") " +
                                        ",group_concat(zidshare,\",\")," +
                                        "group_concat(\"'\"||  zidlocal||\"'\",\",\") " +
                                        " from zattraction where zfavorite=1 and (zidmtrip>0 or zidshare>0 or ifnull(zidlocal,'')!='' )  ", null);
                                if (c != null && c.moveToFirst()) {
                                    // Example: remote ids 12,40 and local id 'a1' build "update
                                    // zpoi set zfavorite=1 where zidmtrip>0 and zidmtrip in
                                    // (12,40) or ifnull(zidlocal,'')!='' and zidlocal in ('a1')".
                                    // SQL binds AND before OR, so each kind of id stays its own
                                    // clause.
                                    collate = "update zpoi set zfavorite=1 where ";
                                    if (!StringUtils.isEmpty(c.getString(0))) {
                                        haveCondition = true;
                                        collate += " zidmtrip>0 and zidmtrip in (" + c.getString(0) + ") ";
                                    }
                                    if (!StringUtils.isEmpty(c.getString(1))) {
                                        // The or goes only between clauses, never before the first
                                        // one.
                                        if (haveCondition) {
                                            collate += " or ";
                                        }

                                        haveCondition = true;
                                        collate += " zidshare>0 and zidshare in (" + c.getString(1) + ") ";

                                    }
                                    if (!StringUtils.isEmpty(c.getString(2))) {

                                        if (haveCondition) {
                                            collate += " or ";
                                        }
                                        haveCondition = true;
                                        collate += " ifnull(zidlocal,'')!='' and zidlocal in (" + c.getString(2) + ") ";
                                    }
                                    // With no ids at all the statement is not run, since a WHERE
                                    // with nothing after it would be invalid SQL.
                                    if (haveCondition) {
                                        poiDb.newDb.execSQL(collate);
                                    }
                                }
                            } catch (Exception ex) {
                                AppUtils.logError(ex, false);
                            } finally {
                                AppUtils.closeCursor(c);
                            }
                            // carry the visited flags over to zpoi
                            c = null;
                            // haveCondition is reset here, and collate is reassigned below, so
                            // nothing from the favorites pass carries over.
                            haveCondition = false;
                            try {
                                // The same three lists, this time for attractions marked visited,
                                // drive an update of zvisited on zpoi.
                                c = poiDb.oldDb.rawQuery("select group_concat(zidmtrip,\",\") " +
                                        ",group_concat(zidshare,\",\")," +
                                        "group_concat(\"'\"||  zidlocal||\"'\",\",\") " +
                                        " from zattraction where zvisited=1 and (zidmtrip>0 or zidshare>0 or ifnull(zidlocal,'')!='' )  ", null);
                                if (c != null && c.moveToFirst()) {
                                    collate = "update zpoi set zvisited=1 where ";
                                    if (!StringUtils.isEmpty(c.getString(0))) {
                                        haveCondition = true;
                                        collate += " zidmtrip>0 and zidmtrip in (" + c.getString(0) + ") ";
                                    }
                                    if (!StringUtils.isEmpty(c.getString(1))) {
                                        if (haveCondition) {
                                            collate += " or ";

                                        }
                                        haveCondition = true;
                                        collate += " zidshare>0 and zidshare in (" + c.getString(1) + ") ";
                                    }
                                    if (!StringUtils.isEmpty(c.getString(2))) {

                                        if (haveCondition) {
                                            collate += " or ";

                                        }
                                        haveCondition = true;
                                        collate += " ifnull(zidlocal,'')!='' and zidlocal in (" + c.getString(2) + ") ";
                                    }
                                    if (haveCondition) {
                                        poiDb.newDb.execSQL(collate);
                                    }
                                }
                            } catch (Exception ex) {
                                AppUtils.logError(ex, false);
                            } finally {
                                AppUtils.closeCursor(c);
                            }
                            //update poi => usedtrip = 1
                            poiDb.newDb.execSQL("update zpoi set ZUSEDINTRIP=1 where " +
                                    "zidmtrip>0 and zidmtrip in (select zpoi from zvisit) or " +
                                    "zidshare>0 and zidshare in (select zpoiidshare from zvisit) " +
                                    "or ifnull(zidlocal,'')!='' and zidlocal in (select zpoiidlocal from zvisit) ");
                            //copy/move pictures
                            StoragePaths paths = StoragePaths.getInstance(context);
                            // The legacy pictures sit under rootDir/<database name in lower
                            // case>/data/pictures. They are copied into the shared pictures
                            // directory before the old folder is deleted, so that order must stay.
                            String oldPath = paths.rootDir + "/" + poiDb.getName().toLowerCase() + "/data/pictures";
                            File oldFolder = new File(oldPath);
                            String newPath = StoragePaths.getInstance(context).getPicturesDir();
                            StringUtils.copyDirectory(oldFolder, new File(newPath));
                            StringUtils.deleteRecursively(oldFolder);
                            //delete guide database
                            String dbPath = StoragePaths.getInstance(context).databaseDir + "/" + localSku;
                            // This path equals guidePath, which is deleted again after the block.
                            new File(dbPath).delete();
                        }


                    }

                } catch (Exception e) {
                    AppUtils.logError(e, false);
                } finally {
                    // poiDb is closed in finally whether the migration succeeded or threw, before
                    // the database file delete that follows.
                    if (poiDb != null) {
                        poiDb.close();
                        poiDb = null;
                    }
                }
                // Set even when the migration logged errors.
                result = true;
            }
            // Runs on every path, including the missing-file and "main" cases; File.delete on an
            // absent file just returns false.
            new File(guidePath).delete();

        } catch (Exception ex) {
            AppUtils.logError(ex, false);
            result = false;
        }
        return result;
    }


    /**
     * Downloads each pending picture and graphic from DatabaseMaintenance.queryPendingMedia that
     * is not already on disk, and marks files already present as downloaded at once. Downloads go
     * through FileDownloader with callbacks that mark the row on response. The loop ends with
     * false when the network drops or completable.isComplete() turns false. After a full pass it
     * records a poi_pictures DownloadInfo for each content item of the SKU and invalidates the
     * guide cache.
     */
    public static boolean downloadMedia(Context context, Completable completable, ApiResult state) {
        new Diagnostics();
        boolean result = true;
        Cursor mediaCursor = null;

        try {
            SharePostDao dao = SharePostDao.getInstance(context);
            VoyageQueries.checkMainVoyage(dao);


            mediaCursor = DatabaseMaintenance.queryPendingMedia(dao, state.ncpEnabled, state.sku, false);

            // A null cursor counts as one item, which keeps the throttle factor below at 1.
            int mediaCount = mediaCursor != null
                    ? mediaCursor.getCount()
                    : 1;
            long elapsedTime = System.currentTimeMillis();
            long zipInterval = 0;

            StoragePaths paths = StoragePaths.getInstance(context);
            String picturePath = paths.getPicturesDir() + "/";
            String graphicsPath = paths.getGraphicsDir() + "/";
            File pictureFolder = new File(picturePath);
            File graphicsFolder = new File(graphicsPath);
            // mkdirs runs first, so list() reads directories that exist.
            pictureFolder.mkdirs();
            graphicsFolder.mkdirs();
            // Each folder's names are read once and sorted, so a file downloaded during this loop
            // does not appear in the lists.
            List<String> pictureList = Arrays.asList(pictureFolder.list());
            Collections.sort(pictureList);
            List<String> graphicsList = Arrays.asList(graphicsFolder.list());
            Collections.sort(graphicsList);
            // binarySearch relies on sc ordering names the same way as the natural String order
            // used by Collections.sort.
            StringComparator sc = StringComparator.INSTANCE;
            AppSettings.reset();


            // The loop runs only while completable.isComplete() is true; if it is false at the
            // start, no row is read and the method returns false.
            while (mediaCursor != null && mediaCursor.moveToNext()
                    && completable.isComplete()) {
                try {
                    // Losing the network returns false straight away; the finally block still
                    // closes the cursor.
                    boolean mobileDisponible = AppUtils.isNetworkConnected(context);
                    if (!mobileDisponible) {
                        return false;
                    }
                    // Cursor columns: 0 is the media kind, 1 is the file name, and 2 is an int
                    // used both to build the picture URL and to mark the row.
                    String type = mediaCursor.getString(0);
                    int mediaType = mediaCursor.getInt(2);
                    String mediaFileName = mediaCursor.getString(1);

                    if ("picture".equalsIgnoreCase(type)) {
                        // A negative binarySearch result means the file is absent, so it is
                        // downloaded; a non-negative result marks the row at once.
                        int pos = Collections.binarySearch(pictureList, mediaFileName, sc);
                        if (pos < 0) {
                            FileDownloader.download(ImageUrls.buildImageUrl(mediaType, mediaFileName), picturePath + mediaFileName, context, new Callback() {
                                @Override
                                public final void onResponse(Call call, Response response) throws IOException {
                                    // Runs on any response the call delivers. onFailure does
                                    // nothing, so after a failure the row stays pending for a
                                    // later run.
                                    DatabaseMaintenance.markMediaDownloaded("picture", mediaType, dao);
                                }

                                @Override
                                public final void onFailure(Call call, IOException e) {
                                }
                            });
                        } else {
                            // The file is already on disk, so the row is marked synchronously.
                            DatabaseMaintenance.markMediaDownloaded("picture", mediaType, dao);
                        }
                    } else if ("graphic".equalsIgnoreCase(type)) {
                        int pos = Collections.binarySearch(graphicsList, mediaFileName, sc);
                        if (pos < 0) {
                            // Graphics come from a fixed update host, with the file name passed
                            // through ImageUrls.encodePath. Picture URLs, by contrast, come from
                            // ImageUrls.buildImageUrl using the media type and name.
                            FileDownloader.download("https://update.guides.example/graphics/" + ImageUrls.encodePath(mediaFileName), graphicsPath + mediaFileName, context, new Callback() {
                                @Override
                                public final void onResponse(Call call, Response response) throws IOException {
                                    DatabaseMaintenance.markMediaDownloaded("graphic", mediaType, dao);
                                }

                                @Override
                                public final void onFailure(Call call, IOException e) {
                                }
                            });
                        } else {
                            // The graphic is already on disk, so the row is marked synchronously.
                            DatabaseMaintenance.markMediaDownloaded("graphic", mediaType, dao);
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                // Checked after every item, so a stop request ends the method with false before
                // the next row.
                if (!completable.isComplete()) {
                    return false;
                }
                // The timer resets once zipInterval, the milliseconds since the last reset,
                // reaches 300 times mediaCount / 1000 (at least 1). For example, 2500 items give
                // 600 ms and 800 items give 300 ms.
                if (zipInterval >= 300 * (mediaCount > 1000 ? mediaCount / 1000 : 1)) {
                    elapsedTime = System.currentTimeMillis();
                    mediaCursor.getPosition();
                }
                zipInterval = System.currentTimeMillis() - elapsedTime;
            }
            // Reaching here with isComplete still true means the cursor was read to its end.
            if (completable.isComplete()) {
                try {
                    // One timestamp from nowSeconds is shared by all records of this pass.
                    long currentUnixTime = StringUtils.nowSeconds();
                    IndexImporter indexImporter = IndexImporter.getInstance(context);

                    ArrayList<ContentListItem> items = indexImporter.loadList(state.sku);
                    // A null list writes no records and skips flush.
                    if (items != null) {
                        for (ContentListItem item : items) {
                            // Each record starts undownloaded, with status -1 and an empty path,
                            // and is keyed by item id, type poi_pictures and the SKU. flush runs
                            // once after all records are saved.
                            DownloadInfo downloadInfo = new DownloadInfo();
                            downloadInfo.timestamp = currentUnixTime;
                            downloadInfo.path = "";
                            downloadInfo.downloaded = false;
                            downloadInfo.status = -1;
                            downloadInfo.itemId = item.id;
                            downloadInfo.type = "poi_pictures";
                            downloadInfo.sku = state.sku;
                            indexImporter.saveDownloadRecord(downloadInfo);
                        }
                        indexImporter.flush();
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                // The cache is invalidated even when writing the records failed, because that
                // failure is caught above.
                GuideUtils.invalidateCache(context);

            } else {
                result = false;
            }
        } catch (Exception e) {
            // An exception here is logged but leaves the result true.
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(mediaCursor);
        }
        return result;
    }

    /**
     * Loads AppConfig, writes true under the downloaded key for the SKU, then invalidates the
     * guide cache. It returns false only when one of these steps throws.
     */
    public static boolean markGuideDownloaded(String sku, Context context) {
        boolean result = false;
        try {
            AppPreferences prefs = AppPreferences.getInstance(context);
            AppConfig.load(context);
            prefs.writeBoolean(AppConfig.getDownloadedKey(sku), true);
            GuideUtils.invalidateCache(context);
            result = true;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return result;
    }

}
