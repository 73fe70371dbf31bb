/*
 * Turns an image picked from the device into an item of the main journal, reading its place and
 * time from EXIF data where possible. A valid EXIF position is used, otherwise the last device
 * location; the EXIF DateTime, when present, sets the timestamp. If the file path or EXIF read
 * fails, the last location is used and the time comes from the content provider's DATE_ADDED or
 * "last_modified" column. onPostExecute forwards onEntrySaved with the item's stored timestamp or
 * the current time, reloads the fragment, shows a toast and posts 145 through postArg.
 */
package com.velbevik.view.fragment.journal;

import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.JournalEntries;
import com.velbevik.poi.JournalStore;
import com.velbevik.k.marker.JournalItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

final class JournalPhotoImportTask extends AsyncTask {
	final JournalPagerFragment fragment;
	final Uri                  uri;
	/**
	 * Always true from the only constructor; passed on as the newEntry flag and gates the toast.
	 */
	final boolean              showAddedToast;

	JournalPhotoImportTask(final JournalPagerFragment fragment, final Uri uri) {
		this.fragment = fragment;
		this.uri = uri;
		this.showAddedToast = true;
	}

	protected final void onPreExecute() {
		((BaseMtripActivity)fragment.getActivity()).postEmptyMessage(145);
	}

	private JournalItem loadPhoto() {
		JournalItem marker;
		try {
			marker = new JournalItem(1, JournalStore.loadMainJournal(true, SharePostDao.getInstance(fragment.getContext())).localId);
			marker.source = StringUtils.generateId();

			try {
				final String filePath = AppUtils.getFilePathFromUri(uri, fragment.getContext());
				// A missing path is turned into an exception so the content provider fallback runs
				// instead.
				if(filePath == null) throw new Exception();
				final File image = new File(filePath);
				final androidx.exifinterface.media.ExifInterface exifInterface = new androidx.exifinterface.media.ExifInterface(image.getAbsolutePath());
				final org.mapsforge.core.GeoPoint info = new org.mapsforge.core.GeoPoint(exifInterface);
				// When info.isValid() is false, the last known device location is used instead of
				// info.toLocation().
				if (!info.isValid()) {
					final Location lastLocation = LocationProvider.getInstance().getLastLocation();
					if (lastLocation != null) {
						marker.setLocation(lastLocation);
					}
				} else {
					marker.setLocation(info.toLocation());
				}

				// Parsed with the EXIF "yyyy:MM:dd HH:mm:ss" pattern in the default time zone; an
				// unparsable value sends control to the fallback, which replaces an EXIF location
				// with the last device location if one exists.
				final String dateStr = exifInterface.getAttribute("DateTime");
				if (!StringUtils.isEmpty(dateStr)) {
						final Date date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(dateStr);
						marker.setStoredTimestamp(StringUtils.formatTimestamp(date.getTime()));
				}
			} catch (final Exception exifError) {
				final Location lastLocation = LocationProvider.getInstance().getLastLocation();
				if (lastLocation != null) {
					marker.setLocation(lastLocation);
				}

				// without readable EXIF data the date comes from the content provider
				Cursor imageCursor = null;
				try {
				    final String[] projection = {MediaStore.Images.ImageColumns.DATE_ADDED, "last_modified"};
					imageCursor = fragment.getActivity().getContentResolver().query(uri, projection, null, null, null);
					if (imageCursor != null) {
	                    imageCursor.moveToFirst();
	                    int column_index = imageCursor.getColumnIndex(projection[0]);
	                    // Remembers whether DATE_ADDED was found, since "last_modified" is only
	                    // looked up when it was not.
	                    final boolean inSeconds = column_index != -1;
	                    if (column_index == -1) column_index = imageCursor.getColumnIndex(projection[1]);

	                    if (column_index != -1) {
	                        // DATE_ADDED holds seconds, so for example 90 becomes 90,000 ms; "last_modified" is already in ms.
	                        final long galleryDate = inSeconds ? imageCursor.getLong(column_index) * 1000L : imageCursor.getLong(column_index);
	                        marker.setStoredTimestamp(StringUtils.formatTimestamp(galleryDate));
	                    }
	                }
	            } catch (final Exception e) {
	                AppUtils.logError(e, false);
	            } finally {
	                AppUtils.closeCursor(imageCursor);
	            }
			}
        } catch (final Exception e) {
            // Failing to create the item at all yields null, so no image is attached.
            AppUtils.logError(e, false);
            return null;
        }
        // Attaching runs in its own try, so its failure is logged and yields null.
        try {
            return JournalEntries.attachImage(marker, uri, fragment.getContext(), null, SharePostDao.getInstance(fragment.getContext()));
        } catch (final Exception e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    protected final Object doInBackground(final Object[] params) {
        return loadPhoto();
    }

    protected final void onPostExecute(final Object object) {
        final JournalItem marker = (JournalItem) object;
        if (fragment.isActivityGone()) return;
        try {
            Date date;
            // Falls back to the current time when no item or stored timestamp is available; a null
            // item still triggers the reload.
            if (marker != null && marker.getStoredTimestamp() != null) {
                date = marker.getStoredTimestamp();
            } else {
                date = new Date();
            }
            if (date != null) {
                if (marker != null) fragment.onEntrySaved(marker.name, date.getTime(), showAddedToast);
                fragment.loadData(false, false);
            }
            // The toast is shown only when an item was created.
            if (showAddedToast && marker != null) {
                GuideUtils.showShortToastRes(fragment.getActivity(), R.string.Added_to_your_Journal);
            }
        } catch (final Exception e) { AppUtils.logError(e, false); } finally {
            ((BaseMtripActivity)fragment.getActivity()).postArg(145);
        }
    }
}
