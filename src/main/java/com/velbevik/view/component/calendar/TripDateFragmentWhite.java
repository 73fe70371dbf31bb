/*
 * Uses the white trip date layout for the content and reports a light theme to TripDateFragment.
 */
package com.velbevik.view.component.calendar;

import com.velbevik.guides.R;

public class TripDateFragmentWhite extends TripDateFragment {

    @Override
    protected final int getContentLayout(){
        return R.layout.trip_date_fragment_white;
    }

    @Override
    protected final boolean isLightTheme() {return true;}


}
