/*
 * Lets the user pick arrival and departure days for a booking link, then opens that link with both
 * days appended. initBilling seeds the date fragment from the session values CHECKING and CHECKOUT
 * (-1 when absent) and hands the fragment and the LINK_KEY URL to the next button's listener.
 * startBookingTask runs BookingTask, which builds a DateRange in doInBackground. Back in
 * onPostExecute it either shows a toast for an invalid range or opens a web dialog if the
 * connection check passes.
 */
package com.velbevik.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velbevik.guides.R;
import com.velbevik.view.component.calendar.TowDateFragment;
import android.os.AsyncTask;
import com.velbevik.AppNavigator;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BookingDateActivity extends BaseMtripActivity
{
    @Override
    public final void onBackNavigate()
    {
        finish();
    }

    @Override
    protected final void initBilling(Bundle savedInstanceState)
    {
        super.initBilling(savedInstanceState);
        setContentView(R.layout.guide_booking_date);
        
        String bookingUrl = getIntent().getStringExtra("LINK_KEY");
        TowDateFragment fragment = (TowDateFragment) getSupportFragmentManager().findFragmentById(R.id.dateFragment);
        final View nextButton = findViewById(R.id.nextBtn);
        nextButton.setOnClickListener(new BookingDateClickListener(this, fragment, bookingUrl));
        fragment.setDates(session.getLong("CHECKING", -1L), session.getLong("CHECKOUT", -1L), true, this.getApplicationContext());
        
        TextView hotelName = (TextView) this.findViewById(R.id.poiNameTv);
        // The title label shows the string passed under the "facebook-session" extra.
        final String name = this.getIntent().getStringExtra("facebook-session");
        hotelName.setText(name);
    }

    static void startBookingTask(BookingDateActivity activity, TowDateFragment fragment, String dateUrl)
    {
        new BookingTask(activity, fragment, dateUrl).execute(new Void[0]);
    }

    /**
     * Holds the result of BookingTask: invalid is set when the range is rejected, otherwise
     * bookingUrl carries the final link.
     */
    static final class DateRange
    {
        boolean invalid;
        String bookingUrl;
        
        private DateRange()
        {
        }

        DateRange(byte b)
        {
            this();
        }
    }

    static final class BookingTask extends AsyncTask {

        final BookingDateActivity activity;
        final String dateUrl;
        final TowDateFragment fragment;

        BookingTask(BookingDateActivity activity, TowDateFragment fragment, String dateUrl)
        {
            this.activity = activity;
            this.fragment = fragment;
            this.dateUrl = dateUrl;
        }

        @Override
        protected final Object doInBackground(Object params[])
        {
            // Returns null when building the range throws; onPostExecute then shows nothing.
            return buildDateRange();
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            BookingDateActivity.DateRange range = (BookingDateActivity.DateRange)result;
            super.onPostExecute(range);
            // Nothing is shown if the activity is finishing or the range could not be built.
            if(!activity.isFinishing() && range != null)
            {
                if(range.invalid)
                {
                    GuideUtils.showShortToastRes(activity, R.string.Your_departure_date_must_be_after_your_arrival_date);
                    return;
                }
                // The web dialog opens only when checkConnectionOrShowError returns true.
                if(activity.checkConnectionOrShowError(R.string.No_network_is_detected))
                {
                    AppNavigator.showWebDialog(-1, activity, range.bookingUrl, "", -1, false);
                    return;
                }
            }
        }

        private BookingDateActivity.DateRange buildDateRange()
        {
            try
            {
                BookingDateActivity.DateRange daterange = new BookingDateActivity.DateRange((byte)0);
                SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd");
                long checkIn = fragment.getArrivalMillis();
                long checkOut = fragment.getDepartureMillis();
                Calendar checkInCalendar = Calendar.getInstance();
                checkInCalendar.setTimeInMillis(checkIn);
                // Both calendars are moved to 01:01:01.000 of their day, so the comparison depends
                // only on the calendar day. For example, 09:00 and 18:00 on the same day become
                // equal, and the range is flagged invalid.
                checkInCalendar.set(Calendar.HOUR_OF_DAY, 1);
                checkInCalendar.set(Calendar.MINUTE, 1);
                checkInCalendar.set(Calendar.SECOND, 1);
                checkInCalendar.set(Calendar.MILLISECOND, 0);
                Calendar checkOutCalendar = Calendar.getInstance();
                checkOutCalendar.setTimeInMillis(checkOut);
                checkOutCalendar.set(Calendar.HOUR_OF_DAY, 1);
                checkOutCalendar.set(Calendar.MINUTE, 1);
                checkOutCalendar.set(Calendar.SECOND, 1);
                checkOutCalendar.set(Calendar.MILLISECOND, 0);
                // A check-in on or after check-out is flagged. The URL is not built in that case.
                if (!checkInCalendar.before(checkOutCalendar))
                {
                    daterange.invalid = true;
                    return daterange;
                }
                // The dates are formatted as yyyy-MM-dd from the original millis and appended with
                // "&", so dateUrl is expected to already contain a query string.
                daterange.bookingUrl = dateUrl + "&checkin=" + simpledateformat.format(Long.valueOf(checkIn)) + "&checkout=" + simpledateformat.format(Long.valueOf(checkOut));
                return daterange;
            }
            catch (Exception e)
            {
               // Any exception is logged and the method falls through to return null.
               AppUtils.logError(e, false);
            }
           return null;
        }
    }
}
