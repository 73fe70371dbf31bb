/*
 * Builds an alert dialog for adding an item to the trip, combining a DateSelector view with a
 * single-choice list of period types read from the database. If the period-type query gives
 * exactly one row, its id is fixed up front and the cursor is closed; otherwise the cursor is kept
 * for the list and closed in onDestroy. AddToTripClickListener handles the positive button and
 * reads the positiveButton field, which onDialogShown sets once the dialog is showing. Keys built
 * from the class name and AppConfig.guideId serve as subject and preference keys, and the booking
 * key is removed from preferences on dismiss.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.PeriodTypeQueries;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.TextProvider;
import com.velbevik.view.navigation.DateSelector;

import android.database.Cursor;

/**
 * Dialog to add an item to the trip.
 */
public class AddToTripDialog extends MessageDialog implements TextProvider
{
    /**
     * Set in onDialogShown and cleared in onDestroy; AddToTripClickListener disables it when the
     * item is added.
     */
    Button positiveButton;

    /**
     * Cursor handed to the period-type choice list; closed in onDestroy.
     */
    private Cursor choiceCursor;

    /**
     * Triggered when an item is added to the trip.
     */
    public interface OnAddedListener
    {
        /**
         * Triggered when an item is added to the trip.
         *
         * @param position selected position plus one, or -1 when nothing is selected.
         */
        void onItemAdded(final int position, final int addressId);
    }

    /**
     * Shows the dialog, dismissing any previous instance.
     *
     * @param fm dialog manager.
     */
    public static void showAddToTrip(FragmentManager fm)
    {
        dismissDialog(fm, AddToTripDialog.class.toString());

        final AddToTripDialog addToTripDialog = new AddToTripDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("facebook-session", 4223);
        addToTripDialog.setArguments(bundle);

        addToTripDialog.show(fm, AddToTripDialog.class.toString());
    }

    @Override
    public final String getSubjectKey()
    {
        // The key combines the class name with the guide id loaded by AppConfig.load, so each
        // guide gets its own key.
        final String name = getClass().getName();
        AppConfig.load(getContext());
        return "KY_CURRENT_SUBJECT_" + name + "_" + AppConfig.guideId;
    }

    private String getBookingPoiKey()
    {
        // Preference key whose stored int is passed to the period-type query; it is removed on
        // dismiss.
        final String name = getClass().getName();
        AppConfig.load(getContext());
        return "id_poi_key_of_br_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public final String getSubtitle()
    {
        return null;
    }

    @Override
    public final String getName2()
    {
        return null;
    }

    @Override
    public final String getDescription()
    {
        // Same key pattern as getSubjectKey, with a different prefix.
        final String name = getClass().getName();
        AppConfig.load(getContext());
        return "CURRENT_POSITION_POI_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public void onDismiss(final DialogInterface dialog)
    {
        // The booking key is removed only while the activity is available, and before the base
        // dismissal runs.
        if (!isActivityUnavailable())
        {
            final AppPreferences pref = AppPreferences.getInstance(getContext());
            pref.removeKey(getBookingPoiKey());
        }

        super.onDismiss(dialog);
    }

    @Override
    public final AlertDialog buildDialog()
    {
        final View contentView = getActivity().getLayoutInflater().inflate(R.layout.add_to_trip_pop_up_new, null);

        final DateSelector dateSelectionPresenter;

        // The DateSelector reports to the parent fragment if it is a DateSelectionListener,
        // otherwise to the activity if it is one, otherwise to no listener.
        if (getParentFragment() instanceof DateSelector.DateSelectionListener)
        {
            dateSelectionPresenter = new DateSelector(contentView, SharePostDao.getInstance(getContext()), (DateSelector.DateSelectionListener) getParentFragment(), false, true);
        }
        else if (getActivity() instanceof DateSelector.DateSelectionListener)
        {
            dateSelectionPresenter = new DateSelector(contentView, SharePostDao.getInstance(getContext()), (DateSelector.DateSelectionListener) getActivity(), false, true);
        }
        else
        {
            dateSelectionPresenter = new DateSelector(contentView, SharePostDao.getInstance(getContext()), null, false, true);
        }

        // Period types are queried with the int stored under the booking key, defaulting to 0.
        final Cursor cursor = PeriodTypeQueries.getPeriodTypeCursor(SharePostDao.getInstance(getContext()),
                AppPreferences.getInstance(getContext()).readInt(getBookingPoiKey(), 0));

        final int arkBr;
        // A single-row result fixes the period-type id and closes the cursor at once. Zero rows,
        // several rows or a null cursor give -1 and keep the cursor for the choice list.
        if (cursor != null && cursor.getCount() <= 1 && cursor.moveToFirst())
        {
            arkBr = cursor.getInt(0);
            AppUtils.closeCursor(cursor);
        }
        else
        {
            arkBr = -1;
            choiceCursor = cursor;
        }

        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);

        b.setView(contentView);

        b.setPositiveButton(R.string.Add_to_the_trip, new AddToTripClickListener(this, dateSelectionPresenter, arkBr));

        b.setOnCancelListener(new ListItemClickListener(this));

        // The choice list is added only when no positive id was fixed; its first row starts
        // checked and its labels come from the ZPERIODTYPE_ZNAME column.
        if (arkBr <= 0)
        {
            // Single choice list of the period types.
            final CursorPresenterDefault listener = CursorPresenterDefault.INSTANCE;
            b.setSingleChoiceItems(cursor, 0, "ZPERIODTYPE_ZNAME", listener);
        }

        final AlertDialog dialog = b.create();

        dialog.setOnShowListener(new ShowListener(this, dialog));
        return dialog;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        positiveButton = null;
        // The choice cursor is closed here rather than in buildDialog because the dialog's list
        // reads from it while the dialog is shown.
        if (choiceCursor != null)
        {
            AppUtils.closeCursor(choiceCursor);
            choiceCursor = null;
        }
    }

    static void closeDialog(AddToTripDialog fragment)
    {
        deliverResult(fragment);
        fragment.dismiss();
    }

    /**
     * Runs from the show listener because dialog buttons exist only after showing.
     */
    static void onDialogShown(AddToTripDialog fragment, AlertDialog dialog)
    {
        fragment.styleButtons(dialog);
        fragment.positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive and negative buttons share one colour state list, so their text colour
        // follows each button's state, such as disabled.
        final ColorStateList colors = ContextCompat.getColorStateList(fragment.getContext(), R.drawable._txt_icon_dark_gray_color);
        fragment.positiveButton.setTextColor(colors);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(colors);
    }

    static void doNothing()
    {
    }
}
