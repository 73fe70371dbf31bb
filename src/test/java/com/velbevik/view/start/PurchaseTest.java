package com.velbevik.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velbevik.TestData;
import com.velbevik.purchase.billing.BillingHelper;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.GuideIAMtripActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurchaseTest.PlayServicesPresent.class)
public class PurchaseTest {

    private GuideIAMtripActivity store;
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        store = Robolectric.buildActivity(GuideIAMtripActivity.class).setup().get();
        context = store.getApplicationContext();
        assertEquals(ConnectionResult.SUCCESS, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(store));
    }

    @After
    public void tearDown() {
        BillingHelper.setPurchase(null);
        server.GuideServer.stop();
    }

    /**
     * On a device with Play services, the store's purchase goes through the billing flow: a guide the
     * billing service reports bought is marked owned (state "3"), billing is switched off and the app
     * goes back to the splash, which opens the bought guide. (Opening the store, billing set up and
     * restored the previous purchases once.)
     */
    @Test
    public void boughtGuideIsMarkedOwnedAndTheSplashReopens() throws Exception {
        assertFalse(AppPreferences.getInstance(context).getBoolean("restore_previous_p", true));
        AppConfig.setBillingEnabled(true, context);
        BillingHelper.setPurchase("oslo");
        store.launchPurchase("oslo", true);
        ShadowLooper.idleMainLooper();

        assertTrue(AppPreferences.isListPoiAroundMe("oslo", context));
        assertFalse(AppConfig.isBillingEnabled(context));
        Intent next = Shadows.shadowOf(store).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(GuideContainerSplashScreenActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Unpaid (the billing service answers the flow as cancelled): nothing is marked and the store stays. */
    @Test
    public void unpaidPurchaseMarksNothing() throws Exception {
        AppConfig.setBillingEnabled(true, context);
        store.launchPurchase("oslo", true);
        ShadowLooper.idleMainLooper();

        assertFalse(AppPreferences.isListPoiAroundMe("oslo", context));
        assertTrue(AppConfig.isBillingEnabled(context));
        assertNull(Shadows.shadowOf(store).getNextStartedActivity());
        assertFalse(store.isFinishing());
    }

    /**
     * Google Play services as a device has them (Robolectric has none and its Play services shadows are
     * not served): the availability check answers SUCCESS.
     */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }
}
