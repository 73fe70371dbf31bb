/*
 * Action sheet for one visit in a trip. showPoi packs the subject, visit, position, source and a
 * can-delete flag into the arguments, and onCreate copies them into package-private fields read by
 * the click listeners and by PoiLoadTask. onViewCreated wires the info, visited and rate rows at
 * once. PoiLoadTask, started in onActivityCreated, fills in the texts and later decides whether
 * the direction and delete rows respond. Each action is passed to a PoiActionListener looked up on
 * the parent fragment first, then on the activity.
 */
package com.velbevik.view.trip.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class PoiDialogFragment extends BaseDialogFragment {

    public static void showPoi(FragmentManager fm, int subjectId, int visitId, String source, int poiPosition) {
        // Deleting is allowed by default.
        showPoi(fm, subjectId, visitId, source, poiPosition, true);
    }

    public static void showPoi(FragmentManager fm, int subjectId, int visitId, String source, int poiPosition, boolean canDeleteFlag) {
        // Closes a dialog tagged "loading", not an earlier POI dialog, which uses the class-name
        // tag.
        dismissDialog(fm, "loading");
        PoiDialogFragment newFragment = new PoiDialogFragment();
        newFragment.setStyle(androidx.fragment.app.DialogFragment.STYLE_NO_TITLE, 0);

        Bundle extra = new Bundle();
        extra.putInt("KY_CURRENT_SUBJECT", subjectId);
        extra.putInt("KY_ID_VISIT", visitId);
        extra.putInt("CURRENT_POSITION_POI", poiPosition);
        extra.putString("KY_KEY_SOURCE", source);
        extra.putBoolean("canDeleteVisit", canDeleteFlag);
        newFragment.setArguments(extra);
        newFragment.show(fm, PoiDialogFragment.class.toString());
    }

    int subjectId;
    int visitId;
    int positionPoi;
    boolean canDelete;
    String source;

    /**
     * Implemented by the parent fragment or the host activity to receive the row actions; every
     * call carries the visit id.
     */
    public interface PoiActionListener {

        void onPoiInfo(int visitId, int subjectId, int positionPoi);

        void onPoiVisited(int visiId);

        void onPoiRated(int visitId);

        void onPoiDeleted(int visitId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            // Missing int keys become -1, and canDelete defaults to false; with no arguments at
            // all, every field keeps its zero value.
            subjectId = b.getInt("KY_CURRENT_SUBJECT", -1);
            positionPoi = b.getInt("CURRENT_POSITION_POI", -1);
            visitId = b.getInt("KY_ID_VISIT", -1);
            source = b.getString("KY_KEY_SOURCE");
            canDelete = b.getBoolean("canDeleteVisit");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts once the host activity exists; the task's result is applied to the view
        // created in onCreateView.
        new PoiLoadTask(this).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.trip_activity_poi_dialog, container);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.moreInfoRow).setOnClickListener(new PoiInfoClickListener(this));
        view.findViewById(R.id.visitedRow).setOnClickListener(new PoiVisitedClickListener(this));
        view.findViewById(R.id.rateItRow).setOnClickListener(new PoiRateClickListener(this));
     }
}
