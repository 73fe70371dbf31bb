/*
 * Handles the confirm button of LocateOnMapActivity by reading the current map center and acting
 * on it according to the CoordinateMode given at construction. The place-editing and picture modes
 * pass the point back as a nested bundle, and the two routing modes pass it back as a route start;
 * then the activity finishes. Adding a place saves the activity's Poi at that position in a
 * background task, optionally importing a picture first, and then either closes with a toast or
 * opens a date dialog for the new POI. Other modes and a null map center do nothing.
 */
package com.velbevik.view.map;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.velbevik.database.ImageUtils;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.mode.CoordinateMode;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.session.AppSession;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;

import java.io.File;
import java.util.UUID;

final class LocateResultClickListener implements View.OnClickListener {

    /**
     * The activity's mapFragment, place and intent are read when the button is tapped, not at
     * construction.
     */
    private final LocateOnMapActivity                activity;
    private final CoordinateMode mode;

    /**
     * Default public constructor
     * @param activity - activity picking the location on the map
     * @param mode - what the picked location is used for
     */
    public LocateResultClickListener(final LocateOnMapActivity activity, final CoordinateMode mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(final View clickedView) {
        // Read at tap time, so the point is wherever the user last left the map center.
        final org.mapsforge.core.GeoPoint location = activity.mapFragment.getMapCenter();
        if (location != null) {
            switch (mode) {
                case MODIFY_A_PLACE:
                case LOCATION_ON_PICTURE:
                    final Intent intent = new Intent();
                    final Bundle bundle = new Bundle();
                    // These are the keys LocateOnMapActivity reads from its own extras; here they
                    // are nested in a bundle under LOCATION_BUNDLE_KEY rather than set as
                    // top-level extras.
                    bundle.putDouble("center_latitude_key", location.getLatitude());
                    bundle.putDouble("center_longitude_key", location.getLongitude());
                    bundle.putInt("com.velbevik.osm.views.zoom", activity.mapFragment.getCurrentZoom());
                    bundle.putString("MODE_KEY", mode.toString());
                    //Set the Bundle data to the Intent
                    intent.putExtra("LOCATION_BUNDLE_KEY", bundle);
                    //Set the result back
                    activity.setResult(Activity.RESULT_OK, intent);
                    //Finish the activity
                    activity.finish();
                    break;
                case FOR_ROUTAGE_TRIP:
                case FOR_ROUTAGE_POI_DETAIL:
                    final Intent intentList = new Intent();
                    // Routing callers get the start point as two flat double extras, without zoom
                    // or mode.
                    intentList.putExtra("start_lat", location.getLatitude());
                    intentList.putExtra("start_lon", location.getLongitude());
                    activity.setResult(Activity.RESULT_OK, intentList);
                    activity.finish();
                    break;
                case ADD_A_PLACE:
                    // The save runs off the UI thread, while onPreExecute and onPostExecute run on
                    // it and bracket the work with message 145.
                    new AsyncTask() {

                        // Written in doInBackground and read in onPostExecute for the date dialog;
                        // AsyncTask makes the background write visible there. It stays 0 unless a
                        // POI id is found.
                        private int poiId;

                        @Override
                        protected void onPostExecute(final Object result) {
                            // saveNewPlace always returns a non-null Integer: 1, 0 or -1.
                            final Integer id = (Integer) result;
                            if (!activity.isFinishing()) {
                                // Sent whatever the result, pairing with the empty message posted
                                // in onPreExecute.
                                activity.postArg(145);
                                // 0 closes the picker with a toast and RESULT_OK, 1 keeps it open
                                // and asks for dates for poiId, and -1 leaves the activity open
                                // with nothing shown.
                                switch (id) {
                                    case 0 :
                                        GuideUtils.showShortToastRes(activity, R.string.New_place_has_been_created);
                                        activity.setResult(Activity.RESULT_OK);
                                        activity.finish();
                                        break;
                                    case 1 :
                                        DateSelectionDialog.showForPoi(activity.getSupportFragmentManager(), poiId);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                        @Override
                        protected Object doInBackground(final Object... params) {
                            return saveNewPlace();
                        }

                        @Override
                        protected void onPreExecute() {
                            activity.postEmptyMessage(145);
                        }

                        // Returns 1 when the saved place of subject 900000 can be given dates, 0 when no
                        // exception is thrown otherwise, even if there is no place or the save
                        // reports failure. Returns -1 on any exception.
                        private Integer saveNewPlace() {
                            try {
                                if (activity.place != null) {
                                    final SharePostDao database = SharePostDao.getInstance(activity.getApplicationContext());
                                    activity.place.setLatitude(location.getLatitude());
                                    activity.place.setLongitude(location.getLongitude());
                                    // Get import picture from intent
                                    final String pictureUriToImport = activity.getIntent().getStringExtra("URL_PICTURE");
                                    // The picture path from the intent is optional; a null or
                                    // empty value skips the import.
                                    if (pictureUriToImport != null && pictureUriToImport.length() > 0) {
                                        final File image = new File(pictureUriToImport);
                                        Uri uri = AppUtils.getFileUri(activity.getApplicationContext(), image);
                                        if (uri != null) {
                                            // A random UUID gives each imported image its own
                                            // local name, such as "local_" plus 36 characters plus
                                            // ".jpg".
                                            final String imageRef = "local_" + UUID.randomUUID().toString() + ".jpg";
                                            String imagePath = AppUtils.getFilePathFromUri(uri, activity);
                                            if (imagePath != null) {
                                                final File file = new File(imagePath);
                                                // The record links the image to the place through
                                                // its trip, share and local ids and carries the
                                                // file's modification time; it is validated before
                                                // the import.
                                                final DatabaseMaintenance maintenance = new DatabaseMaintenance();
                                                maintenance.poiId = activity.place.mtripId;
                                                maintenance.userPoiId = activity.place.shareId;
                                                maintenance.localId = activity.place.localId;
                                                maintenance.fileName = imageRef;
                                                maintenance.local = true;
                                                maintenance.name = DatabaseMaintenance.resolveName(database, imageRef);
                                                maintenance.setTimestamp(file.lastModified());
                                                maintenance.validate();
                                                // The picture reference is set only after a
                                                // successful import, so a failed import still saves
                                                // the place, just without a picture.
                                                if (ImageUtils.importImage(uri, maintenance, activity.getApplicationContext(), false, database, false)) {
                                                    activity.place.picture = imageRef;
                                                }
                                            }
                                        }
                                    }
                                    if (Poi.savePoi(activity.place, true, activity, true, database)) {
                                        String placeName = activity.place.name;
                                        // Visit state is recomputed only when visits are enabled,
                                        // the place subject is 900000, and the saved place is found
                                        // again by name with an id above 0.
                                        if (!AppSession.getInstance().visitsDisabled && activity.place.subjectId == 900000) {
                                            poiId = Poi.findPoiIdByName(database, placeName);
                                            if (poiId > 0) {
                                                // The trip cache is cleared before the visit state
                                                // is recomputed for the new POI.
                                                Trip.clearCache();
                                                Poi.computeVisitState(poiId, database);
                                                // The new place can be given dates in the trip.
                                                return 1;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure in the import or the save is logged and reported as
                                // -1, so onPostExecute shows nothing.
                                Log.e("LocateResultClickListener", "Saving the new place failed", e);
                                return -1;
                            }
                            return 0;
                        }
                    }.execute();
                    break;
                default:
                    break;
            }
        }
    }
}
