/*
 * Gates the augmented-reality feature behind permissions and device checks, and returns false on
 * every path. It first requests a missing camera or location permission under request code 54,
 * which the activity's onRequestPermissionsResult receives; GuideD1Activity maps a grant back to
 * GuideActions.checkCameraPermission. With both permissions held, it shows a dialog for a missing
 * camera, disabled location, or missing gyroscope or compass. Otherwise it starts the camera
 * permission flow, unless the activity shows a GPS dialog first.
 */
package com.velbevik.view.guide;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.GuideActions;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.OnClickWhenDisableButton;

/**
 * Holds the fragment rather than the activity, so the host activity is looked up on each click and
 * is never held after the fragment is detached.
 */
final class AugmentedRealityPermissionCheck implements OnClickWhenDisableButton.OnClickWhenEnabledListener {

    private final GuideActivityFragment fragment;

    public AugmentedRealityPermissionCheck(GuideActivityFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Runs the checks in a fixed order. The permission check comes first, then camera hardware,
     * then location, then the combined capability test, and the first failing check ends the call.
     */
    @Override
    public boolean onDisabledClick() {
        BaseMtripActivity context = (BaseMtripActivity) fragment.getActivity();
        int requestCode = 54;
        // Runtime permissions exist only from Android M, so older devices skip straight to the
        // hardware checks.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean shouldProvideRationaleCamera = ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
            boolean shouldProvideRationale = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
            boolean hasCamera = !shouldProvideRationaleCamera;
            boolean hasLocation = !shouldProvideRationale;
            // Only one permission is asked per call, camera before location. The location request
            // therefore happens on a later tap, once the camera permission has been granted.
            if (!hasCamera || !hasLocation) {
                if (!hasCamera) {
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, requestCode);
                } else {
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                }
                return false;
            }
        }

        if (!AppUtils.hasCamera(context.getApplicationContext())) {
            // no camera
            AppNavigator.showOkMessageDialog(context, context.getString(R.string.No_camera_available));
            return false;
        }

        if (!AppUtils.isLocationEnabled(context.getApplicationContext())) {
            context.showGpsError(45535);
            return false;
        }

        // All four conditions must hold. A device without a gyroscope or compass ends here with
        // the message dialog, even though it passed the camera and location checks above.
        boolean hasCam = AppUtils.isLocationEnabled(context.getApplicationContext())
                && AppUtils.hasCamera(context.getApplicationContext()) && AppUtils.hasGyroscope(context.getApplicationContext())
                && AppUtils.hasCompass(context.getApplicationContext());

        if (!hasCam) {
            String positiveLabel = context.getString(R.string.Cancel);
            String negativeLabel = context.getString(R.string.Settings);
            String message = context.getString(R.string.We_re_sorry_but_the_Augmented_Reality_feature_is_not_available_as_your_device_does_not_have_GPS_and_or_a_Compass__);
            AppNavigator.showProgressDialog(context.getSupportFragmentManager(), positiveLabel, negativeLabel, message, 45535, null);
            return false;

        } else {
            // The camera flow proceeds only when showGpsDialogIfDisabled returns false.
            if (!context.showGpsDialogIfDisabled(45535)) {
                GuideActions.checkCameraPermission(context);
            }
        }

        return false;
    }

}
