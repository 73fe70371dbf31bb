package com.velbevik.compass;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.velbevik.geo.GeoUtils;
import com.velbevik.tools.AppUtils;

/**
 * Low-pass filters accelerometer and magnetometer readings and reports a declination-corrected
 * azimuth in degrees to the callback, at most once per 250 ms.
 */
public final class CompassSensor implements SensorEventListener {

    /**
     *  The callback interface with the caller.
     */
    public interface CompassCallback {

        void onAzimuthChanged(float azimuth);

        boolean isPaused();
    }

    /**
     * Static, so each new instance replaces the manager and sensors seen by earlier instances.
     */
    public static SensorManager sensorManager = null;
    public static android.hardware.Sensor accelerometer = null;
    public static android.hardware.Sensor magnetometer = null;

    private long lastUpdateMillis = System.currentTimeMillis();

    /**
     * Each new reading weighs 11.1%: old 10, new 20 gives 10 * 0.889 + 20 * 0.111 = 11.11.
     */
    private float smoothingFactor = 0.111f;

    // smoothing related variables
    public float[] accelValues = new float[3];
    public float[] magnetValues = new float[3];

    // compass related variables
    public float azimuth = 0f;
    public float[] rotationMatrix = new float[9];
    public float[] inclinationMatrix = new float[9];
    public float[] orientation = new float[3];
    public GeomagneticField geomagneticField;

    // references to the owner and the current location
    public CompassCallback callback;
    public Location location;

    // enable flag and mode
    private boolean hasData = false;
    private final boolean enabled;
    private final int mode;

    // shared buffer
    private static float[] scratch = new float[3];

    public CompassSensor(CompassCallback callback, int mode, Context context) {
        super();
        // store mode
        this.enabled = AppUtils.hasCompass(context);
        this.mode = mode;
        this.callback = callback;

        // Without a compass the sensors stay unset and every event is ignored.
        if (!enabled) {
            return;
        }

        // get the sensor manager
        sensorManager = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
        }
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        try {
            // ignore if disabled, without location or paused
            if (!enabled || location == null || callback.isPaused()) {
                return;
            }

            // get the sensor type
            final int sensorType = event.sensor.getType();

            switch (sensorType) {

                case android.hardware.Sensor.TYPE_ACCELEROMETER:
                    // lowPass filters in place and returns accelValues itself, so the copy is onto
                    // the same array.
                    scratch = lowPass(event.values, accelValues);
                    System.arraycopy(scratch, 0, accelValues, 0, 3);
                    // do we have compass data?
                    if (magnetValues[0] != 0) {
                        hasData = true;
                    }
                    break;

                case android.hardware.Sensor.TYPE_MAGNETIC_FIELD:
                    scratch = lowPass(event.values, magnetValues);
                    System.arraycopy(scratch, 0, magnetValues, 0, 3);
                    // do we have compass data?
                    if (accelValues[2] != 0) {
                        hasData = true;
                    }
                    break;

            }

            // final check
            if (!hasData) {
                return;
            }

            // get the azimuth value (rotation around the Z axis)
            if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magnetValues)) {
                // got a good reading
                SensorManager.getOrientation(rotationMatrix, orientation);

                // should we update?
                if (((System.currentTimeMillis() - lastUpdateMillis) > 250) && hasData && enabled && !callback.isPaused()) {
                    lastUpdateMillis = System.currentTimeMillis();

                    // get the azimuth and decorate it with the magnetic declination
                    if (geomagneticField == null) {
                        geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                                (float) location.getAltitude(), System.currentTimeMillis());
                    }
                    azimuth = ((orientation[0] * 360 / 6.2831855f) + geomagneticField.getDeclination());

                    // mode 3 is corrected by -90 degrees
                    if (mode >= 0) {
                        if (mode == 3) {
                            azimuth -= 90;
                        }
                    }
                    // update the caller
                    callback.onAzimuthChanged(azimuth);
                }

            }
        } catch (final Exception e) {
            // Any failure is logged and the sample dropped.
            AppUtils.logError(e, false);
        }
    }

    /**
     * Low pass filter
     */
    private float[] lowPass(final float[] input, final float[] output) {
        // Input must not be longer than output, which holds three values.
        for (int i = 0; i < input.length; i++) {
            output[i] = (float) ((input[i] * smoothingFactor) + (output[i] * (1d - smoothingFactor)));
        }
        return output;
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        sensor.getType();
    }

    /**
     * Returns currentAzimuth minus the bearing to the target, unnormalized: azimuth 30, bearing 90
     * gives -60. Returns 0 without location or with invalid coordinates.
     */
    public float getRelativeBearing(final double latitude, final double longitude, final float currentAzimuth) {
        if ((location != null) && GeoUtils.isValidCoordinate(latitude, longitude)) {
            final Location geoLoc = new Location(LocationManager.GPS_PROVIDER);
            geoLoc.setLatitude(latitude);
            geoLoc.setLongitude(longitude);
            final float bearing = location.bearingTo(geoLoc);

            return currentAzimuth - bearing;
        }
        else {
            return 0f;
        }
    }
}
