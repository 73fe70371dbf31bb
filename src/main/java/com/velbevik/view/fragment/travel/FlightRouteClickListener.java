/*
 * Forwards a tap to FlightInfoDialog.openCheckInLink with the owning dialog, the departure string,
 * the flight JSON and the context, all captured at construction. It does no routing itself.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

final class FlightRouteClickListener implements View.OnClickListener {

    private final FlightInfoDialog owner;
    private final String departure;
    private final JSONObject flight;
    private final Context context;

    public FlightRouteClickListener(final FlightInfoDialog _owner,
                                    final String _departure,
                                    final JSONObject _flight,
                                    final Context _context) {
        super();

        this.owner = _owner;
        this.departure = _departure;
        this.flight = _flight;
        this.context = _context;
    }

    @Override
    public final void onClick(final View view) {
        FlightInfoDialog.openCheckInLink(owner, departure, flight, context);
    }
}
