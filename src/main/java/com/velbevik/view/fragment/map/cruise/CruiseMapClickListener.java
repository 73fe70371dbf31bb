package com.velbevik.view.fragment.map.cruise;

import android.view.View;

final class CruiseMapClickListener implements View.OnClickListener {
    /**
     * The listener keeps no state, so one shared instance serves every balloon.
     */
    public static final CruiseMapClickListener INSTANCE = new CruiseMapClickListener();

    public CruiseMapClickListener() {
    }

    @Override
    public final void onClick(View view) {
        // clicks on the balloon are consumed without further action
    }

}
