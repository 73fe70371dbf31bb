/*
 * Runs a full-screen place form in three steps: show packs category, subject, title, POI id and
 * link flag into the arguments; onViewCreated wires the fields and, for a positive POI id, loads
 * the stored place in the background; save validates, geocodes when needed and stores the POI off
 * the main thread, then reports to the host and closes. The place field carries the loaded POI
 * from loadPlace into save, and onDestroyView nulls the view fields so background callbacks can
 * tell the form is gone.
 */
package com.velbevik.view.fragment.dialog;

import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.view.MainScreen;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;

import java.util.List;
import java.util.Locale;

/**
 * Form of a place the traveller adds (a private place such as the accommodation, or a public
 * place): a name and an address, geocoded and saved as a POI of the given subject. Given a POI id,
 * the form edits that stored place. The parent fragment, or else the activity, is told once the
 * place is saved.
 */
public class PoiDetailFragment extends BaseDialogFragment {

    private static final String KEY_CATEGORY = "KEY_PLACE_CATEGORY";
    private static final String KEY_SUBJECT = "KEY_PLACE_SUBJECT";
    private static final String KEY_TITLE = "KEY_PLACE_TITLE";
    private static final String KEY_POI = "KEY_PLACE_POI";
    private static final String KEY_LINK = "KEY_PLACE_LINK";

    private EditText nameField;
    private EditText addressField;
    private ImageView pictureView;
    /** The stored place being edited; null for a new place. */
    private Poi place;

    /**
     * @param titleRes string id of the title, -1 for none
     * @param poiId    id of the POI the place stands for, -1 for a new place
     */
    public static void show(FragmentManager fm, int categoryId, int subjectId, int titleRes, int poiId, boolean linkEnabled) {
        dismissDialog(fm, PoiDetailFragment.class.toString());
        PoiDetailFragment dialog = new PoiDetailFragment();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        // The subject id doubles as the dialog's request code.
        args.putInt(FRAGMENT_ARG_REQUEST_CODE, subjectId);
        args.putInt(KEY_CATEGORY, categoryId);
        args.putInt(KEY_SUBJECT, subjectId);
        args.putInt(KEY_TITLE, titleRes);
        args.putInt(KEY_POI, poiId);
        args.putBoolean(KEY_LINK, linkEnabled);
        dialog.setArguments(args);
        dialog.show(fm, PoiDetailFragment.class.toString());
    }

    /**
     * Shows the picture loaded for the place.
     */
    static void applyBitmap(PoiDetailFragment owner, Bitmap bitmap) {
        // Does nothing once the view is destroyed or when loading gave no bitmap; otherwise it
        // also reveals the picture view.
        if (owner.pictureView != null && bitmap != null) {
            owner.pictureView.setImageBitmap(bitmap);
            owner.pictureView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.private_place_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int titleRes = getArguments().getInt(KEY_TITLE, -1);
        // Only positive ids set a title; -1, meaning none, and 0 keep the layout's own text.
        if (titleRes > 0) {
            ((TextView) view.findViewById(R.id.titleTV)).setText(titleRes);
        }
        nameField = view.findViewById(R.id.nameET);
        addressField = view.findViewById(R.id.addressET);
        pictureView = view.findViewById(R.id.pictureIV);
        view.findViewById(R.id.backBtn).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.validateBtn).setOnClickListener(v -> save());
        int poiId = getArguments().getInt(KEY_POI, -1);
        // Ids of 0 or below open an empty form for a new place.
        if (poiId > 0) {
            loadPlace(poiId);
        }
    }

    /**
     * Fills the form with the stored place the caller named.
     */
    private void loadPlace(final int poiId) {
        new AsyncTask<Void, Void, Poi>() {
            @Override
            protected Poi doInBackground(Void... params) {
                return Poi.findById(poiId, SharePostDao.getInstance(getContext()));
            }

            @Override
            protected void onPostExecute(Poi poi) {
                // A null nameField means the view was destroyed before loading finished, so the
                // result is dropped; a POI that is not found leaves the form empty and place null,
                // so saving creates a new place.
                if (poi == null || nameField == null) {
                    return;
                }
                place = poi;
                nameField.setText(poi.name);
                addressField.setText(poi.address2);
            }
        }.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the views lets loadPlace's callback and applyBitmap see that the form is gone
        // instead of writing to stale widgets.
        nameField = null;
        addressField = null;
        pictureView = null;
    }

