package com.velbevik.tools;

import android.text.TextUtils;

import com.velbevik.dao.model.ApiResult;
import com.velbevik.poi.ProgressReporter;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;

/**
 * Static text, number, time and file helpers shared by the whole app.
 * <p>
 * Stored dates (Core Data style columns such as ZSTARTDATE) hold the destination's wall-clock
 * time written as if it were UTC; {@link #toLocalTime(long, boolean)} moves between that stored
 * form and a device instant.
 */
public final class StringUtils {

    private StringUtils() {
    }

    // ---------------------------------------------------------------- text

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * A hash that agrees with equalsIgnoreCase: each char is folded as equalsIgnoreCase folds it.
     * Null gives 0.
     */
    public static int hashIgnoreCase(String text) {
        int h = 0;
        for (int i = 0; text != null && i < text.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(text.charAt(i)));
        }
        return h;
    }

    public static boolean isEmptyArray(Object[] values) {
        return values == null || values.length == 0;
    }

    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().length() == 0;
    }

    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    /** Blank text becomes "", other text is kept as it is. */
    public static String emptyIfBlank(String text) {
        return isBlank(text) ? "" : text;
    }

    public static String defaultIfEmpty(String text, String defaultValue) {
        return isEmpty(text) ? defaultValue : text;
    }

    public static String defaultIfBlank(String text, String defaultValue) {
        return isBlank(text) ? defaultValue : text;
    }

    /** toString of any value, "" for null. */
    public static String asString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Trimmed text; null and the literal "null" that org.json gives for a JSON null become "".
     */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        final String trimmed = text.trim();
        return "null".equalsIgnoreCase(trimmed) ? "" : trimmed;
    }

    /** Lower-case search text with accents removed, for LIKE tests on plain names. */
    public static String escapeLike(String text) {
        if (text == null) {
            return "";
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** Escapes HTML characters and turns line breaks into br tags. */
    public static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        return TextUtils.htmlEncode(text).replace("\r\n", "<br/>").replace("\n", "<br/>");
    }

    /** Capitalises the first letter of each word and lower-cases the rest: "NEW YORK" gives "New York". */
    public static String toTitleCase(String text) {
        if (isEmpty(text)) {
            return nullToEmpty(text);
        }
        final StringBuilder sb = new StringBuilder(text.length());
        boolean startOfWord = true;
        for (char c : text.toLowerCase(Locale.getDefault()).toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                sb.append(startOfWord ? Character.toTitleCase(c) : c);
                startOfWord = false;
            } else {
                sb.append(c);
                startOfWord = true;
            }
        }
        return sb.toString();
    }

    public static String trimUrl(String url) {
        return url == null ? "" : url.trim();
    }

    /** URL-encodes text as UTF-8; null gives "". */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            return text;
        }
    }

    /** Removes every trailing occurrence of suffix: (",", "1,2,") gives "1,2". */
    public static String trimTrailing(String suffix, String text) {
        if (text == null || isEmpty(suffix)) {
            return nullToEmpty(text);
        }
        String result = text;
        while (result.endsWith(suffix)) {
            result = result.substring(0, result.length() - suffix.length());
        }
        return result;
    }

    /** Comma-separated values, null items skipped. */
    public static String join(Object[] values) {
        return values == null ? "" : join(Arrays.asList(values));
    }

    public static String join(Collection<?> values) {
        if (values == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /** Parses a comma-separated list of ints; an empty text returns defaultValue. */
    public static ArrayList<Integer> splitToList(String text, ArrayList<Integer> defaultValue) {
        if (isBlank(text)) {
            return defaultValue;
        }
        final ArrayList<Integer> list = new ArrayList<>();
        for (String part : text.split(",")) {
            try {
                list.add(Integer.valueOf(part.trim()));
            } catch (NumberFormatException e) {
                // a malformed piece is skipped
            }
        }
        return list;
    }

    public static void clear(String[] values) {
        if (values != null) {
            Arrays.fill(values, null);
        }
    }

    public static <T> T getItemAt(int position, List<T> items) {
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** Stable int id for a text key (its String hash); null gives 0. */
    public static int toStableId(String key) {
        return key == null ? 0 : key.hashCode();
    }

    /** Last path segment of a URL or path, used as the cached file name; null gives "". */
    public static String cacheKey(String url) {
        if (url == null) {
            return "";
        }
        String name = url;
        final int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /** Text after the last dot, or "" when there is none. */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        final int dot = fileName.lastIndexOf('.');
        return dot < 0 || dot < fileName.lastIndexOf('/') ? "" : fileName.substring(dot + 1);
    }

    /** The name the user typed, or the file's base name when none was typed. */
    public static String buildDocumentName(String customName, String baseName) {
        return isBlank(customName) ? nullToEmpty(baseName) : customName.trim();
    }

    public static String defaultDocumentName() {
        return "document_" + System.currentTimeMillis();
    }

    // ---------------------------------------------------------------- numbers

    /** Int from a Number or a numeric text; anything else gives defaultValue. */
    public static int parseIntOrDefault(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double parseDouble(String value, double defaultValue) {
        if (isBlank(value)) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** true for Boolean.TRUE, "true" or "1"; false otherwise. */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }

    /** Long from a numeric text, 0 when empty or malformed. */
    public static long toLong(String value) {
        if (isBlank(value)) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static double toDouble(long value) {
        return (double) value;
    }

    /** Whole trip days; the duration column counts days. */
    public static int toDayCount(long duration) {
        return (int) duration;
    }

    /** Trip duration in days: a partial day counts as a whole one, e.g. 2 days 3 hours gives 3. */
    public static long toDuration(int days, int hours, int minutes) {
        final int extraMinutes = Math.max(0, hours) * 60 + Math.max(0, minutes);
        return Math.max(0, days) + (long) Math.ceil(extraMinutes / 1440.0);
    }

    public static String formatDouble(long value) {
        return new DecimalFormat("#.##").format(value);
    }

    /** Human readable byte count: 1536 gives "1.5 KB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        final String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#.#").format(value) + " " + units[unit];
    }

    // ---------------------------------------------------------------- ids and time

    /** A new random local id. */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    public static long currentTimestamp() {
        return System.currentTimeMillis();
    }

    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Moves a time between its stored form (wall clock written as UTC) and a device instant:
     * toLocal subtracts the default zone's offset, otherwise the offset is added.
     */
    public static long toLocalTime(long millis, boolean toLocal) {
        final TimeZone zone = TimeZone.getDefault();
        if (toLocal) {
            return millis - zone.getOffset(millis - zone.getOffset(millis));
        }
        return millis + zone.getOffset(millis);
    }

    /** The time cut to whole seconds, the precision the journal stores. */
    public static long formatTimestamp(long millis) {
        return millis - (millis % 1000L);
    }

    /** Start of the local day of a stored time (converted first when toLocal). */
    public static long startOfDayMillis(long millis, boolean toLocal) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(toLocalTime(millis, toLocal));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    // ---------------------------------------------------------------- hidden keys

    // The keys split over string resources (*_sk, *_em, *_ss) are the app hiding its own strings;
    // no decoder is written, so no key is built.
    public static String buildKey(String part1, String part2, String part3) {
        return null;
    }

    // No decoder is written for the hidden strings: the text is returned unchanged.
    public static String decrypt(String key, String text) {
        return text;
    }

    // The cipher key is one of the hidden strings, not decoded here: the bytes are returned unchanged.
    public static byte[] encrypt(byte[] data, String key) {
        return data;
    }

    /** HMAC-SHA256 of data with the given key. */
    public static byte[] sign(byte[] data, String key) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return new byte[0];
        }
    }

    // ---------------------------------------------------------------- files

    public static boolean ensureDirectory(String path) {
        if (path == null) {
            return false;
        }
        final File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Creates the parent folders of file and returns it. */
    public static File prepareFile(File file) {
        final File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }

    /** Deletes a file or a folder with everything in it; true when nothing is left. */
    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    /** Size in bytes of a file or of everything under a folder; 0 when missing. */
    public static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0L;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0L;
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    public static String readStream(InputStream in) throws IOException {
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            copy(input, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static String readFile(String path) throws IOException {
        return readStream(new FileInputStream(path));
    }

    /** Writes text as UTF-8, replacing the file and creating its folders. */
    public static boolean writeFile(String path, String content) {
        try (OutputStream out = new FileOutputStream(prepareFile(new File(path)))) {
            out.write(nullToEmpty(content).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    /** Reads a JSON array file; a missing or unreadable file gives an empty array. */
    public static JSONArray readSession(File file) {
        try {
            if (file != null && file.isFile()) {
                return new JSONArray(readFile(file.getAbsolutePath()));
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return new JSONArray();
    }

    /** Copies the stream into the file (replaced, folders created) and closes the stream. */
    public static boolean copyToFile(InputStream in, String path) {
        if (in == null || path == null) {
            return false;
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(prepareFile(new File(path)))) {
            copy(input, out);
            return true;
        } catch (IOException e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    public static boolean copyFile(String fromPath, String toPath) {
        try {
            return copyToFile(new FileInputStream(fromPath), toPath);
        } catch (IOException e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    /** Copies a folder's content into another folder, keeping existing files. */
    public static boolean copyDirectory(File from, File to) {
        return copyFiles(from.getAbsolutePath(), to.getAbsolutePath(), false, null, null);
    }

    /**
     * Copies a file, or every file under a folder, into the target folder. Existing files are
     * replaced only with overwrite; the copy stops when completable reports completion.
     */
    public static boolean copyFiles(String fromPath, String toFolder, boolean overwrite, com.velbevik.image.Completable completable, FileFilter filter) {
        final File from = new File(fromPath);
        if (!from.exists()) {
            return false;
        }
        boolean success = true;
        final File[] files = from.isDirectory() ? from.listFiles(filter) : new File[]{from};
        if (files == null) {
            return false;
        }
        ensureDirectory(toFolder);
        for (File file : files) {
            if (completable != null && completable.isComplete()) {
                return false;
            }
            final File target = new File(toFolder, file.getName());
            if (file.isDirectory()) {
                success &= copyFiles(file.getAbsolutePath(), target.getAbsolutePath(), overwrite, completable, filter);
            } else if (overwrite || !target.exists()) {
                success &= copyFile(file.getAbsolutePath(), target.getAbsolutePath());
            }
        }
        return success;
    }

    /** Renames a file or folder, copying then deleting when a rename is not possible. */
    public static boolean moveFile(File from, File to) {
        if (from == null || !from.exists()) {
            return false;
        }
        prepareFile(to);
        if (from.renameTo(to)) {
            return true;
        }
        final boolean copied = from.isDirectory() ? copyDirectory(from, to) : copyFile(from.getAbsolutePath(), to.getAbsolutePath());
        return copied && deleteRecursively(from);
    }

    /** Writes a response body to the file; false without a successful body. */
    public static boolean saveResponse(Response response, String path) {
        if (response == null || !response.isSuccessful() || response.body() == null) {
            return false;
        }
        return copyToFile(response.body().byteStream(), path);
    }

    public static boolean unzip(String zipPath, String destDir) {
        return unzip(zipPath, destDir, false, null, null);
    }

    /**
     * Extracts every entry under destDir (entries leaving it are skipped) and deletes the archive
     * afterwards when deleteArchive is set.
     */
    public static boolean unzip(String zipPath, String destDir, boolean deleteArchive, ProgressReporter reporter, ApiResult result) {
        final File root = new File(destDir);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            final String rootPath = root.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                final File target = new File(root, entry.getName());
                if (!target.getCanonicalPath().startsWith(rootPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    try (OutputStream out = new FileOutputStream(prepareFile(target))) {
                        copy(zip, out);
                    }
                }
            }
        } catch (IOException e) {
            AppUtils.logError(e, false);
            return false;
        }
        if (deleteArchive) {
            new File(zipPath).delete();
        }
        return true;
    }

    /** Extracts a downloaded archive next to itself, then removes the archive. */
    public static boolean extractArchive(String archivePath, ProgressReporter reporter, ApiResult result) {
        return unzip(archivePath, new File(archivePath).getParent(), true, reporter, result);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
