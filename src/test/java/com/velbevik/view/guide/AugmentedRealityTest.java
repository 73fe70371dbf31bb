/*
 * Drives the guide home's augmented-reality button under Robolectric and checks where each mix of
 * camera permission, location permission and location mode sends it: to the AR screen, to a
 * permission request, or to a message dialog. Before each test, device() installs the test
 * database, marks the camera, gyroscope, compass and location features present, and puts a set
 * position into the shared LocationProvider. forgetPosition() clears that position afterwards.
 * Each case builds the home through home(), taps with tap() and reads the open dialogs through
 * messages(). A test that changes permissions or the location mode builds a new home after each
 * change.
 */
package com.velbevik.view.guide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.velbevik.TestData;
import com.velbevik.ar.AugmentedRealityActivity;
import com.velbevik.location.LocationProvider;
import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.MessageDialog;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class AugmentedRealityTest {

    /** A phone with camera, gyroscope and compass, at the Oslo guide's centre. */
    @Before
    public void device() throws Exception {
        TestData.installDatabase();
        for (String feature : new String[] {PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_SENSOR_GYROSCOPE,
                PackageManager.FEATURE_SENSOR_COMPASS, PackageManager.FEATURE_LOCATION}) {
            // Each of the four features is registered on the shadow package manager, so any check
            // the app makes for them finds them present.
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(feature, true);
        }
        Location here = new Location("fused");
        here.setLatitude(59.9140);
        here.setLongitude(10.7522);
        // The position goes into the LocationProvider singleton, so it outlives the test unless
        // forgetPosition() clears it.
        LocationProvider.getInstance().setLocation(here);
    }

    @After
    public void forgetPosition() {
        // Clearing the singleton's position keeps one test's location from reaching the next test
        // run in the same process.
        LocationProvider.getInstance().setLocation(null);
    }

    /** Camera and location granted, location on: the AR button opens the AR screen in place of the guide home. */
    @Test
    public void arButtonOpensTheArScreen() throws Exception {
        // Both permissions are granted on the application shadow before the home is built, so the
        // home sees them from its start.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Activity home = home();
        assertTrue(home.findViewById(R.id.augmentedRealityBtn).isEnabled());
        tap(home);
        Intent ar = Shadows.shadowOf(home).getNextStartedActivity();
        // The AR intent is taken from the shadow's queue of started activities, and isFinishing()
        // being true shows the home closed itself as it opened the AR screen.
        assertEquals(AugmentedRealityActivity.class.getName(), ar.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    /**
     * No camera permission: the tap asks for it (55) and a refusal shows the camera settings prompt; no location
     * permission or location off: the button is disabled and a tap asks for location (54) or shows the GPS prompt
     * once; the home stays each time.
     */
    @Test
    public void missingCameraOrLocationStopsTheArScreen() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Activity home = home();
        tap(home);
        // Robolectric records the request instead of showing a system prompt, so the test reads
        // the request code and permissions from the shadow and answers by calling
        // onRequestPermissionsResult itself.
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(home).getLastRequestedPermission();
        assertEquals(55, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        home.onRequestPermissionsResult(55, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // A list holding one text prints as "[text]", so this match also proves that exactly one
        // message dialog is open.
        assertEquals("[" + home.getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__,
                home.getString(R.string.app_icone_name)) + "]", messages(home).toString());
        assertFalse(home.isFinishing());

        // Camera is now granted and location denied; a new home is built so that its button state
        // is worked out from the new grants.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home = home();
        assertFalse(home.findViewById(R.id.augmentedRealityBtn).isEnabled());
        tap(home);
        request = Shadows.shadowOf(home).getLastRequestedPermission();
        assertEquals(54, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // "[]" means no message dialog: the location request is made without any prompt before it.
        assertEquals("[]", messages(home).toString());

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Both permissions are granted now, so only the location mode is off, and that alone
        // leaves the button disabled here.
        locationMode(Settings.Secure.LOCATION_MODE_OFF);
        home = home();
        assertFalse(home.findViewById(R.id.augmentedRealityBtn).isEnabled());
        tap(home);
        assertEquals("[" + home.getString(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings) + "]",
                messages(home).toString());
        assertFalse(home.isFinishing());
    }

    /**
     * Neither permission: the disabled button asks for the camera first (54), and a refusal shows the camera settings
     * prompt; with the camera granted it asks for location (54), and a refusal shows the location one.
     */
    @Test
    public void sharedRequestRefusalShowsThePromptOfTheAskedPermission() throws Exception {
        // No permission is granted in this test, so the first tap meets both missing.
        locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Activity home = home();
        tap(home);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(home).getLastRequestedPermission();
        assertEquals(54, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        home.onRequestPermissionsResult(54, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("[" + home.getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__,
                home.getString(R.string.app_icone_name)) + "]", messages(home).toString());

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home = home();
        tap(home);
        request = Shadows.shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // The same code 54 is answered both times, so the prompt shown follows the permission
        // named in the request, not the request code.
        home.onRequestPermissionsResult(54, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("[" + home.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__,
                home.getString(R.string.app_icone_name)) + "]", messages(home).toString());
    }

    /** The texts of the message dialogs shown on the home. */
    private static List<String> messages(Activity home) {
        // Idling the main looper first lets pending fragment transactions commit, so dialogs shown
        // by the last step are among the fragments read.
        ShadowLooper.idleMainLooper();
        List<String> texts = new ArrayList<>();
        for (Fragment fragment : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            // Only MessageDialog fragments count, and each adds its "KY_TEXT" argument in the
            // fragment manager's order.
            if (fragment instanceof MessageDialog) texts.add(fragment.getArguments().getString("KY_TEXT"));
        }
        return texts;
    }

    private static void locationMode(int mode) {
        // Writes the secure LOCATION_MODE setting, for example LOCATION_MODE_OFF, which must be
        // done before home() builds the screen that reads it.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    private static Activity home() throws Exception {
        // setup() takes the activity through create, start and resume, and the home is then
        // settled on its "Museums" text before it is returned.
        Activity home = Robolectric.buildActivity(GuideActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)).setup().get();
        GuideScreensTest.settleTexts(home, "Museums");
        return home;
    }

    /** A finger's tap on the AR button, which a disabled button still takes. */
    private static void tap(Activity home) throws Exception {
        View button = home.findViewById(R.id.augmentedRealityBtn);
        // Down and up share one down time, with the up coming 50 ms later, both at (1, 1) inside
        // the button; dispatchTouchEvent passes them through the view's own touch handling as a
        // finger's events would.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Settling after the tap lets any request, dialog or activity start that it caused be
        // posted before the caller inspects the shadow.
        GuideScreensTest.settleTexts(home, null);
    }
}
