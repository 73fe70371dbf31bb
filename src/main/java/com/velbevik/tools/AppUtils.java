/*
 * Provides static Android helpers used across the app: error reporting, unit and size conversion,
 * bitmap scaling and decoding, connectivity, permission and hardware checks, locale-based date
 * formats, duration and byte formatting, and routing of tapped links. Nearly every helper wraps
 * its work in a try block, sends failures to logError and returns a fallback value such as false,
 * null, an empty string or an empty map instead of throwing. Contact actions and the link helpers
 * all funnel into openUrl, which picks a handler by URL prefix or suffix in a fixed order. The
 * only mutable shared state is the cached flight notification id, filled lazily from shared
 * preferences on first use.
 */
package com.velbevik.tools;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.AlarmManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.velbevik.AppNavigator;
import com.velbevik.api.FileDownloader;
import com.velbevik.cursor.GuideLauncher;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Description;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.web.HtmlUtils;
import com.velbevik.view.web.WebViewDialog;
import com.nightonke.boommenu.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.NodeTraversor;

public final class AppUtils {

    /**
     * Converted to pixels once, when the class is loaded, using the density Util sees at that
     * moment; a later density change does not update it.
     */
    public static final int DEFAULT_ICON_SIZE = Util.dp2px(25f);
    /**
     * Process-wide cache filled by getFlightNotificationId; it stays null until the first call,
     * and after that the preference is not read again.
     */
    private static String flightNotificationId = null;

    /**
     * Gives the view zero-size layout params when it has none.
     */
    public static void ensureLayoutParams(View v) {
        if(v == null)
            return;
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if(params == null) {
            // A zero-by-zero size makes the view take no space until a caller sets real params;
            // params that already exist are never replaced.
            params = new ViewGroup.LayoutParams(0, 0);
            v.setLayoutParams(params);
        }
    }

    /**
     * Splits the query part of a URL-like string into a key-to-value map, for example
     * "page?a=1&b=2&c" gives {a=1, b=2}; parse errors are logged and leave whatever was collected
     * so far.
     */
    public static HashMap<String, String> parseQueryParams(String input) {
        HashMap<String, String> hm = new HashMap<>();
        try {
            // Only the text after the last '?' counts, so "a?b?c=1" yields c=1; when there is no
            // '?' or it is the last character, the empty map is returned.
            int index = input.lastIndexOf("?");
            if (index < 0 || (index + 1) >= input.length()) {
                return hm;
            }

            String query = input.substring(index + 1);
            String[] params = query.split("&");
            for (String param : params) {
                // Only exact key=value pairs are kept: "flag" and "a=b=c" are skipped, values stay
                // URL-encoded, and a repeated key keeps its last value.
                String[] kvp = param.split("=");
                if (kvp.length == 2) {
                    hm.put(kvp[0], kvp[1]);
                }
            }
        } catch (Exception e) {
            // A null input throws at lastIndexOf and ends up here, so callers get an empty map,
            // not an exception.
            AppUtils.logError(e, false);
        }
        return hm;
    }

    /**
     * Reports t through Analytics only when force is true and the GuideUtils check returns false;
     * every force=false call in this class therefore does nothing. Any failure while reporting is
     * swallowed, so logging never throws into the caller.
     */
    public static void logError(Throwable t, boolean force) {
        try {
            if (!force || GuideUtils.isPastDec2020()) {
                return;
            }

            Analytics.report(t);
        } catch (Throwable e) {
        }
    }

