/*
 * Reads the day count of the main trip and shows one item per day, with numbers starting at 1. A
 * tap reports that day to the host together with DayPeriod.ALL and false for isSecondary. The
 * parent fragment is asked before the activity.
 */
package com.velbevik.view.fragment.dialog.tour;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.model.DayPeriod;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppUtils;

/**
 * Lists the days of the main trip, for the favourites to be toured on. The picked day (from 1)
 * goes to the host (parent fragment, else activity) as a {@link Listener}, for the whole day.
 */
public class TourDialog extends DialogFragment {

    public interface Listener {
        void onTimeSlotSelected(int dayIndex, int periodIndex, boolean isSecondary);
    }

    public static void show(FragmentManager fragmentManager) {
        new TourDialog().show(fragmentManager, TourDialog.class.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays 0 when there is no main trip or reading fails, which gives an empty list with only
        // Cancel.
        int days = 0;
        try {
            Trip trip = Trip.getMain(SharePostDao.getInstance(getContext()));
            // The cast narrows the returned day count to an int before it sizes the label array.
            days = trip != null ? (int) trip.getDays() : 0;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        String[] labels = new String[days];
        for (int i = 0; i < days; i++) {
            // Labels start at 1: with 3 days the items read "Day 1", "Day 2", "Day 3", using the
            // localized word.
            labels[i] = getString(R.string.Day) + " " + (i + 1);
        }
        return new AlertDialog.Builder(requireContext(), R.style.MtripAlertDialogStyle)
                .setItems(labels, (dialog, which) -> {
                    // which starts at 0, so the first item reports day 1.
                    if (getParentFragment() instanceof Listener) {
                        ((Listener) getParentFragment()).onTimeSlotSelected(which + 1, DayPeriod.ALL.value, false);
                    } else if (getActivity() instanceof Listener) {
                        ((Listener) getActivity()).onTimeSlotSelected(which + 1, DayPeriod.ALL.value, false);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
