/*
 * Builds the trip name and date form used both to create and to edit a trip, and drives it with
 * the background tasks in this package. In create mode it shows the create-only layout and starts
 * PrefillEmailTask. In edit mode it shows a delete button and starts LoadTravelTask to fill the
 * form from the main voyage. Once its activity exists, it asks its host to refresh the validate
 * button, which binds SaveTravelTask. The package-private fields are read and written directly by
 * those tasks and listeners.
 */
package com.velbevik.view.fragment.travel.create;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.api.GuideApi;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.http.ApiResponse;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.email.ForwardEmailView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.FragmentHost;

import java.util.Calendar;

public class TravelCreateFragment extends BaseMtripFragment {

    EditTextMtrip nameField;
    TowDateFragment dateFragment;
    boolean isCreate;
    private WaitingButton saveButton;
    /**
     * Id of the voyage being edited, filled by LoadTravelTask. It stays 0 until then, and the
     * delete task sends whatever value it holds.
     */
    int voyageId;
    View coordinatorLayout;
    ForwardEmailView forwardEmailView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            isCreate = args.getBoolean("isCreate");
        }
    }

    @Override
    public void onDestroy() {
        // Clears view references. LoadTravelTask and PrefillEmailTask check isActivityGone, and
        // SaveTravelTask null-checks two of these fields before touching them.
        super.onDestroy();
        nameField = null;
        saveButton = null;
        dateFragment = null;
        coordinatorLayout = null;
        forwardEmailView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.travel_create_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The picker allows dates from now up to one year ahead and preselects a seven-day span
        // starting now. For example, opened on day D it allows D through D plus one year and
        // preselects D to D+7. In edit mode, LoadTravelTask later overwrites these dates when both
        // stored dates are positive.
        dateFragment = (TowDateFragment) getChildFragmentManager().findFragmentById(R.id.dateFragment);
        Calendar cal = Calendar.getInstance();
            final long firstDayOfMs = cal.getTimeInMillis();
            cal.add(Calendar.YEAR, 1);
            final long lastDayOfMs = cal.getTimeInMillis();

            dateFragment.setLimits(firstDayOfMs, lastDayOfMs);

            Calendar defaultCal = Calendar.getInstance();
            defaultCal.add(Calendar.DAY_OF_MONTH, 7);
            long defaultLastDayOfMs = defaultCal.getTimeInMillis();
            dateFragment.setDates(firstDayOfMs, defaultLastDayOfMs, true, getContext());

        nameField = view.findViewById(R.id.travelNameET);
        nameField.setCleanBtnOnClickListener(new ClearNameClickListener(this));
        nameField.setOnClickListener(new NameFieldClickListener(this));

        // The delete button starts hidden and is shown only in edit mode, below.
        saveButton = view.findViewById(R.id.waitingDeleteBtn);
        saveButton.setVisibility(View.GONE);
        saveButton.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public Object doInBackground() {
                return deleteTravel();
            }

            // Removes the voyage locally, then calls the server delete with the same id. Any
            // exception is logged and yields null.
            private ApiResponse<String> deleteTravel() {
                try {
                    VoyageQueries.deleteVoyage(voyageId, true, SharePostDao.getInstance(getContext()));
                    return GuideApi.deleteGuide(getContext(), voyageId);
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }

            @Override
            public boolean canStart() {
                // Nothing is checked before the delete starts.
                return true;
            }

            @Override
            public boolean onTaskFinished(Object result) {
                // Only a gone activity or a null response stops here and returns false. Any other
                // response takes the success path.
                final ApiResponse apiResponse = (ApiResponse) result;
                if (isActivityGone() || (apiResponse == null)) {
                    return false;
                }

                // success
                ((BaseMtripActivity) getActivity()).postArg(145);
                // The listener is asked to close before the host dismisses the dialog. Each lookup
                // prefers the parent fragment over the activity.
                if (getParentFragment() instanceof TravelCreateListener) {
                    ((TravelCreateListener) getParentFragment()).onCloseRequested();
                } else if (getActivity() instanceof TravelCreateListener) {
                    ((TravelCreateListener) getActivity()).onCloseRequested();
                }
                if (getParentFragment() instanceof FragmentHost) {
                    ((FragmentHost) getParentFragment()).closeDialog();
                } else if (getActivity() instanceof FragmentHost) {
                    ((FragmentHost) getActivity()).closeDialog();
                }
                return true;
            }

            @Override
            public void onTaskStarted() {
            }
        });

        forwardEmailView = view.findViewById(R.id.forwardEmailFEV);
        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);

        if (isCreate) {
            view.findViewById(R.id.createNewLayout).setVisibility(View.VISIBLE);
        } else {
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.trackScreen("Add travel");
        // Prefill runs only when creating; the load further down runs only when editing.
        if (isCreate) {
            new PrefillEmailTask(this).execute();
        }
        // Binds SaveTravelTask through the host's refreshValidateButton, which needs the host's
        // views to exist already.
        if (getParentFragment() instanceof FragmentHost) {
            ((FragmentHost) getParentFragment()).refreshValidateButton();
        } else if (getActivity() instanceof FragmentHost) {
            ((FragmentHost) getActivity()).refreshValidateButton();
        }

        // load values
        if (!isCreate) {
            new LoadTravelTask(this).execute();
        }

    }


    /**
     * Implemented by the parent fragment or the activity to hear results. onCloseRequested comes
     * after a delete. onTravelCreated or onTravelUpdated comes after a save, with the parsed
     * voyage id.
     */
    public interface TravelCreateListener {
        void onCloseRequested();

        void onTravelCreated(int voyageId);

        void onTravelUpdated(int voyageId);
    }
}