    public static Uri getFileUri(Context context, File file) {
        if (context == null) {
            return null;
        }
        // The authority is the package name plus ".provider", and it has to match the FileProvider
        // declared in the manifest, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    public static int convertDpToPx(int dp, DisplayMetrics displayMetrics) {
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative input: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    public static int dpToPxFromConfig(int dp) {
        AppPreferences appPreferences = AppPreferences.getInstance(null);
        // Without an AppPreferences instance the dp value is returned unconverted, so the caller
        // gets a size in dp, not pixels.
        if (appPreferences == null) {
            return dp;
        }
        return (int) (dp * AppPreferences.getInstance(null).density + 0.5f);
    }

    public static int parseColorOrDefault(String color, int defaultColor) {
        try {
            // Null or empty text gives the default without parsing; text that Color.parseColor
            // rejects throws IllegalArgumentException, which is logged and also yields the
            // default.
            return StringUtils.isEmpty(color) ? defaultColor : Color.parseColor(color);
        } catch (Exception e) {
            logError(e, false);
        }
        return defaultColor;
    }

    public static void hideSoftInput(Activity activity, IBinder windowToken) {
        try {
            // A null activity throws here and is only logged; without a token or an input manager
            // nothing happens. HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED
            // on screen.
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);

            if (windowToken == null || inputMethodManager == null) {
                return;
            }
            inputMethodManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    public static void hideKeyboard(Activity activity) {
        try {
            // The focused view supplies the window token; when nothing has focus the keyboard is
            // left as it is.
            View v = activity.getCurrentFocus();
            if (v == null) {
                return;
            }
            hideSoftInput(activity, v.getWindowToken());
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    public static boolean isBlank(CharSequence text) {
        // True for null, or for text whose string form StringUtils.isEmpty accepts.
        return text == null || StringUtils.isEmpty(text.toString());
    }

    /**
     * Returns the same bitmap object when a desired bound is zero or negative, or when it already
     * fits; otherwise it returns a new, proportionally shrunk copy and leaves the original
     * unrecycled.
     */
    public static Bitmap scaleBitmapToFit(Bitmap bm, int desiredWidth, int desiredHeight) {
        if (desiredWidth <= 0 || desiredHeight <= 0) {
            return bm;
        }

        int realWidth = bm.getWidth();
        int realHeight = bm.getHeight();
        if (realWidth <= desiredWidth && realHeight <= desiredHeight) {
            return bm;
        }

        // resize to fit size
        float factor = 1;
        float scaledWidth = realWidth;
        float scaledHeight = realHeight;
        // The divisor grows in 0.1 steps until both sides fit. For 1000x500 into 300x300, 3.3
        // still gives about 303 px wide, so it stops near 3.4 with roughly 294x147.
        while (scaledWidth > desiredWidth || scaledHeight > desiredHeight) {
            factor += 0.1;
            scaledWidth = realWidth / factor;
            scaledHeight = realHeight / factor;
        }

        // Both ratios equal 1/factor, so the aspect ratio is kept; passing filter=true to
        // createBitmap smooths the downscale.
        float scaleWidth = scaledWidth / realWidth;
        float scaleHeight = scaledHeight / realHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bm, 0, 0, realWidth, realHeight, matrix, true);
    }

    public static String formatDate(String pattern, Object date, DateFormat dateFormat, Context context) {
        DateFormat format = dateFormat;
        // An explicit DateFormat always wins; a pattern is used only when a context is there to
        // supply the locale, and with neither the result is an empty string.
        if (dateFormat == null && pattern != null && context != null) {
            format = new SimpleDateFormat(pattern, AppPreferences.getLocale(context));
        }

        if (format == null) {
            return "";
        }

        return format.format(date);
    }

    public static boolean cancelTask(AsyncTask task) {
        if (task == null) {
            return true;
        }

        // Only a RUNNING task is cancelled, with interruption; a null, pending or finished task is
        // left as is, and the method reports true in every case.
        if (task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
        return true;
    }

    public static String getFilePathFromUri(Uri uri, Context context) {
        try {
            // FileText.resolvePath is tried first; the fallbacks below run only when it returns an
            // empty path.
            String path = FileText.resolvePath(context, uri);
            if (StringUtils.isEmpty(path)) {
                if (StringUtils.isEmpty(path) && uri != null) {
                    path = StoragePaths.getInstance(context).getRootPath() + "/" + uri.getLastPathSegment();
                }
                if (path != null && path.startsWith("file:///")) {
                    path = path.replaceAll("file://", "");
                }
            }
            return path;
        } catch (Exception e) {
            logError(e, false);
        }
        return null;
    }

    public static void closeCursor(Cursor cursor) {
        // The isClosed check avoids closing twice; a null cursor is ignored.
        if ((cursor != null) && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static Spanned fromHtml(String source) {
        // From Android N on, the mode flag is required; FROM_HTML_MODE_LEGACY keeps the block
        // spacing of the older single-argument call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    /**
     * Decodes an image from a content URI at a power-of-two reduction chosen so its longer side
     * comes out at most 70 px; any failure is logged and gives null.
     */
    public static Bitmap decodeSampledBitmap(Uri imageUri, Context context) {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            // Decode image size
            final int THUMBNAIL_SIZE = 70;
            inputStream = context.getContentResolver().openInputStream(imageUri);
            if (inputStream == null) {
                return null;
            }
            // The stream is copied into memory because it is decoded twice, once for the bounds
            // and once for the pixels, and a content stream cannot be rewound.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int count;
            while ((count = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            byte[] inputData = buffer.toByteArray();

            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            // With inJustDecodeBounds only outWidth and outHeight are filled; no pixel memory is
            // allocated.
            onlyBoundsOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(new ByteArrayInputStream(inputData), null, onlyBoundsOptions);
            int sampleSize = 1;
            if (onlyBoundsOptions.outHeight > THUMBNAIL_SIZE || onlyBoundsOptions.outWidth > THUMBNAIL_SIZE) {
                // Smallest power of two that brings the longer side to 70 or below: for 1000 px,
                // log(0.07)/log(0.5) is about 3.84, ceil gives 4, so the sample size is 16 and the
                // result is about 62 px; 100 px gives 2.
                sampleSize = (int) Math.pow(2d, Math.ceil(
                        Math.log(THUMBNAIL_SIZE / (double) Math.max(onlyBoundsOptions.outHeight, onlyBoundsOptions.outWidth))
                                / Math.log(0.5)));
            }

            // Decode bitmap with inSampleSize set
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = sampleSize;
            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(inputData), null, bitmapOptions);
        } catch (Exception e) {
            logError(e, false);
        } finally {
            // Only the content stream holds a resource; the byte-array streams need no closing.
            IOUtils.closeQuietly(inputStream);
        }
        return bitmap;
    }

    public static String getFlightNotificationId(Context context) {
        // The first call reads the stored id, or generates one and saves it, so the value stays
        // the same across app restarts; later calls return the cached field and ignore context.
        if (flightNotificationId == null) {
            SharedPreferences pref = context.getSharedPreferences("flight_notification_click", Context.MODE_PRIVATE);
            flightNotificationId = pref.getString("RECEIVER_FLIGHT_NOTIFICATION_ID", null);

            if (StringUtils.isEmpty(flightNotificationId)) {
                flightNotificationId = StringUtils.generateId();
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("RECEIVER_FLIGHT_NOTIFICATION_ID", flightNotificationId);
                // apply writes asynchronously; the in-memory preference and the static field
                // already hold the id, so the caller does not wait on disk.
                editor.apply();
            }
        }
        return flightNotificationId;
    }

    public static boolean hasWifiConnection(ConnectivityManager connectivityManager) {
        try {
            // Checks every network, not just the active one, so a connected Wi-Fi link counts even
            // while another network is the default; errors give false.
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                    return true;
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return false;
    }

    public static boolean hasRequiredHardware(Context context) {
        // Short-circuits left to right, so the camera is only checked, and possibly opened, when
        // location passes.
        return hasLocationPermission(context) && hasCamera(context) && hasGyroscope(context);
    }

    public static boolean hasLocationPermission(Context context) {
        boolean coarse = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean fine = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        // Either permission is enough, but the device's location setting must also be on.
        return AppUtils.isLocationEnabled(context) && (coarse || fine);
    }

    public static boolean hasCamera(Context context) {
        // The feature flag is checked first; opening the camera is only a fallback for devices
        // that do not declare the feature.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || probeCamera();
    }

    public static boolean hasGyroscope(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        // LOCATION_MODE_OFF is 0, so a failed read leaves locationMode at 0 and counts as location
        // being off.
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    private static boolean probeCamera() {
        boolean result = false;
        try {
            // Camera.open takes the first back-facing camera and returns null when there is none;
            // release then throws, and the catch leaves result false. A camera that opens is
            // released at once so it is not held.
            Camera camera = Camera.open();
            boolean opened = camera != null;
            camera.release();
            result = opened;
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        return result;
    }

    public static boolean hasCompass(Context context) {
        // Needs both a compass sensor and location support; either one missing gives false.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS) && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    public static String formatDuration(int duration, Context context, boolean hideMoreThanAnHour) {
        // Reads duration as minutes. Zero, or more than 90 when hideMoreThanAnHour is set, gives
        // an empty string; the && binds before ||, so the zero case applies even when the flag is
        // off.
        if (hideMoreThanAnHour && duration > 90 || duration == 0) {
            return "";
        } else if (duration < 60) {
            return context.getString(R.string.___0f_min, (float) duration);
        } else {
            int minutes = duration % 60;
            if (minutes > 0) {
                // 135 gives 2 and 15 through the hours-and-minutes string; an exact 120 skips the
                // minutes and appends the hour suffix to "2".
                return context.getString(R.string.__decimalValue__h_decimalValue__min, duration / 60, minutes);
            } else {
                return duration / 60 + context.getString(R.string.h);
            }
        }
    }

    public static long getExternalFreeBytes() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Free blocks include blocks reserved for the system, so this can be larger than what an
        // app can actually write.
        return stat.getBlockSizeLong() * stat.getFreeBlocksLong();
    }

    public static boolean isGoogleMapsInstalled(Context context) {
        try {
            // Lookup by package name only; NameNotFoundException is the sole "not installed"
            // signal.
            context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch(PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static File getExternalFilesDirectory(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir != null) {
            return dir;
        }

        String name = context.getPackageName();
        File sdd = Environment.getExternalStorageDirectory();
        // Used when getExternalFilesDir returns null, for example with storage unmounted; the path
        // is built by hand and is not created here.
        return new File(sdd.getAbsolutePath() + "/Android/data/" + name + "/files");
    }

    public static long getInternalFreeBytes() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        // Available blocks exclude reserved ones, the space an app can actually use.
        long availableBlocks = stat.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }

    public static int getScreenOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            // Without a window manager the caller gets portrait.
            return Configuration.ORIENTATION_PORTRAIT;
        }

        Display display = windowManager.getDefaultDisplay();
        int orientation = display.getOrientation();
        // The orientation is derived from the display size at every rotation; equal width and
        // height gives ORIENTATION_SQUARE.
        Configuration config = context.getResources().getConfiguration();
        orientation = config.orientation;
        // check for square displays
        if (display.getWidth() == display.getHeight()) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else {
            if(display.getWidth() < display.getHeight()) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    public static boolean launchApp(String packageName, Context context, boolean finish) {
        try {
            Context appContext = context.getApplicationContext();
            // A package without a launch activity gives a null intent; addCategory then throws, so
            // the method logs and returns false.
            Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(intent);
            // The caller's activity is finished only after startActivity succeeds, and only when
            // the context really is an Activity.
            if(finish && (context instanceof Activity)){
                ((Activity)context).finish();
            }
            return true;
        } catch (Exception error) {
            AppUtils.logError(error, false);
        }
        return false;
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Success of the lookup is the whole answer; the returned info is not used.
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static Bitmap getBitmapFromResource(Resources resources, int id) {
        // Ids of zero or below are treated as absent and give null without touching resources.
        if (id <= 0) {
            return null;
        }

        try {
            Drawable drawable = resources.getDrawable(id);
            return ((BitmapDrawable) drawable).getBitmap();
        } catch (OutOfMemoryError e) {
        }
        return null;
    }

    public static boolean isTabletScreen(Resources resources) {
        try {
            int currMetrics = resources.getDisplayMetrics().densityDpi;
            // At 240 dpi or more a large or bigger layout is a tablet, as pixels say nothing of the
            // size there. At 120 dpi a small layout is never a tablet. Otherwise a large layout, or
            // a width over 480 pixels, decides. A 160 dpi normal screen 600 pixels wide counts as a
            // tablet.
            if (currMetrics >= 240) {
                return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            }
            if (currMetrics == 120) {
                int screenSize = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                    return false;
                }
            }

            int screenSize = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                return true;
            }

            return resources.getDisplayMetrics().widthPixels > 480;
        } catch (Exception e) {
            logError(e, false);
        }
        return false;
    }

    public static boolean isLargeScreen(Context context) {
        // True for both large and xlarge layouts, since the size constants grow in that order.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        }
        return false;
    }

    public static int getVersionCode(Context context) {
        // -1 marks a failed lookup; real version codes are positive.
        int version = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return version;
    }

    public static boolean isValidEmail(String target) {
        // Matches the whole string against Android's EMAIL_ADDRESS pattern, not just a part of it.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isValidUri(String url) {
        try {
            if (StringUtils.isEmpty(url))
                return false;
            // Uri.parse does not check syntax, so any non-empty string gets past these checks.
            Uri uri = Uri.parse(url);
            if (uri == null || uri.toString().length() <= 0) {
                return false;
            }
            return uri.toString().length() > 0;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return false;
    }

    /**
     * Moves the pixels through a memory-mapped temporary file: the original bitmap is recycled and
     * a new one with the same size and config is rebuilt from the file. Errors are logged and the
     * current value of the local variable is returned.
     */
    public static Bitmap copyBitmapThroughFile(Bitmap bitmap) {
        File file = null;
        RandomAccessFile randomAccessFile = null;
        try {
            // temporary file backing the pixel copy
            file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");
            randomAccessFile = new RandomAccessFile(file, "rw");

            // get the width and height of bitmap
            int imgWidth = bitmap.getWidth();
            int imgHeight = bitmap.getHeight();

            // keep the config of the bitmap
            Bitmap.Config config = bitmap.getConfig();

            // create mapped bytebuffer
            FileChannel channel = randomAccessFile.getChannel();
            // The mapping is sized rowBytes times height, exactly the byte count
            // copyPixelsToBuffer writes; for a 100x50 ARGB_8888 bitmap, 400 * 50 = 20000 bytes.
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, bitmap.getRowBytes() * imgHeight);

            // copy the pixels of the bitmap into the mapped buffer
            bitmap.copyPixelsToBuffer(map);
            // The original's pixel memory is freed before the new bitmap is allocated, so both
            // never need to be in memory at once.
            bitmap.recycle();
            System.gc();

            // create new bitmap
            bitmap = Bitmap.createBitmap(imgWidth, imgHeight, config);
            ((Buffer) map).position(0);
            // copyPixelsToBuffer left the position at the end; rewinding to 0 lets
            // copyPixelsFromBuffer read from the first byte.
            bitmap.copyPixelsFromBuffer(map);

            channel.close();
        } catch (Exception ex) {
            logError(ex, false);
        } finally {
            IOUtils.closeQuietly(randomAccessFile);
            // The temporary file is deleted on every path, after its RandomAccessFile has been
            // closed.
            if (file != null) {
                file.delete();
            }
        }
        return bitmap;
    }

    public static int getCpuCoreCount() {
        try {
            FileFilter cpuDirFilter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Exactly "cpu" plus one digit, so cpufreq and cpuidle are skipped and at most
                    // ten entries, cpu0 to cpu9, can be counted.
                    return Pattern.matches("cpu[0-9]", pathname.getName());
                }
            };

            File chk = new File("/sys/devices/system/cpu/");
            File[] cpus = chk.listFiles(cpuDirFilter);
            // Never less than 1; an unreadable directory makes listFiles return null, the length
            // access throws, and the catch also gives 1.
            return Math.max(1, cpus.length);
        }catch (Exception e){
            return 1;
        }
    }

    public static String toHexColor(int color) {
        return String.format("#%08X", (0xffffff & color));
    }

    public static void logErrorWithMessage(Throwable error, boolean force, String message) {
        try {
            // Builds one message from the error's class, its message and the extra text, for
            // example "class java.io.IOException:timeout:loading map", and keeps the original
            // stack trace so the report points to the real origin.
            Throwable newError = new Throwable(error.getClass().toString() + ":" + error.getMessage() + ":" + message);
            newError.setStackTrace(error.getStackTrace());
            AppUtils.logError(newError, force);
        } catch (Exception ex) {
            // If wrapping fails, both the original error and the wrapping failure are logged
            // separately with the same force flag.
            AppUtils.logError(error, force);
            AppUtils.logError(ex, force);
        }
    }

    public static boolean isInternetReachable(Context context) {
        try {
            // The probes run only when a network is active; the second URL is tried only when the
            // first one fails, and either answering gives true.
            if (isNetworkConnected(context)) {
                return FileDownloader.isUrlReachable("https://www.google.com") ||
                        FileDownloader.isUrlReachable("https://prod.tourguide.example/");
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        // Null context, no connectivity service, or no active network all give false; this checks
        // the link state only, not actual internet reachability.
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isGoogleReachableOnly(Context context) {
        try {
            if (isNetworkConnected(context)) {
                // True only when the first URL fails while the second answers, and only with an
                // active network; any error gives false.
                return !FileDownloader.isUrlReachable("https://www.tourguide-me.example") && FileDownloader.isUrlReachable("https://www.google.com");
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return false;
    }

    /**
     * Appends one clickable entry per map pair: the key followed by a space is the visible text,
     * and a tap runs ErrorMessages built with the value. HashMap iteration order is not fixed, so
     * the entries can appear in any order.
     */
    public static void appendLinkedText(TextView textView, HashMap<String, String> links, final BaseMainMtripActivity activity) {
        Iterator it = links.entrySet().iterator();
        int color = ContextCompat.getColor(activity, R.color.ultraLightGreyColor);
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            final String mailText = (String) pair.getKey() + " ";
            final String mailAddress = (String) pair.getValue();
            // The span ends at length - 1 so the trailing space stays outside the link and is not
            // underlined.
            SpannableString mailTextSpan = createClickableSpan(mailText, mailText.length() - 1, new ErrorMessages(mailAddress, activity, mailText), color);
            textView.append(mailTextSpan);
        }

        // Clickable spans only receive taps with LinkMovementMethod; it is set once, and only when
        // the view has links enabled.
        if (!(textView.getMovementMethod() instanceof LinkMovementMethod) && textView.getLinksClickable()) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Wraps text in a span that forwards clicks to listener; if setSpan fails, the failure is
     * reported and the plain text is still returned.
     */
    private static SpannableString createClickableSpan(CharSequence mailText, int orgTextLenght, View.OnClickListener listener, int color) {
        SpannableString mailTextSpan = new SpannableString(mailText);
        try {
            ListenerClickSpan clickSpan = new ListenerClickSpan(listener, color);
            // INCLUSIVE_EXCLUSIVE means text later inserted at the start joins the span, while
            // text inserted at its end does not.
            mailTextSpan.setSpan(clickSpan, 0, orgTextLenght, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            Analytics.report(e.getMessage() + ":" + mailText + "m:" + orgTextLenght);
        }
        return mailTextSpan;
    }

    /**
     * Copies bundle entries as strings; a non-string value reads as null from getString, and
     * JSONObject.put with null removes the key, so such entries are left out.
     */
    public static JSONObject bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        try {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                try {
                    json.put(key, bundle.getString(key));
                } catch (JSONException e) {
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return json;
    }

    public static Bundle jsonToBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        try {
            Iterator iterator = json.keys();
            while (iterator.hasNext()) {
                String currentKey = iterator.next().toString();
                // optString turns any JSON value into text, so numbers and nested objects arrive
                // in the bundle as their string forms.
                bundle.putString(currentKey, json.optString(currentKey));
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return bundle;
    }

    public static Cursor rewindCursor(Cursor cursor) {
        try {
            if (cursor != null) {
                // Position -1 is before the first row, so the caller's next moveToNext lands on
                // row 0.
                cursor.moveToPosition(-1);
            }
        } catch (Exception edge) {
            AppUtils.logError(edge, false);
        }
        return cursor;
    }

    public static String getMimeType(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            return "*/*";
        }

        String mimeType = "*/*";
        // Checked before all other types, so a path containing ".emjpg" never reaches the later
        // branches.
        if (filePath.contains(".emjpg")) {
            return "image/emjpg";
        }
        // The first matching branch wins and contains matches anywhere: "a.docx" hits ".doc",
        // "a.pptx" hits ".ppt", and "a.pdf.txt" becomes application/pdf.
        if (filePath.contains(".doc") || filePath.contains(".docx")) {
            // Word document
            mimeType = "application/msword";
        } else if (filePath.contains(".pdf")) {
            // PDF file
            mimeType = "application/pdf";
        } else if (filePath.contains(".ppt") || filePath.contains(".pptx")) {
            // Powerpoint file
            mimeType = "application/vnd.ms-powerpoint";
        } else if (filePath.contains(".xls") || filePath.contains(".xlsx")) {
            // Excel file
            mimeType = "application/vnd.ms-excel";
        } else if (filePath.contains(".rtf")) {
            // RTF file
            mimeType = "application/rtf";
        } else if (filePath.contains(".gif")) {
            // GIF file
            mimeType = "image/gif";
        } else if (filePath.contains(".jpg") || filePath.contains(".jpeg")) {
            // JPG file
            mimeType = "image/jpeg";
        } else if (filePath.contains(".png")) {
            // PNG file
            mimeType = "image/png";
        } else if (filePath.contains(".txt")) {
            // Text file
            mimeType = "text/plain";
        } else if (filePath.contains(".odt")) {
            // OpenDocument text
            mimeType = "application/vnd.oasis.opendocument.text";
        } else if (filePath.contains(".ods")) {
            // OpenDocument spreadsheet
            mimeType = "application/vnd.oasis.opendocument.spreadsheet";
        } else if (filePath.contains(".wps")) {
            // Works document
            mimeType = "application/vnd.ms-works";
        }
        return mimeType;
    }

    public static boolean hasAnyLocationPermission(Context context) {
        // Either fine or coarse permission counts; unlike hasLocationPermission, the device
        // location setting is not checked.
        return (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

    }

    /**
     * Clickable span that hands clicks to a View.OnClickListener and draws its text in a fixed
     * color.
     */
    static final class ListenerClickSpan extends ClickableSpan {

        private final View.OnClickListener mListener;
        private final int color;

        public ListenerClickSpan(View.OnClickListener listener, int color) {
            mListener = listener;
            this.color = color;
        }

        @Override
        public void onClick(View view) {
            mListener.onClick(view);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Overrides the theme link color with the given one and keeps the underline, so the
            // text still looks tappable.
            ds.setColor(color);
            ds.setUnderlineText(true);
        }

    }

    public static boolean hasBackgroundLocationPermission(Context context) {
        // Below Android Q background access comes with foreground location, so there only fine or
        // coarse is checked; from Q on, ACCESS_BACKGROUND_LOCATION is also needed.
        return (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Dispatches a contact action by case-insensitive name; unknown names do nothing, and a
     * missing handling app leads to the support email flow.
     */
    public static void handleContactAction(String action, String actionValue, BaseMainMtripActivity activity) {
        if (StringUtils.isEmpty(action) || StringUtils.isEmpty(actionValue) || activity == null) {
            return;
        }

        try {
            if ("whatsapp".equalsIgnoreCase(action)) {
                openWhatsApp(actionValue, activity);
            } else if ("sms".equalsIgnoreCase(action)) {
                sendSms(actionValue, activity);
            } else if ("email".equalsIgnoreCase(action)) {
                sendEmail(actionValue, activity);
            } else if ("phone".equalsIgnoreCase(action)) {
                openLink("tel:" + actionValue, activity);
            } else if ("webSite".equalsIgnoreCase(action)) {
                // Websites open in the in-app viewer with mobileVersion set, unlike openLink,
                // which passes false.
                openUrl(actionValue, activity, -1, true, true);
            }
        } catch (ActivityNotFoundException e) {
            AppNavigator.sendSupportEmail(activity, e.getMessage());
        }
    }

    public static boolean openLink(String url, BaseMainMtripActivity activity) {
        // Generic link opener: in-app viewer allowed, desktop version.
        return openUrl(url, activity, -1, true, false);
    }

    public static boolean sendEmail(String actionValue, BaseMainMtripActivity activity) {
        // openUrl checks the lowercase "mailto:" prefix, so the space after the colon does not
        // change the routing and stays in the address part of the URI.
        return openUrl("mailto: " + actionValue, activity, -1, true, false);
    }

    private static boolean openWhatsApp(String action, final BaseMainMtripActivity activity) {
        // openInBrowser is false, so a value that matches none of the earlier openUrl branches
        // returns false and nothing opens.
        return openUrl(action, activity, -1, false, false);
    }

    private static boolean sendSms(String url, BaseMainMtripActivity activity) {
        // Routed through the "sms:" branch of openUrl, which starts an ACTION_VIEW intent.
        return openUrl("sms: " + url, activity, -1, true, false);
    }

    /**
     * Opens url with the first handler whose check matches, in the order below, and returns true
     * when a handler ran. tabId and mobileVersion reach the web dialogs; openInBrowser only
     * matters for URLs that fall through to the last branch.
     */
    public static boolean openUrl(String url, final BaseMainMtripActivity activity, final int tabId,
                                  boolean openInBrowser, final boolean mobileVersion) {
        if (StringUtils.isEmpty(url) || activity == null) {
            return false;
        }

        try {
            // Checked first, so wa.me links always go to the external browser even before the sms
            // or market checks.
            if (url.toLowerCase().startsWith("https://wa.me/")) {
                AppNavigator.openUrlInBrowser(url, activity);
                return true;
            }

            if (url.toLowerCase().startsWith("sms:")) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } else if ("mtrip://login".equalsIgnoreCase(url)) {
                return true;
            } else if (url.toLowerCase(Locale.getDefault()).startsWith("market://") || DeepLink.isWhatsAppLink(url)) {
                AppNavigator.openUrlInBrowser(url, activity);
                return true;
            } else if (url.toLowerCase().endsWith(".pdf")) {
                GuideLauncher.downloadAndOpenPdf(activity, url);
                return true;
            } else if (url.toLowerCase().startsWith("mailto:")) {
                activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                return true;
            } else if (url.toLowerCase().startsWith("tel:")) {
                AppUtils.dialPhone(activity, url);
                return true;
            } else if (url.startsWith("mtrip://poi/")) {
                PoiDialogFragment.loadPoiAndShow(url, 11000, activity);
                return true;
            } else if (url.startsWith("mtrip://article")) {
                // The article lookup hits the database, so it runs in doInBackground and the
                // dialog is shown in onPostExecute on the main thread.
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return loadArticleContent();
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        String content = (String) o;
                        super.onPostExecute(content);
                        // The activity can finish while the lookup runs; showing a dialog then
                        // would touch a dead fragment manager.
                        if (activity.isFinishing()) {
                            return;
                        }
                        if (!StringUtils.isEmpty(content)) {
                            WebViewDialog.showDialog(activity.getSupportFragmentManager(), tabId + 1, "", false,
                                    content, "", false, -18, null, false, -1,
                                    false, false, null,
                                    true, false, mobileVersion);
                        }
                    }

                    private String loadArticleContent() {
                        try {
                            int sku = Integer.valueOf(url.substring(16));
                            Description DescriptionCopy = Description.findByGuideSku(sku, SharePostDao.getInstance(activity.getApplicationContext()));
                            if (DescriptionCopy != null && !StringUtils.isEmpty(DescriptionCopy.textHtml)) {
                                return HtmlUtils.buildHtml(activity.getApplicationContext(), DescriptionCopy.textHtml, "", null, false, false);
                            }
                        } catch (Exception e) {
                            logError(e, false);
                        }
                        return null;
                    }
                }.execute();

                return true;
            } else {
                Uri uri = Uri.parse(url);
                // Only URLs not matched above reach here; the host goes through
                // StringUtils.normalize before the comparisons.
                String host = StringUtils.normalize(uri.getHost());

                // Facebook links are not opened here
                if (host.equals("m.facebook.com") || host.equals("www.facebook.com")) {
                    return false;
                } else if (openInBrowser) {
                    WebViewDialog.showDialog(activity.getSupportFragmentManager(), tabId, url, false, false, mobileVersion);
                    return true;
                }
            }
        } catch (android.content.ActivityNotFoundException e) {
            AppNavigator.sendSupportEmail(activity, e.getMessage());
        }
        return false;
    }

    public static void dialPhone(Context context, String url) {
        // ACTION_DIAL only fills in the dialer, so no call permission is needed; a device without
        // a dialer throws ActivityNotFoundException to the caller.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
    }

    /**
     * Builds a day-and-month format from the locale's medium date pattern with the year stripped;
     * if the locale format cannot be obtained, the fallback is "MMM d".
     */
    public static DateFormat getDayMonthFormat(Context context) {
        SimpleDateFormat dateFormat = null;
        // locale's medium date pattern with the year removed
        try {
            DateFormat ddmmMMMFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, AppPreferences.getLocale(context));
            dateFormat = (SimpleDateFormat) ddmmMMMFormat;
            String format = dateFormat.toPattern();
            // Removes every run of y together with the separators and quoted literals around it:
            // "MMM d, y" becomes "MMM d", and "d MMM y" becomes "d MMM".
            String dayMonthFormat = format.replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", "");
            dateFormat.applyPattern(dayMonthFormat);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            // Runs on every path; it only replaces a null, so if applyPattern fails after the
            // cast, the unmodified locale format with the year is returned.
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("MMM d", AppPreferences.getLocale(context));
            }
        }
        return dateFormat;
    }

    /**
     * Month-and-year format from the locale's medium pattern with the day removed; it falls back
     * to "MMM yyyy" and is null only if that fallback fails too.
     */
    public static DateFormat getMonthYearFormat(Context context) {
        SimpleDateFormat dateFormat = null;
        try {
            DateFormat ddmmMMMYYFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, AppPreferences.getLocale(context));
            dateFormat = (SimpleDateFormat) ddmmMMMYYFormat;
            String format = dateFormat.toPattern();
            // The day and its separators become one space, then trim: "MMM d, y" turns into "MMM
            // y".
            String dayMonthFormat = format.replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*d+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", " ").trim();
            dateFormat.applyPattern(dayMonthFormat);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            if (dateFormat == null) {
                try {
                    // The fallback pattern is guarded separately because a failure here would
                    // otherwise escape from the finally block.
                    dateFormat = new SimpleDateFormat("MMM yyyy", AppPreferences.getLocale(context));
                } catch (IllegalArgumentException e) {
                    AppUtils.logError(e, false);
                }
            }
        }
        return dateFormat;
    }

    public static DateFormat getMonthDayFormat(Context context) {
        SimpleDateFormat dateFormat = null;
        // locale's long date pattern with the year removed
        try {
            DateFormat ddmmMMMFormat = SimpleDateFormat.getDateInstance(DateFormat.LONG, AppPreferences.getLocale(context));
            dateFormat = (SimpleDateFormat) ddmmMMMFormat;
            String format = dateFormat.toPattern();
            // Same stripping as getDayMonthFormat but on the LONG pattern, so month names stay
            // written out: "MMMM d, y" gives "MMMM d".
            String dayMonthFormat = format.replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", "");
            dateFormat.applyPattern(dayMonthFormat);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("MMM d", AppPreferences.getLocale(context));
            }
        }
        return dateFormat;
    }

    public static DateFormat getDateFormat(Context context) {
        DateFormat dateFormat = null;
        try {
            // The locale's full LONG date pattern, year included; the fallback is used only when
            // this returns nothing or throws.
            dateFormat = SimpleDateFormat.getDateInstance(DateFormat.LONG, AppPreferences.getLocale(context));
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("MMM d yyyy", AppPreferences.getLocale(context));
            }
        }
        return dateFormat;
    }

    public static DateFormat getTimeFormat(Context context) {
        DateFormat timeFormat = null;
        try {
            // SHORT keeps the locale's 12 or 24-hour choice; the "h:mm a" fallback is always
            // 12-hour.
            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, AppPreferences.getLocale(context));
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            if (timeFormat == null) {
                timeFormat = new SimpleDateFormat("h:mm a", AppPreferences.getLocale(context));
            }
        }
        return timeFormat;
    }

    /**
     * Steps through powers of 1024 and divides by the lower bound of the band the value falls in;
     * 1536 lands in the second band and becomes 1.5 before formatting and the suffix.
     */
    public static String formatBytes(long bytes, Context context) {
        if (bytes < 1024) {
            // Under 1024, negative values included, the raw count is formatted through StringUtils
            // without division.
            return StringUtils.formatDouble(bytes) + " b";
        } else if (bytes >= 1024 && bytes < 1048576) {
            return formatNumber(bytes / 1024.0, context) + " Kb/s";
        } else if (bytes >= 1048576 && bytes < 1073741824) {
            return formatNumber(bytes / (double) 0x100000, context) + " Mb/s";
        } else if (bytes >= 1073741824 && bytes < 1099511627776L) {
            return formatNumber(bytes / (double) 0x40000000L, context) + " Gb/s";
        } else if (bytes >= 1099511627776L && bytes < 1125899906842624L) {
            return formatNumber(bytes / (double) 0x10000000000L, context) + " Tb/s";
        } else if (bytes >= 1125899906842624L && bytes < 1152921504606846976L) {
            return formatNumber(bytes / (double) 0x4000000000000L, context) + " Pb/s";
        } else if (bytes >= 1152921504606846976L) {
            return formatNumber(bytes / (double) 0x1000000000000000L, context) + " Eb";
        }
        return Long.toString(bytes);
    }

    private static String formatNumber(double size, Context context) {
        // Shares the DecimalFormat held by AppPreferences, so digits and separators follow that
        // single setting.
        DecimalFormat format = AppPreferences.getInstance(context).shortDecimalFormat;
        return format.format(size);
    }

    /**
     * Builds text from whole days, hours and minutes with each zero part left out and seconds
     * dropped; 90,061,000 ms gives 1 day, 1 hour and 1 minute, and anything under a minute gives
     * an empty string.
     */
    public static String formatDaysHoursMinutes(Context context, long milliseconds) {
        long millis = milliseconds;
        String retValue = "";
        // Days wrap at 365 and hours at 24, so only the remainder within a year is shown.
        int days = (int) ((millis / 86400000) % 365);
        int hours = (int) ((millis / (1000 * 60 * 60)) % 24);
        long minutes = (millis % 3600000) / 60000;
        if (days > 0) {
            retValue += context.getString(R.string.decimalValue_d_, days) + " ";
        }
        if (hours > 0) {
            retValue += context.getString(R.string.decimalValue_h_, hours) + " ";
        }
        if (minutes > 0) {
            retValue += context.getString(R.string.decimalValue__min, minutes);
        }
        return retValue;
    }

    public static String formatPeriodShort(Context context, long milliseconds) {
        Period period = new Period(milliseconds);
        int days = (int) ((milliseconds / 86400000) % 365);
        // More than six days shows only the day count, itself taken modulo 365, so 8 days gives
        // just the days string.
        if (days > 6) {
            return context.getString(R.string.decimalValue_d_, days);
        }
        PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
                .printZeroNever()
                .appendDays().appendSuffix("d", "d ").printZeroRarelyFirst()
                .appendHours().appendSuffix("h", "h ").printZeroRarelyFirst()
                .appendMinutes().appendSuffix("m", "m ")
                .appendSeconds().appendSuffix("s", "s ")
                .toFormatter();

        // A Period built from milliseconds holds only time fields; normalizedStandard carries 24
        // hours into a day and 60 minutes into an hour, so 90 minutes prints as 1h 30m.
        return periodFormatter.print(period.normalizedStandard());
    }

    public static String formatPeriod(long milliseconds) {
        Period period = new Period(milliseconds);
        PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
                .printZeroNever()
                .appendDays().appendSuffix("d", "d ").printZeroRarelyFirst()
                .appendHours().appendSuffix("h", "h ").printZeroRarelyFirst()
                .appendMinutes().appendSuffix("m", "m ")
                .toFormatter();

        // The dayTime type keeps days as the largest unit, so no weeks appear; seconds are not
        // appended and drop out of the text.
        return periodFormatter.print(period.normalizedStandard(PeriodType.dayTime()));
    }

    public static String stripHtml(String content) {
        try {
            HtmlTextFormatter formatter = new HtmlTextFormatter();
            Document doc = Jsoup.parse(content);
            HtmlTextFormatter.NodeVisitor visitor = new HtmlTextFormatter.NodeVisitor();
            // The visitor collects the text as it walks every node of the parsed document; its
            // toString is the result.
            NodeTraversor.traverse(visitor, doc);
            return visitor.toString();
        } catch (Exception e) {
            // If parsing fails, the raw text is returned with only "<br/>" turned into line
            // breaks; other tags stay.
            return StringUtils.normalize(content).replaceAll("<br/>", "\n");
        }
    }

    /**
     * Writes the bitmap as PNG or JPEG at quality 100; false for null or recycled input or a
     * failed write.
     */
    public static boolean saveBitmap(Bitmap bitmap, String filePath) {
        try {
            if (bitmap == null || filePath == null || bitmap.isRecycled()) {
                return false;
            }

            // An existing file counts as success and is not overwritten, even if it holds a
            // different image.
            if ((new File(filePath)).exists()) {
                return true;
            }

            (new File((new File(filePath)).getParent())).mkdirs();
            (new File(filePath)).createNewFile();
            try (FileOutputStream out = new FileOutputStream(filePath)) {
                // The lowercase suffix check makes "a.PNG" PNG; every other name, ".webp"
                // included, is written as JPEG.
                boolean result = bitmap.compress(filePath.toLowerCase().endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
                return result;
            } catch (Exception e) {
                // A failed write deletes the partly written file so a later call does not take it
                // as saved.
                AppUtils.logError(e, false);
                (new File(filePath)).delete();
            }
        } catch (Exception e) {
            logError(e, false);
        }
        return false;
    }

    /**
     * Schedules an alarm that fires at the exact time even in Doze from Android M on; earlier
     * versions use plain set, which the system may batch from Android KitKat on.
     */
    public static void setExactAlarm(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, type, triggerAtMillis, operation);
            } else {
                alarmManager.set(type, triggerAtMillis, operation);
            }
        } catch (SecurityException e) {
            // Missing exact-alarm rights raise SecurityException; the alarm is then not set, and
            // reporting is forced according to the GuideUtils check.
            logError(e, GuideUtils.isPastDec2019());
        }
    }

    /**
     * Product line sent to the suggestion server: the package name and the version name.
     */
    public static String getProductInfo(Context context) {
        // When the version lookup fails, the version name is empty and the line ends with a bare
        // space.
        return context.getPackageName() + " " + getVersionName(context);
    }

    public static String getVersionName(Context context) {
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can itself be null when the package declares none, so the result can be
            // null as well as empty.
            version = packageInfo.versionName;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return version;
    }

    /**
     * Requests under 1 MB always pass; otherwise free space in whole MB minus the request must
     * exceed 1, so 100 MB free passes a 98 MB request but fails 99.
     */
    public static boolean hasEnoughExternalSpace(long spaceMBytes) {
        return spaceMBytes < 1
                || (AppUtils.getExternalFreeBytes() / (1024 * 1024) - spaceMBytes) > 1;
    }

    /**
     * Same margin rule as the external check, applied to the space available on the data
     * partition.
     */
    public static boolean hasEnoughInternalSpace(long spaceMBytes) {
        return spaceMBytes < 1
                || (AppUtils.getInternalFreeBytes() / (1024 * 1024) - spaceMBytes) > 1;
    }
}
