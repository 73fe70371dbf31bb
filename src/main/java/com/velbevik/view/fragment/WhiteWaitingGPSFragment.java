package com.velbevik.view.fragment;

import com.velbevik.guides.R;

/**
 * This class displays a "please wait while locating" message with a white text layout.
 */
public class WhiteWaitingGPSFragment extends WaitingGPSFragment {

    /**
     * Only the layout differs. The rest of the behaviour comes from WaitingGPSFragment.
     */
    @Override
    protected final int getLayoutResId() { return R.layout.gps_waiting_navigation_text_medium_white; }
}
