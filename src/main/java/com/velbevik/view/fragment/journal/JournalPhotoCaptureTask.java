/*
 * Turns an image just taken with the camera into an item of the main journal. onPreExecute posts
 * message 145; the background step waits, gives the item a generated source id, the last device
 * location and a timestamp, then attaches the image with JournalEntries.attachImage. The timestamp
 * comes from the image's DATE_ADDED column or, failing that, the current time. On the main thread
 * it points the fragment's journalDate at the item's time, forwards onEntrySaved, reloads the
 * fragment and posts 145 through postArg.
 */
package com.velbevik.view.fragment.journal;

import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.velbevik.database.SharePostDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.JournalEntries;
import com.velbevik.poi.JournalStore;
import com.velbevik.k.marker.JournalItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

import java.util.Date;

final class JournalPhotoCaptureTask extends AsyncTask {
	final JournalPagerFragment fragment;
	final Uri uri;

	protected final void onPreExecute() {
		((BaseMtripActivity)fragment.getActivity()).postEmptyMessage(145);
	}

	private JournalItem loadCapture() {
		Cursor imageCursor = null;
		try {
			// Any failure here, including loading the main journal, falls to the outer catch and
			// yields null.
			final JournalItem marker = new JournalItem(1, JournalStore.loadMainJournal(true, SharePostDao.getInstance(fragment.getContext())).localId);

			try {
				// short pause before the captured image is read
				Thread.sleep(1500L);
				// Leaving after the pause avoids touching a fragment whose activity is already
				// gone; the task then yields null.
				if (fragment.isActivityGone()) return null;

				marker.source = StringUtils.generateId();
				final Location lastLocation = LocationProvider.getInstance().getLastLocation();
				if (lastLocation != null) {
					marker.setLocation(lastLocation);
				}

				final String[] projection = {MediaStore.Images.ImageColumns.DATE_ADDED};
				imageCursor = fragment.getActivity().getContentResolver().query(uri, projection, null, null, null);
				if (imageCursor != null) {
					imageCursor.moveToFirst();
					final int column_index = imageCursor.getColumnIndex(projection[0]);
					if (column_index != -1) {
						// DATE_ADDED is in seconds, so for example 90 becomes 90,000 ms.
						final long galleryDate = imageCursor.getLong(column_index) * 1000L;
						marker.setStoredTimestamp(StringUtils.formatTimestamp(galleryDate));
					}
				}

				// When createdAt is still below 1 after the cursor step, the current time becomes
				// the timestamp.
				if (marker.createdAt < 1L) {
					marker.setStoredTimestamp(StringUtils.formatTimestamp((new Date()).getTime()));
				}
			} catch (final Exception e) {
				// A failure while reading details is only logged; the image is still attached with
				// whatever fields were already set.
				AppUtils.logError(e, false);
			}
			AppUtils.closeCursor(imageCursor);
			return JournalEntries.attachImage(marker, uri, fragment.getContext(), null, SharePostDao.getInstance(fragment.getContext()));
		} catch (final Exception e) {
			AppUtils.logError(e, false);
			return null;
		} finally {
			AppUtils.closeCursor(imageCursor);
		}
	}

	protected final Object doInBackground(final Object[] params) {
		return loadCapture();
	}

	protected final void onPostExecute(final Object object) {
		final JournalItem marker = (JournalItem) object;
		if (fragment.isActivityGone()) return;
		try {
			Date date;
			// A null item still reloads the fragment on today's date, but sends no onEntrySaved.
			if (marker != null) {
				date = marker.getTimestamp();
			} else {
				date = new Date();
			}
			if (date != null) {
				fragment.journalDate = date.getTime();
				if (marker != null) {
					fragment.onEntrySaved(marker.name, date.getTime(), true);
				}
				fragment.loadData(false, false);
			}
		} catch (final Exception e) {
			AppUtils.logError(e, false);
		} finally {
			((BaseMtripActivity)fragment.getActivity()).postArg(145);
		}
	}

	JournalPhotoCaptureTask(final JournalPagerFragment fragment, final Uri uri) {
		this.fragment = fragment;
		this.uri = uri;
	}
}
