package com.velbevik.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velbevik.TestData;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.guides.R;
import com.velbevik.purchase.billing.BillingHelper;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.CouponCodeDialogFragment;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.guide.GuideScreensTest;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurchaseTest.PlayServicesPresent.class)
public class PurchaseTest {

    private static final String BERGEN = "com.velbevik.guides.bergen";

    private GuideIAMtripActivity store;
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        context = RuntimeEnvironment.getApplication();
        // The store's catalogue as the app keeps it once fetched (neither the stand-in nor the assets hold
        // one): one guide, not bought, not free, not downloaded, under its product key (short name "bergen").
        File catalogue = new File(StoragePaths.getInstance(context).configPath);
        catalogue.getParentFile().mkdirs();
        Files.write(catalogue.toPath(), ("{\"Non-Consumables\": {\"" + BERGEN + "\": {\"titles\": {\"en\": \"Bergen\"}}}}").getBytes());
        store = Robolectric.buildActivity(GuideIAMtripActivity.class).setup().get();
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
     * A tap on the guide lists its options, and a tapped option takes its path: buying runs the billing flow,
     * which ends unpaid; the coupon option asks for the code; More info opens the store page of the guide's
     * catalogue key; download queues the guide's download.
     */
    @Test
    public void tappedGuideOptionsTakeTheirPaths() throws Exception {
        ShadowLog.clear();
        assertNull(tapGuideOption(R.string.component_buy_guide));
        assertTrue(ShadowLog.getLogsForTag("Analytics").toString().contains("purchase -1005|User canceled. success=false"));
        assertFalse(AppPreferences.isListPoiAroundMe(BERGEN, context));

        tapGuideOption(R.string.Enter_your_coupon_code);
        assertTrue(((CouponCodeDialogFragment) store.getSupportFragmentManager().findFragmentByTag(CouponCodeDialogFragment.class.toString())).getDialog().isShowing());

        assertEquals("market://details?id=" + BERGEN, tapGuideOption(R.string.More_info).getDataString());

        tapGuideOption(R.string.component_guide_download);
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(DownloadManadgerCTIntentService.class.getName(), Shadows.shadowOf(jobs).getPendingJob(2674).getService().getClassName());
    }

    /** "Buy this guide" asks billing for the guide's product, its catalogue key: bought, that key is owned. */
    @Test
    public void buyingAsksForTheGuidesCatalogueKey() throws Exception {
        BillingHelper.setPurchase(BERGEN);
        tapGuideOption(R.string.component_buy_guide);
        assertTrue(AppPreferences.isListPoiAroundMe(BERGEN, context));
    }

    /**
     * Restore purchases fetches the catalogue afresh, emptying the catalogue's folder first: the database
     * beside which it once lay stays.
     */
    @Test
    public void restoreKeepsTheDatabase() throws Exception {
        tapGuideOption(R.string.Restore_purchased);
        StoragePaths paths = StoragePaths.getInstance(context);
        assertFalse(new File(paths.configPath).exists());
        assertTrue(new File(paths.databaseDir, StoragePaths.getDatabaseName(context)).exists());
    }

    /** Taps the guide's row, then the option in the dialog; gives the screen the option opened, if any. */
    private Intent tapGuideOption(int option) throws Exception {
        View row = null;
        for (int i = 0; i < 100 && row == null; i++) {
            ShadowLooper.idleMainLooper();
            row = GuideScreensTest.find(store.getWindow().getDecorView(), "Bergen");
            Thread.sleep(50);
        }
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        ShadowLooper.idleMainLooper();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < options.getCount(); i++) {
            if (store.getString(option).equals(options.getItemAtPosition(i).toString())) options.performItemClick(null, i, i);
        }
        return Screens.settle(store);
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
