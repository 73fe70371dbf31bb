/*
 * Checks the StringUtils text, number and file helpers, the StoragePaths folders, and the date and
 * time conversions of DateFormats and TimeUtils, all under Robolectric's application context. The
 * time test sets the default time zone and puts it back in a finally block, since the formats and
 * TimeUtils read the default zone.
 */
package com.velbevik.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.velbevik.TestData;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.time.TimeUtils;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The text, number, file, path and time rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serverTextAndNumbersAreNormalized() {
        assertEquals("", StringUtils.normalize(null));
        assertEquals("", StringUtils.normalize(" null ")); // org.json's text for a JSON null
        assertEquals("Oslo", StringUtils.normalize("  Oslo "));
        assertEquals(12, StringUtils.parseIntOrDefault(" 12 ", -1));
        // A Number is cut to its integer part, so 7.9 gives 7 rather than 8.
        assertEquals(7, StringUtils.parseIntOrDefault(7.9, -1));
        // Text holding any non-digit gives the default, here -1, and so does null.
        assertEquals(-1, StringUtils.parseIntOrDefault("12a", -1));
        assertEquals(-1, StringUtils.parseIntOrDefault(null, -1));
        // Parts that are not numbers are dropped and spaces around numbers are ignored: "1, x,3"
        // gives 1 and 3.
        assertEquals(java.util.Arrays.asList(1, 3), StringUtils.splitToList("1, x,3", null));
    }

    @Test
    public void archivesUnzipInsideTheirFolderAndFoldersDeleteWhole() throws Exception {
        File dir = new File(context.getCacheDir(), "unzip");
        String zipPath = new File(context.getCacheDir(), "guide.zip").getPath();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            zip.putNextEntry(new ZipEntry("a/b.txt"));
            zip.write("inside".getBytes(StandardCharsets.UTF_8));
            // This entry names a path one folder above the target folder.
            zip.putNextEntry(new ZipEntry("../escape.txt"));
            zip.write("outside".getBytes(StandardCharsets.UTF_8));
        }
        // After this call the archive file is deleted, as the check on zipPath below shows.
        assertTrue(StringUtils.unzip(zipPath, dir.getPath(), true, null, null));
        assertEquals("inside", StringUtils.readFile(new File(dir, "a/b.txt").getPath()));
        // The parent-folder entry is not written beside dir in the cache folder.
        assertFalse(new File(context.getCacheDir(), "escape.txt").exists());
        assertFalse(new File(zipPath).exists());
        assertFalse(StringUtils.unzip(zipPath, dir.getPath())); // the archive is gone

        // copyToFile creates the missing folder c before writing the three bytes.
        assertTrue(StringUtils.copyToFile(new ByteArrayInputStream(new byte[]{1, 2, 3}), dir.getPath() + "/c/d.bin"));
        assertEquals(3, new File(dir, "c/d.bin").length());
        assertTrue(StringUtils.deleteRecursively(dir));
        assertFalse(dir.exists());
    }

    @Test
    public void pathsLieUnderTheAppFolders() throws Exception {
        SharePostDao db = TestData.installDatabase();
        StoragePaths paths = StoragePaths.getInstance(context);
        String root = context.getExternalFilesDir(null).getAbsolutePath();
        assertEquals(root, paths.rootDir);
        // The database file lies in databaseDir under the name getDatabaseName returns.
        assertTrue(new File(paths.databaseDir, StoragePaths.getDatabaseName(context)).exists());
        assertTrue(paths.getStoreDir().startsWith(root + "/"));
        assertNotEquals(root, paths.getStoreDir());
        // The guide folder is rootDir plus the sku of the guide selected in the test database.
        assertEquals(root + "/oslo", paths.getGuideDir(db)); // the selected guide
    }

    @Test
    public void daysAndServerDatesConvert() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
        try {
            long t = DateFormats.createUtcFormat().parse("2019-05-03T14:30:00.000Z").getTime();
            assertEquals(1556893800000L, t);
            assertEquals("2019-05-03T14:30:00.000Z", DateFormats.createUtcFormat().format(new java.util.Date(t)));
            // toUtc adds the zone offset, which is two hours at this instant under Europe/Oslo.
            assertEquals(t + 2 * 3600000L, TimeUtils.toUtc(t).getTime()); // CEST wall clock
            // startOfDay gives local midnight of the same day.
            assertEquals("2019-05-03 00:00:00", DateFormats.getDateTimeFormat().format(TimeUtils.startOfDay(new java.util.Date(t))));
            assertEquals(TimeUtils.startOfDay(t) + 86400000L - 1, TimeUtils.endOfDay(t));
            // 36 hours is 1.5 days: daysBetween returns a fraction, not a count of whole days.
            assertEquals(1.5, TimeUtils.daysBetween(t, t + 36 * 3600000L), 1e-9);
            // The start and end of one day compare as equal; a time one day later compares below
            // zero.
            assertEquals(0, TimeUtils.compareDays(TimeUtils.startOfDay(t), TimeUtils.endOfDay(t)));
            assertTrue(TimeUtils.compareDays(t, t + 86400000L) < 0);
        } finally {
            // Restores the zone so that later tests run under the default.
            TimeZone.setDefault(saved);
        }
    }
}
