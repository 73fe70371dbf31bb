/*
 * Loads the transport map image for TransportMapActivity and shows a downsampled copy.
 * doInBackground only builds the file path, from the content directory and a file name read
 * through the database. onPostExecute, on the main thread, checks the file, measures it, decodes a
 * scaled copy and hands it to the activity's zoomable ImageViewTouch. A missing path or file, or
 * running out of memory, backs out through the activity's onBackNavigate.
 */
package com.velbevik.view.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;

final class MapLoaderTask extends AsyncTask {
	final TransportMapActivity activity;

	MapLoaderTask(TransportMapActivity transportMapActivity) {
		activity = transportMapActivity;
	}

	/**
	 * Returns null on any exception, and onPostExecute treats that as having no map.
	 */
	private String loadMapPath() {
		try {
			StringBuilder pathBuilder = new StringBuilder();
			pathBuilder.append(
					StoragePaths.getInstance(activity.getApplicationContext())
							.getContentPath())
					.append("/")
					.append(DatabaseMaintenance.getFileName(SharePostDao
							.getInstance(activity.getApplicationContext())));
			return pathBuilder.toString();
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}

		return null;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return loadMapPath();
	}

	@Override
	protected final void onPostExecute(Object result) {
		String path = (String) result;
		super.onPostExecute(path);
		if (activity.isFinishing())
			return;

		try {
			if (path == null) {
				activity.onBackNavigate();
				return;
			}
			File mapFile = new File(path);

			if (!mapFile.exists()) {
				activity.onBackNavigate();
				return;
			}
			final Context applicationContext = activity
					.getApplicationContext();
			BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
			boundsOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, boundsOptions);
			// The target size is half the screen width stored in preferences, but never below 240
			// pixels.
			int bitmapDimension = Math.max(
					240,
					AppPreferences.getInstance(applicationContext).screenWidth / 2);
			// 2^k=scale
			int k = 1;
			// Example: a 2000x1500 map on a 720-pixel-wide screen gives a target of 360.
			// log(360/2000)/log(0.5) is about 2.47, so the exponent is 3 and k becomes 8, which
			// decodes to about 250x187. A map no larger than the target on both sides keeps k at
			// 1.
			if (boundsOptions.outHeight > bitmapDimension || boundsOptions.outWidth > bitmapDimension) {
				final double div = Math.max(boundsOptions.outHeight, boundsOptions.outWidth);
				// Find the smallest k such that
				// max(w, h)*(1/2)^k <= bitmapDimension
				k = (int) Math.ceil(Math
						.log(bitmapDimension / div) / Math.log(0.5));

				// find the smallest power of two that is equal or bigger
				k = (int) Math.pow(2, k);
			}
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			// scale by k to minimize memory usage
			decodeOptions.inSampleSize = k;
			decodeOptions.inTempStorage = new byte[16 * 1024];
			decodeOptions.inPurgeable = true;
			decodeOptions.inInputShareable = true;
			decodeOptions.inJustDecodeBounds = false;
			decodeOptions.inDither = true;
			// RGB_565 stores two bytes per pixel instead of four and has no alpha channel.
			decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

			Bitmap image;
			image = BitmapFactory.decodeFile(path, decodeOptions);

			// If the decoder cannot read the file, the view is left without an image and the
			// screen does not back out.
			if (image == null)
				return;

			activity.mapView = (ImageViewTouch) activity.findViewById(R.id.image);
			activity.mapView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
			activity.mapView.setImageBitmap(image);

		} catch (OutOfMemoryError e) {
			activity.onBackNavigate();
		}
	}
}
