/*
 * Click listener for a parking-service entry. It stores an accommodation and three display strings
 * when built and forwards them on click.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.model.AccommodationInfo;

/**
 * Forwards the accommodation with title, subtitle and text, but no label or url, to
 * AirportServicesTask.openParkingService.
 */
final class ActionClickWithThreeFields implements View.OnClickListener
{
    private final AirportServicesTask owner;
    private final AccommodationInfo trip;
    private final String title;
    private final String subtitle;
    private final String text;

    public ActionClickWithThreeFields(AirportServicesTask owner, AccommodationInfo accommodationInfo, String title, String subtitle, String text)
    {
        this.owner = owner;
        this.trip = accommodationInfo;
        this.title = title;
        this.subtitle = subtitle;
        this.text = text;
    }

    @Override
    public final void onClick(View view)
    {
        // Argument order must match openParkingService's parameters. Title, subtitle and text are
        // all Strings, so a swap would still compile.
        AirportServicesTask.openParkingService(this.owner, this.trip, this.title, this.subtitle, this.text);
    }
}
