package com.velbevik.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velbevik.guides.R;
import com.velbevik.view.component.calendar.TowDateFragment;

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
        
        // LINK_KEY carries the base booking URL. The chosen dates are appended to it later.
        String bookingUrl = getIntent().getStringExtra("LINK_KEY");
        TowDateFragment fragment = (TowDateFragment) getSupportFragmentManager().findFragmentById(R.id.dateFragment);
        final View nextButton = findViewById(R.id.nextBtn);
        nextButton.setOnClickListener(new BookingDateClickListener(this, fragment, bookingUrl));
        // CHECKING and CHECKOUT default to -1 when no stored value exists.
        fragment.setDates(preferences.getLong("CHECKING", -1L), preferences.getLong("CHECKOUT", -1L), true, this.getApplicationContext());
        
        TextView hotelName = (TextView) this.findViewById(R.id.poiNameTv);
        final String name = this.getIntent().getStringExtra("facebook-session");
        hotelName.setText(name);
    }

    /**
     * Date validation and URL building run on a background AsyncTask.
     */
    static void startBookingTask(BookingDateActivity activity, TowDateFragment fragment, String s)
    {
        new BookingDateActivity$1(activity, fragment, s).execute(new Void[0]);
    }

    static final class DateRange
    {
        boolean invalid;
        String bookingUrl;
        
        private DateRange()
        {
        }

        /**
         * The byte argument is unused. This constructor only exposes the private one to the task
         * class.
         */
        DateRange(byte b)
        {
            this();
        }
    }
}