    private void save() {
        final String name = nameField.getText().toString().trim();
        final String address = addressField.getText().toString().trim();
        // Both fields are required after trimming; a blank one keeps the form open with a toast
        // and starts no work.
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(address)) {
            GuideUtils.showShortToastRes(getActivity(), R.string.Please_fill_every_fields);
            return;
        }
        final int subjectId = getArguments().getInt(KEY_SUBJECT);
        final int categoryId = getArguments().getInt(KEY_CATEGORY);
        // Capturing place now fixes whether this save edits or creates, even if loadPlace
        // completes while the task runs.
        final Poi edited = place;
        new AsyncTask<Void, Void, Poi>() {
            @Override
            protected Poi doInBackground(Void... params) {
                try {
                    Poi poi = edited != null ? edited : new Poi();
                    // An edited place keeps its location unless its address changed.
                    if (edited == null || !address.equals(edited.address2)) {
                        // Only the first match is used, and no match fails the save: the task
                        // returns null and the user sees the error toast.
                        List<Address> found = new Geocoder(getContext(), Locale.getDefault()).getFromLocationName(address, 1);
                        if (found == null || found.isEmpty()) {
                            return null;
                        }
                        poi.street = address;
                        // The whole address goes into street, so any previous house number is
                        // cleared.
                        poi.houseNumber = null;
                        poi.setLatitude(found.get(0).getLatitude());
                        poi.setLongitude(found.get(0).getLongitude());
                    }
                    poi.name = name;
                    if (edited != null) {
                        // An edit that the store rejects returns null; a successful one schedules
                        // a sync and leaves subject and category as the edited POI already has
                        // them.
                        if (!Poi.updatePlace(poi, SharePostDao.getInstance(getContext()))) {
                            return null;
                        }
                        SyncScheduler.startSync(getContext(), 10);
                        return poi;
                    }
                    poi.subjectId = subjectId;
                    poi.categoryId = categoryId;
                    // The activity is passed only when it is a MainScreen, otherwise null.
                    MainScreen marker = getActivity() instanceof MainScreen ? (MainScreen) getActivity() : null;
                    return Poi.savePoi(poi, true, marker, false, SharePostDao.getInstance(getContext())) ? poi : null;
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Poi poi) {
                // Stops if the activity went away while the task ran.
                if (isActivityUnavailable()) {
                    return;
                }
                if (poi == null) {
                    GuideUtils.showShortToastRes(getActivity(), R.string.An_error_has_occured__please_try_later);
                    return;
                }
                // Only one host is told, in this order: a parent PoiDetailCallback gets the
                // subject id with refresh true, else a parent Listener, else the activity as
                // Listener; newPoi is true when no stored place was edited.
                if (getParentFragment() instanceof PoiDetailCallback) {
                    ((PoiDetailCallback) getParentFragment()).onDataChanged(subjectId, true);
                } else if (getParentFragment() instanceof Listener) {
                    ((Listener) getParentFragment()).onPoiDetailClosed(poi.poiId, edited == null);
                } else if (getActivity() instanceof Listener) {
                    ((Listener) getActivity()).onPoiDetailClosed(poi.poiId, edited == null);
                }
                // The form closes only after a successful save; on failure it stays open for
                // another try.
                dismiss();
            }
        }.execute();
    }

    /**
     * A list showing the places, reloaded once one was saved.
     */
    public interface PoiDetailCallback {

        /**
         * This form calls it with the subject id as code and refresh set to true.
         */
        void onDataChanged(int code, boolean refresh);

        void reloadItems();
    }

    /**
     * Told when the form closes after saving a place, and when the places changed otherwise.
     */
    public interface Listener {

        void onPoiDetailClosed(int poiId, boolean newPoi);

        void onPoiListChanged();
    }
}
