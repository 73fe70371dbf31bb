/*
 * Handles the viewer's locate-on-map button by comparing the current picture's coordinates with
 * the map bounding box loaded through SharePostDao. A point inside the box is stored in
 * AppPreferences and written back to the fragment with setItemAt. A valid point outside the box
 * raises a dialog whose tag "lat;lon" PictureViewerFragment.onDialogCancelled later splits to open
 * a maps URL. A picture without coordinates opens LocateOnMapActivity for result 923, which
 * PictureViewerFragment.onActivityResult turns into saveLocation.
 */
package com.velbevik.view.fragment.picture;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.geo.GeoUtils;
import com.velbevik.guides.R;
import com.velbevik.mode.CoordinateMode;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.map.LocateOnMapActivity;

final class LocateOnMapClickListener implements View.OnClickListener {
    private final PictureViewerFragment fragment;

    public LocateOnMapClickListener(PictureViewerFragment pictureViewerFragment) {
        this.fragment = pictureViewerFragment;
    }

    @Override
    public final void onClick(View view) {
        DatabaseMaintenance poiOnPicture = this.fragment.findItem(this.fragment.pictureAdapter.getCurrentFileName());
        double pictureLonOnPoi = poiOnPicture.getLongitude();
        double pictureLatOnPoi = poiOnPicture.getLatitude();
        // The box may be null when none has been stored, so each later use of it is null-checked.
        BoundingBox boundingBox = BoundingBox.load(SharePostDao.getInstance(this.fragment.getContext()));
        // All three tests must pass for the in-map path; a null box sends even valid coordinates
        // to the else branch.
        if (GeoUtils.isValidCoordinate(pictureLatOnPoi, pictureLonOnPoi) && boundingBox != null && boundingBox.contains(new org.mapsforge.core.GeoPoint(pictureLatOnPoi, pictureLonOnPoi))) {
            AppPreferences.setLatitude(pictureLatOnPoi, 1, this.fragment.getContext());
            AppPreferences.setLongitude(pictureLonOnPoi, 1, this.fragment.getContext());
            this.fragment.getArguments().getInt("id_poi_key_of_br");
            this.fragment.setItemAt(this.fragment.pictureAdapter.getCurrentIndex(), poiOnPicture);
        } else {
            // Outside-the-map case: neither value is -500.0 and the pair is not (0, 0). Example:
            // (48.85, 2.35) outside the box shows the dialog with tag "48.85;2.35". A pair with
            // only one value at -500.0 matches neither branch, so the click has no effect.
            if (pictureLatOnPoi != -500.0 && pictureLonOnPoi != -500.0 && (pictureLatOnPoi != 0.0 || pictureLonOnPoi != 0.0)) {
                AppNavigator.showProgressDialog(this.fragment.getChildFragmentManager(), this.fragment.getString(R.string.Cancel), this.fragment.getString(R.string.OK), this.fragment.getString(R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map) + "\n" + this.fragment.getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__), R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map, pictureLatOnPoi + ";" + pictureLonOnPoi);
            } else if (pictureLatOnPoi == -500.0 && pictureLonOnPoi == -500.0 || pictureLatOnPoi == 0.0 && pictureLonOnPoi == 0.0) {
                // With a box, the map opens at its center; without one, the original -500.0 or 0.0
                // values are sent as the center.
                org.mapsforge.core.GeoPoint mapPosition = boundingBox != null ? boundingBox.getCenter() : null;
                CoordinateMode mode = CoordinateMode.LOCATION_ON_PICTURE;
                if (mapPosition != null) {
                    pictureLatOnPoi = mapPosition.getLatitude();
                    pictureLonOnPoi = mapPosition.getLongitude();
                }

                FragmentActivity activity = this.fragment.getActivity();
                int picturePosition = this.fragment.pictureAdapter.getCurrentIndex();
                Intent intent = new Intent(activity, LocateOnMapActivity.class);
                Bundle bundle = new Bundle();
                bundle.putDouble("center_latitude_key", pictureLatOnPoi);
                bundle.putDouble("center_longitude_key", pictureLonOnPoi);
                if (boundingBox != null) {
                    // The zoom is sent only with a box, one level above its minimum, e.g. zoomMin
                    // 10 gives 11.
                    bundle.putInt("com.velbevik.osm.views.zoom", boundingBox.zoomMin + 1);
                }
                bundle.putString("MODE_KEY", mode.toString());
                // The picture index lets the result be tied back to the picture being located.
                bundle.putInt("c_s_picture", picturePosition);
                intent.putExtras(bundle);
                // Started from the fragment so that its onActivityResult receives code 923.
                this.fragment.startActivityForResult(intent, 923);
            }
        }
    }
}
