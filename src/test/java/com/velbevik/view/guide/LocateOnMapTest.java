package com.velbevik.view.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import com.skobbler.ngx.SKMaps;
import com.velbevik.AppNavigator;
import com.velbevik.TestData;
import com.velbevik.guides.R;
import com.velbevik.mode.CoordinateMode;
import com.velbevik.view.fragment.map.offline.OfflineLocateMapFragment;
import com.velbevik.view.map.LocateOnMapActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LocateOnMapTest {

    /** Locate-on-map returns the map center: as the place's new position, or as the start of a route. */
    @Test
    public void saveReturnsTheMapCenter() throws Exception {
        TestData.installDatabase();
        SKMaps.getInstance().initializeSKMaps(RuntimeEnvironment.getApplication(), null); // as the splash does
        ShadowActivity result = confirm(CoordinateMode.MODIFY_A_PLACE);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        Bundle location = result.getResultIntent().getBundleExtra("LOCATION_BUNDLE_KEY");
        assertEquals(59.9075, location.getDouble("center_latitude_key"), 0.05); // the map opens on the city area around the place
        assertEquals(10.7531, location.getDouble("center_longitude_key"), 0.05);

        result = confirm(CoordinateMode.FOR_ROUTAGE_TRIP);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals(59.9075, result.getResultIntent().getDoubleExtra("start_lat", 0), 0.05);
        assertEquals(10.7531, result.getResultIntent().getDoubleExtra("start_lon", 0), 0.05);
    }

    /** An ordinary phone (1080x1920 px at 420 dpi) is no tablet: it gets the search button and the offline map. */
    @Test
    @Config(qualifiers = "w411dp-h731dp-port-420dpi")
    public void densePhoneGetsThePhoneScreen() throws Exception {
        TestData.installDatabase();
        SKMaps.getInstance().initializeSKMaps(RuntimeEnvironment.getApplication(), null);
        LocateOnMapActivity screen = open(CoordinateMode.MODIFY_A_PLACE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.searchLL_ref).getVisibility());
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP")
                instanceof OfflineLocateMapFragment);
    }

    /** Opens the screen with the intent AppNavigator sends, centred on the Opera House. */
    private static LocateOnMapActivity open(CoordinateMode mode) throws Exception {
        Activity caller = Robolectric.buildActivity(GuideActivity.class).setup().get();
        AppNavigator.openLocateOnMap(null, caller, 59.9075, 10.7531, 15, -1, 256, mode);
        Intent intent = Shadows.shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(LocateOnMapActivity.class, intent).setup().get();
    }

    /** Opens the screen as open() does and presses its button. */
    private static ShadowActivity confirm(CoordinateMode mode) throws Exception {
        LocateOnMapActivity screen = open(mode);
        GuideScreensTest.settleTexts(screen, null);
        screen.findViewById(R.id.routeBtn).performClick();
        return Shadows.shadowOf(screen);
    }
}
