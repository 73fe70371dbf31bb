package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.model.AccommodationInfo;

/**
 * Same captured values as ActionClickWithFourFields, routed to openInsuranceService. Every argument after
 * the accommodation is a String, so swapping two compiles but sends the wrong text.
 */
final class ActionClickWithFourFieldsAlt implements View.OnClickListener
{
    private final AirportServicesTask owner;
    private final AccommodationInfo trip;
    private final String title;
    private final String subtitle;
    private final String text;
    private final String label;
    private final String url;

    public ActionClickWithFourFieldsAlt(AirportServicesTask owner, AccommodationInfo accommodationInfo, String title, String subtitle, String text, String label, String url)
    {
        this.owner = owner;
        this.trip = accommodationInfo;
        this.title = title;
        this.subtitle = subtitle;
        this.text = text;
        this.label = label;
        this.url = url;
    }

    @Override
    public final void onClick(View view)
    {
        AirportServicesTask.openInsuranceService(this.owner, this.trip, this.title, this.subtitle, this.text, this.label, this.url);
    }
}
