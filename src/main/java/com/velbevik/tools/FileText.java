package com.velbevik.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * File types and paths.
 */
public final class FileText {

    private FileText() {
    }

    /** MIME type known for the file's extension, null when there is none. */
    public static String getMimeType(File file) {
        final String extension = StringUtils.getExtension(file.getName()).toLowerCase(Locale.ROOT);
        return extension.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /** Path on disk of a file: or media content: uri, null when the uri has none. */
    public static String resolvePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            // The app's own files (AppUtils.getFileUri): the first segment names a root of res/xml/provider_paths.xml
            final String root = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
            if ((context.getPackageName() + ".provider").equals(uri.getAuthority()) && root.matches("files|external_files|cache")) {
                final File dir = root.equals("files") ? context.getFilesDir() : root.equals("cache") ? context.getCacheDir() : context.getExternalFilesDir(null);
                return new File(dir, uri.getPath().substring(root.length() + 1)).getPath();
            }
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    final int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    return column >= 0 ? cursor.getString(column) : null;
                }
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }
        return null;
    }
}
