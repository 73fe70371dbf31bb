package com.velbevik.view;

import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.component.calendar.TowDateFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Validates the chosen stay dates off the UI thread, then opens the booking page with them
 * appended.
 */
final class BookingDateActivity$1 extends AsyncTask {

    final BookingDateActivity activity;
    final String dateUrl;
    final TowDateFragment fragment;

    BookingDateActivity$1(BookingDateActivity activity, TowDateFragment fragment, String s)
    {
        this.activity = activity;
        this.fragment = fragment;
        dateUrl = s;
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        return buildDateRange();
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        BookingDateActivity.DateRange range = (BookingDateActivity.DateRange)obj;
        super.onPostExecute(range);
        // A null range means buildDateRange failed and logged the error. Nothing is shown then.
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
            long l = fragment.getCheckinTime();
            long l1 = fragment.getCheckoutTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(l);
            // Calendar fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND.
            calendar.set(11, 1);
            calendar.set(12, 1);
            calendar.set(13, 1);
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTimeInMillis(l1);
            calendar1.set(11, 1);
            calendar1.set(12, 1);
            calendar.set(13, 1);
            // Only a check-in later than check-out is flagged. The URL is not built in that case.
            if (calendar.after(calendar1))
            {
                daterange.invalid = true;
                return daterange;
            }
            // Both times are formatted as yyyy-MM-dd in the device default time zone. Prefixing
            // with "&" expects dateUrl to already contain a query string.
            daterange.bookingUrl = dateUrl + "&checkin=" + simpledateformat.format(Long.valueOf(l)) + "&checkout=" + simpledateformat.format(Long.valueOf(l1));
            return daterange;
        }
        catch (Exception e)
        {
           AppUtils.logError(e, false);
        }
       return null;
    }
}
