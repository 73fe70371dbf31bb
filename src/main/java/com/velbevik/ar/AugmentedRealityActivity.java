package com.velbevik.ar;

import com.velbevik.AppNavigator;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.guide.GuideActivity;

/**
 * Plain stand-in for the augmented reality screen, whose camera overlay engine is not part of the
 * project. AppNavigator.openAugmentedReality finishes the guide screen that opens it, so back
 * returns there.
 */
public class AugmentedRealityActivity extends BaseMtripActivity {

    @Override
    public void onBackNavigate() {
        AppNavigator.startActivity(this, GuideActivity.class, true);
    }
}
