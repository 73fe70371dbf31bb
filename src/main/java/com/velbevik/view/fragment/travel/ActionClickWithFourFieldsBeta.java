/*
 * Binds a lounge-service button to an accommodation and its display strings, all chosen when the
 * listener is created. A click sends them unchanged to the owning task's static lounge handler.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.model.AccommodationInfo;

/**
 * Third variant with the same seven captured values; only the target differs,
 * AirportServicesTask.openLoungeService.
 */
final class ActionClickWithFourFieldsBeta implements View.OnClickListener
{
    private final AirportServicesTask owner;
    private final AccommodationInfo trip;
    private final String title;
    private final String subtitle;
    private final String text;
    private final String label;
    private final String url;

    public ActionClickWithFourFieldsBeta(AirportServicesTask owner, AccommodationInfo accommodationInfo, String title, String subtitle, String text, String label, String url)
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
        // The order here mirrors the constructor: accommodation, title, subtitle, text, label,
        // url. The five Strings share a type, so the compiler will not catch a swap.
        AirportServicesTask.openLoungeService(this.owner, this.trip, this.title, this.subtitle, this.text, this.label, this.url);
    }
}
