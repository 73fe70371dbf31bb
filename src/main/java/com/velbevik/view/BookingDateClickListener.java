/*
 * Click listener that keeps an activity, a TowDateFragment and a date string, all fixed at
 * construction. On every click it passes them unchanged to the static
 * BookingDateActivity.startBookingTask, and it never reads the clicked view.
 */
package com.velbevik.view;

import android.view.View;

import com.velbevik.view.component.calendar.TowDateFragment;

final class BookingDateClickListener implements View.OnClickListener
{
    private final BookingDateActivity activity;
    private final TowDateFragment dateFragment;
    private final String dateText;

    public BookingDateClickListener(BookingDateActivity activity, TowDateFragment dateFragment, String dateText)
    {
        this.activity = activity;
        this.dateFragment = dateFragment;
        this.dateText = dateText;
    }

    @Override
    public final void onClick(final View pane)
    {
        BookingDateActivity.startBookingTask(this.activity, dateFragment, dateText);
    }
}
