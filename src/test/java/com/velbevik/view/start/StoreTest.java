package com.velbevik.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.velbevik.TestData;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.guides.R;
import com.velbevik.view.CouponCodeDialogFragment;
import com.velbevik.view.GuideIAMtripActivity;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private GuideIAMtripActivity store;

    @Before
    public void setUp() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        store = Robolectric.buildActivity(GuideIAMtripActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.GuideServer.stop();
    }

    private CouponCodeDialogFragment coupon() {
        return (CouponCodeDialogFragment) store.getSupportFragmentManager().findFragmentByTag(CouponCodeDialogFragment.class.toString());
    }

    /**
     * The store loads its catalogue (the encrypted in-app config, which neither the stand-in server nor the
     * assets hold, so the list is empty; fetching it empties the catalogue's own folder, and the database
     * stays); "buy" (option 43) goes to billing only on a device with Play
     * services: here it grants nothing and the list stays as it was.
     */
    @Test
    public void storeLoadsItsCatalogueAndBuyingGrantsNothing() throws Exception {
        RecyclerView list = store.findViewById(R.id.recyclerViewList);
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull(list.getAdapter());
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(new File(StoragePaths.getInstance(store).databaseDir, StoragePaths.getDatabaseName(store)).exists());

        store.onDialogDismissed(43);
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(null, Shadows.shadowOf(store).getNextStartedActivity());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** Cancelling the Play services dialog that buying showed (request 1001) opens Play services' store page. */
    @Test
    public void cancelledPlayServicesDialogOpensItsStorePage() {
        store.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        Intent page = Shadows.shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.gms", page.getDataString());
    }

    /** Offline, buying shows the not-connected dialog and starts nothing. */
    @Test
    public void buyingOfflineAsksForAConnection() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) store.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        store.onDialogDismissed(43);
        assertTrue(Screens.waitForDialogText(store.getString(R.string.You_are_not_connected_to_the_Internet)));
    }

    /**
     * Coupon entry: OK with an empty code hands nothing on (no check reaches the server), a code typed then
     * cleared disables OK, and a code the server doesn't know is refused.
     */
    @Test
    public void couponCodeIsCheckedThenRefusedByTheServer() throws Exception {
        CouponCodeDialogFragment.show33(store.getSupportFragmentManager());
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) coupon().getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // OK starts enabled
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing()); // stays open for the code

        CouponCodeDialogFragment.show33(store.getSupportFragmentManager());
        ShadowLooper.idleMainLooper();
        dialog = (AlertDialog) coupon().getDialog();
        EditText code = dialog.findViewById(R.id.textET);
        code.setText("X");
        code.setText("");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        code.setText("SUMMER24");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.waitForDialogText(store.getString(R.string.coupon_code_refused)));
    }
}
