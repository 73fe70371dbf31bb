/*
 * Supplies the full-screen album base class with the data for one point of interest, chosen by the
 * id stored in the session. That id selects both the picture cursor and the map center. Picture
 * URIs are checked against database entries, and bitmaps are decoded from the image files.
 * currentPictureIndex is read from the session only when getAccessToken finds a positive id.
 */
package com.velbevik.view.trip;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.GestureDetector;

import com.velbevik.database.ImageUtils;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.poi.Poi;
import com.velbevik.view.album.BaseAlbumPictureFullScreenActivity;
import com.velbevik.view.fragment.picture.CaptionEditDialog;

public class GuideTripActivityAlbumActivity extends BaseAlbumPictureFullScreenActivity implements GestureDetector.OnGestureListener, CaptionEditDialog.CaptionSavedListener {



	@Override
	public Cursor getAccessToken() {

		final int poiId = session.readInt(getPoiKey(),0);

		// A stored id of 0 (also the default for a missing key) or a negative id means nothing is
		// selected. In that case the method returns null and leaves currentPictureIndex unchanged.
		if (poiId > 0) {

			this.currentPictureIndex = this.session.readInt(getSelectionKey(),0);
			return DatabaseMaintenance.getPoiCursor(poiId,	SharePostDao.getInstance(getApplicationContext()));

		}
		return null;
	}
	 
	@Override
	public void onBackNavigate() {
		super.onBackNavigate();
		this.finish();
	}

	@Override
	public org.mapsforge.core.GeoPoint getMapCenter() {
		int id = session.readInt(getPoiKey(), 0);
		return Poi.findById(id, SharePostDao.getInstance(getApplicationContext()));
	}

	@Override
	public DatabaseMaintenance findPictureEntry(String selectedPictureUri) {
		return DatabaseMaintenance.findEntry(SharePostDao.getInstance(getApplicationContext()), selectedPictureUri);
	}

	@Override
	public boolean hasPicture(String selectedPictureUri) {
		// This is true only when findPictureEntry finds an entry, and each call queries the
		// database again.
		return this.findPictureEntry(selectedPictureUri) != null;
	}

	@Override
	public Bitmap loadBitmap(String selectedPictureUri, Context context) {
		return ImageUtils.decodeFile(selectedPictureUri, context);
	 
	}

}
