/*
 * Presents a two-option sheet for starting to plan visits: add places one by one, or a trip-genius
 * option that appears only when AppSettings enables it. The static show method replaces any dialog
 * already shown under the same tag. A tap on either option reports the choice to the parent
 * fragment if it implements StartPlanningCallback, otherwise to the activity, and then closes the
 * dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.tools.AppSettings;

public class StartPlanningDialog extends BaseDialogFragment implements View.OnClickListener {


    /**
     * Dismisses any existing instance first, using the class name as the fragment tag, so repeated
     * calls leave just one dialog; the bundle is empty because the dialog reads no arguments.
     */
    public static void showStartPlanningDialog(FragmentManager manager) {
        dismissDialog(manager, StartPlanningDialog.class.toString());
        StartPlanningDialog dialog = new StartPlanningDialog();
        Bundle bundle = new Bundle();
        dialog.setArguments(bundle);
        dialog.show(manager, StartPlanningDialog.class.toString());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.start_planning_your_visits_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.addPlaceOneByOneLL).setOnClickListener(this);
        // When trip genius is disabled, both the option and its instruction text are hidden and no
        // listener is attached, so onClick only ever sees the add-place view.
        if (AppSettings.getInstance(getContext()).tripGeniusEnabled) {
            view.findViewById(R.id.tripGeniusLL).setOnClickListener(this);
        } else {
            view.findViewById(R.id.tripGeniusInstructionTV).setVisibility(View.GONE);
            view.findViewById(R.id.tripGeniusLL).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The parent fragment is asked first, then the activity; if neither implements the
        // callback the choice is dropped, but the dialog still dismisses.
        if (v.getId() == R.id.addPlaceOneByOneLL) {
            if (getParentFragment() instanceof StartPlanningCallback) {
                ((StartPlanningCallback) getParentFragment()).onAddPlaceSelected();
            } else if (getActivity() instanceof StartPlanningCallback) {
                ((StartPlanningCallback) getActivity()).onAddPlaceSelected();
            }
            dismiss();
        } else if (v.getId() == R.id.tripGeniusLL) {
            if (getParentFragment() instanceof StartPlanningCallback) {
                ((StartPlanningCallback) getParentFragment()).onTripGeniusSelected();
            } else if (getActivity() instanceof StartPlanningCallback) {
                ((StartPlanningCallback) getActivity()).onTripGeniusSelected();
            }
            dismiss();
        }
    }

    /**
     * Implemented by whichever host, parent fragment or activity, should receive the chosen
     * planning mode.
     */
    public interface StartPlanningCallback {
        void onAddPlaceSelected();
        void onTripGeniusSelected();
    }
}
