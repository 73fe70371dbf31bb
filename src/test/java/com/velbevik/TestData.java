package com.velbevik;

import android.content.Context;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.IndexImporter;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.StringUtils;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: a fresh app state per test, the bundled database installed as the splash does. */
public final class TestData {
    private TestData() {
    }

    /**
     * Each Robolectric test has new app folders, but the app's singletons outlive a test: clear them, then
     * unzip the bundled guide database where the splash puts it. Returns the app's database.
     */
    public static SharePostDao installDatabase() throws Exception {
        for (Class<?> type : new Class<?>[] {SharePostDao.class, IndexImporter.class, AppPreferences.class,
                AppSettings.class, StoragePaths.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Trip.clearCache();
        Context context = RuntimeEnvironment.getApplication();
        String basePath = StoragePaths.forContext(context).basePath;
        String dbFile = basePath + "/" + StoragePaths.getDataFileName(context);
        new File(basePath).mkdirs();
        StringUtils.copyToFile(context.getAssets().open("data/" + StoragePaths.getDataFileName(context)), dbFile + ".zip");
        StringUtils.unzip(dbFile + ".zip", basePath, true, null, null);
        AppPreferences.markDbDone(context);
        return SharePostDao.getInstance(context);
    }

    /** Dates the main trip {@code days} days long from tomorrow, as the trip screens save it. */
    public static void mainTripFromTomorrow(SharePostDao db, int days) {
        Trip trip = Trip.getMain(db);
        long start = System.currentTimeMillis() + 86400000L;
        trip.setStartDate(start);
        trip.setEndDate(start + (days - 1) * 86400000L);
        Trip.saveAndCache(trip, true, db);
    }
}
