/*
 * Tests of TransportModeBaseFragment. Tapping a mode button writes KEY_ROUTE_MODE into
 * AppPreferences, and AppSettings.metroEnabled decides whether a newly built fragment has a subway
 * button. show adds a new fragment each time so that the flag is read again.
 */
package com.velbevik.view.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import androidx.fragment.app.FragmentActivity;
import com.velbevik.TestData;
import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.routemode.TransportModeBaseFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteModeTest {

    /** The route mode picker stores the chosen mode: subway 2, walk 1; without metro there is no subway button. */
    @Test
    public void pickerStoresTheChosenMode() throws Exception {
        TestData.installDatabase();
        FragmentActivity host = Robolectric.buildActivity(GuideActivity.class).setup().get();
        AppPreferences prefs = AppPreferences.getInstance(host);
        View picker = show(host);
        picker.findViewById(R.id.subwayBtn).performClick();
        // The read defaults to 1, so getting 2 proves that subway was written.
        assertEquals(2, prefs.readInt("KEY_ROUTE_MODE", 1));
        picker.findViewById(R.id.walkBtn).performClick();
        // Walk writes 1, which is also the default; this only shows that the value changed back
        // from 2.
        assertEquals(1, prefs.readInt("KEY_ROUTE_MODE", 1));

        // The flag is read when a fragment builds its view, so a new fragment is shown after
        // changing it.
        AppSettings.getInstance(host).metroEnabled = false;
        assertNull(show(host).findViewById(R.id.subwayBtn));
    }

    private static View show(FragmentActivity host) {
        TransportModeBaseFragment fragment = new TransportModeBaseFragment();
        // commitNow makes the view exist before getView is called.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }
}
