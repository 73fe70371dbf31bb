/*
 * Shows the waiting-for-location message in the green layout and supplies a green text colour list
 * to WaitingGPSFragment through getTextColor.
 */
package com.velbevik.view.fragment;

import android.content.res.ColorStateList;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.velbevik.guides.R;

/**
 * This class displays a "please wait while locating" message with a green text layout.
 */
public final class GreenWaitingGPSFragment extends WaitingGPSFragment {

    private ColorStateList textColor;

    @Override
    public final ColorStateList getTextColor() { return textColor; }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded in onCreate, so getTextColor returns null before onCreate and again after
        // onDestroy.
        textColor = ContextCompat.getColorStateList(getContext(), R.drawable._txt_icon_green_color);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        textColor = null;
    }


    @Override
    protected final int getLayoutResId() { return R.layout.gps_waiting_navigation_text_medium_green; }
}
