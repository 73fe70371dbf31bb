/*
 * Progress dialog that saves the main trip and starts sync action 11 once the trip has a name. If
 * the name is blank it first asks for one through SendReportDialog, and the name that
 * onDialogCancelled receives under request 570139 is written to the trip before sync starts. A
 * blank reply opens a message dialog whose request id, R.string.Missing_informations, brings the
 * naming prompt back when that message is cancelled. When the base receiver reports completion,
 * onTaskDone tracks the save, shows a toast and notifies an ItinerarySaveListener.
 */
package com.velbevik.view.fragment.dialog3;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.guides.R;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.EventBuilder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.SendReportDialog;

public class ItinerarySaveDialog extends BaseWaitingTaskDialog implements BaseDialogFragment.DialogCallback {

    public interface ItinerarySaveListener {

        void onSaved();
    }

    /**
     * Dismisses any dialog already shown under this class's tag, so this method leaves at most one
     * ItinerarySaveDialog on screen.
     */
    public static void show(final FragmentManager fragmentManager) {
        // check fragment
        BaseDialogFragment.dismissDialog(fragmentManager, ItinerarySaveDialog.class.toString());
        // setup dialog and show
        final ItinerarySaveDialog f = new ItinerarySaveDialog();
        final Bundle arguments = new Bundle();
        f.setArguments(arguments);
        // show it
        f.show(fragmentManager, ItinerarySaveDialog.class.toString());
    }

    @Override
    public final void onDialogConfirmed(final int requestId, final String s, final Object bundle) {
        // Confirming request 570139 closes this dialog and writes nothing.
        if (requestId == 570139) {
            dismiss();
        }
    }

    @Override
    public final void onDialogCancelled(final int requestId, final String newName, final Object bundle) {
        if (requestId == R.string.Missing_informations) {
            SendReportDialog.newInstance(getString(R.string.Name_your_itinerary_before_saving)).show(getActivity().getSupportFragmentManager(), SendReportDialog.class.toString());
            return;
        }
        if (requestId == 570139) {
            // if popup has been cancelled, name cant be blank
            if (StringUtils.isBlank(newName)) {
                AppNavigator.showMessageDialog(
                        getActivity().getSupportFragmentManager(),
                        getString(R.string.OK),
                        getString(R.string.Please_fill_every_fields),
                        R.string.Missing_informations
                );
                return;
            }
            // get main trip
            final SharePostDao dao = SharePostDao.getInstance(getContext());
            final Trip trip = Trip.getMain(dao);
            // rename only when the name changed
            if (!newName.equalsIgnoreCase(trip.name)) {
                trip.name = newName;
                // Active trips are touched only when the database update reports success.
                if (Trip.setName(dao, newName, trip.primaryKey, trip.shareId)) {
                    Trip.touchActiveTrips(dao);
                }
            }
            // Sync starts even when the name was unchanged.
            SyncScheduler.sendSyncAction(getContext(), 11);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final SharePostDao dao = SharePostDao.getInstance(getContext());
        final Trip trip = Trip.getMain(dao);
        // A trip that already has a name skips the prompt and starts syncing at once.
        if (!StringUtils.isBlank(trip.name)) {
            SyncScheduler.sendSyncAction(getContext(), 11);
        } else {
            SendReportDialog.newInstance(
                    getString(R.string.Name_your_itinerary_before_saving)
            ).show(getChildFragmentManager(), SendReportDialog.class.toString());
        }
    }

    @Override
    protected final void onTaskDone() {
        getContext();
        // analytics
        new EventBuilder().put("item_category", "itinerary");
        AnalyticsTracker.trackEvent(
                "Itinerary",
                "Save",
                "",
                true,
                false,
                getContext()
        );
        // show confirmation toast
        GuideUtils.showShortToastRes(getActivity(), R.string.Your_Itinerary_has_been_saved);

        // A parent fragment listener takes precedence; the activity is notified only when the
        // parent does not implement the interface.
        if (getParentFragment() instanceof ItinerarySaveListener) {
            ((ItinerarySaveListener) getParentFragment()).onSaved();
        } else if (getActivity() instanceof ItinerarySaveListener) {
            ((ItinerarySaveListener) getActivity()).onSaved();
        }
        dismiss();
    }

    @Override
    public final void onDialogDismissed(int requestId) {
    }
}
