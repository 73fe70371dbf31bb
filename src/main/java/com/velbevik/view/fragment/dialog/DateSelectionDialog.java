/*
 * Lets the user pick a start day and an end day within the main trip, and reports both as
 * one-based positions together with a stored point-of-interest index. onCreateDialog builds the
 * list of day titles and two DateColumn pickers over it; whenever either column moves, Save is
 * enabled only while the start is not after the end. onDialogShown finds the Save button and keeps
 * it in positiveButton. saveSelectedDates reads both columns, notifies the parent fragment or else
 * the activity, and dismisses.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppUtils;
import com.velbevik.time.TimeUtils;
import com.velbevik.view.component.column.ScrollableColumn;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DateSelectionDialog extends MessageDialog {

    /**
     * Argument key under which showForPoi stores the point-of-interest index that
     * saveSelectedDates passes on.
     */
    private static final String POI_INDEX_KEY = "ID_POI_KEY";
    /**
     * Null until onDialogShown runs and again after onDestroy; the column callbacks skip the
     * button update while it is null.
     */
    View positiveButton;

    DateColumn fromColumn;
    DateColumn toColumn;

    public static void showForPoi(androidx.fragment.app.FragmentManager fm, int poiIndex) {
        // Uses the same class-name tag that show uses below.
        dismissDialog(fm, DateSelectionDialog.class.toString());
        DateSelectionDialog frg = new DateSelectionDialog();
        Bundle bnd = new Bundle();
        bnd.putInt("facebook-session", 45);
        bnd.putInt(POI_INDEX_KEY, poiIndex);
        frg.setArguments(bnd);
        frg.show(fm, DateSelectionDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MtripAlertDialogStyle)
            .setTitle(R.string.Dates)
            .setPositiveButton(R.string.Save, new DateSelectionSaveClickListener(this))
            .setOnCancelListener(new CancelClickListener(this));

        // Inflate with the builder's themed context
        LayoutInflater inflater = (LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dateView = inflater.inflate(R.layout.dialog_add_to_acco_date_selection, null);

        final TextView dateTV = (TextView) dateView.findViewById(R.id.dateTV);
        final View previousDateBtn = dateView.findViewById(R.id.previousDateBtn);
        final View nextDateBtn = dateView.findViewById(R.id.nextDateBtn);

        final View toPreviousDateBtn = dateView.findViewById(R.id.toPreviousDateBtn);
        final View toNextDateBtn = dateView.findViewById(R.id.toNextDateBtn);
        final TextView toDateTV = (TextView) dateView.findViewById(R.id.toDateTV);

        ArrayList<Date> dateValues = new ArrayList<>();

        long millis;
        double dayCount;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int currentItemIndex = 0;

        Trip currentTrip = Trip.getMain(SharePostDao.getInstance(getContext()));

        millis = currentTrip.getStartMillis();
        // A start of zero or below counts as no known start.
        if (millis < 1) {
            // No trip start known: offer three days starting tomorrow
            Calendar startCal = TimeUtils.startOfDay(Calendar.getInstance());
            startCal.add(Calendar.DAY_OF_MONTH, 1);
            dayCount = 3;
            calendar.setTimeInMillis(startCal.getTimeInMillis());
        } else {
            // setTimeInMillis replaces the whole time, including the fields zeroed above.
            calendar.setTimeInMillis(millis);
            dayCount = currentTrip.getDays();
        }
        // Adds one date per day from the start. For example, a trip of 5 days with currentDay 3
        // yields five dates and currentItemIndex 2; currentItemIndex stays 0 when currentDay lies
        // outside 1 to dayCount.
        for (int i = 0; i < dayCount; i++) {
            dateValues.add(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            if (i + 1 == currentTrip.currentDay) {
                currentItemIndex = i;
            }
        }

        ArrayList<String> dateTitles = new ArrayList<>();

        DateFormat dateFormat = AppUtils.getDateFormat(getContext());

        for (Date date : dateValues) {
            dateTitles.add(dateFormat.format(date));
        }

        fromColumn = new DateColumn(dateTitles, previousDateBtn, nextDateBtn, currentItemIndex, dateTV);
        // The end column starts on the last day, so the initial range reaches the end of the trip;
        // an empty list would start it at -1.
        toColumn = new DateColumn(dateTitles, toPreviousDateBtn, toNextDateBtn, dateTitles.size() - 1, toDateTV);

        final AlertDialog alertDialog = builder.setView(dateView).create();

        alertDialog.setOnShowListener(new DialogShowListener(this, alertDialog));

        return alertDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        fromColumn = null;
        toColumn = null;
        // Dropped so the destroyed fragment keeps no views or columns.
        positiveButton = null;
    }

    /**
     * Reports the one-based positions of the selected start and end dates, then dismisses the dialog.
     */
    static void saveSelectedDates(DateSelectionDialog dialog) {
        try {
            // The return still runs the finally block, so the dialog is dismissed even when no
            // listener is called.
            if (dialog.isActivityUnavailable()) {
                return;
            }
            // Columns are zero-based; adding one turns index 0 into position 1.
            int fromPosition = dialog.fromColumn.getCurrentIndex() + 1;
            int toPosition = dialog.toColumn.getCurrentIndex() + 1;
            if (dialog.getParentFragment() instanceof DatesSelectedListener) {
                ((DatesSelectedListener) dialog.getParentFragment())
                    .onDatesSelected(dialog.getArguments().getInt(POI_INDEX_KEY), fromPosition, toPosition);
            } else if (dialog.getActivity() instanceof DatesSelectedListener) {
                ((DatesSelectedListener) dialog.getActivity())
                    .onDatesSelected(dialog.getArguments().getInt(POI_INDEX_KEY), fromPosition, toPosition);
            }
        } catch (Exception e) {
            // Any failure, such as a null arguments Bundle, is logged, and the dialog still closes
            // in finally.
            AppUtils.logError(e, false);
        } finally {
            dialog.dismiss();
        }
    }

    /**
     * Styles the buttons and keeps a reference to Save so that the columns can enable or disable
     * it.
     */
    static void onDialogShown(DateSelectionDialog dialog, AlertDialog alertDialog) {
        dialog.styleButtons(alertDialog);
        dialog.positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Inner class, so each column reads the outer fromColumn, toColumn and positiveButton, and
     * always compares both columns, whichever one moved.
     */
    final class DateColumn extends ScrollableColumn<String> {

        public DateColumn(ArrayList<String> pData, View pPreviousView, View pNextView, int pIndex, TextView pSelectedTV) {
            super(pData, pPreviousView, pNextView, pIndex, pSelectedTV);
        }

        @Override
        public final void previous() {
            super.previous();

            if (positiveButton == null) {
                // Before the dialog is shown there is no button to update.
                return;
            }

            // Equal indices keep Save enabled, so a one-day range such as 2 to 2 is allowed, while
            // 3 to 2 disables it.
            if (fromColumn.getCurrentIndex() <= toColumn.getCurrentIndex()) {
                positiveButton.setEnabled(true);
            } else {
                positiveButton.setEnabled(false);
            }
        }

        @Override
        public final void next() {
            super.next();

            if (positiveButton == null) {
                return;
            }

            positiveButton.setEnabled(fromColumn.getCurrentIndex() <= toColumn.getCurrentIndex());
        }

        @Override
        public final void setCurrentIndex(int pTimerIndex) {
            // Applies the same rule when the index is set directly rather than stepped.
            super.setCurrentIndex(pTimerIndex);

            if (positiveButton == null) {
                return;
            }

            positiveButton.setEnabled(fromColumn.getCurrentIndex() <= toColumn.getCurrentIndex());
        }

        @Override
        public final int getPrimaryColor(Context pContext) {
            return ContextCompat.getColor(pContext, R.color.darkGreyColor);
        }

        @Override
        public final int getSecondaryColor(Context pContext) {
            return ContextCompat.getColor(pContext, R.color.lightGreyColor);
        }
    }

    /**
     * Receives the stored point-of-interest index and the one-based start and end positions.
     */
    public interface DatesSelectedListener {
        void onDatesSelected(int itemId, int fromIndex, int toIndex);
    }
}
