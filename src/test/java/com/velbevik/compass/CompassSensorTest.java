/*
 * Checks that CompassSensor turns a magnetic and an accelerometer reading into an azimuth
 * corrected by the local declination. The feed helper installs a recording callback and a fixed
 * location on a fresh sensor, then sends one event of each kind. The test compares the recorded
 * azimuths with GeomagneticField's declination for the same place at the current time, first
 * without and then with the compass and location features.
 */
package com.velbevik.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.location.Location;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CompassSensorTest {

    /**
     * Returns the list the callback fills, so the caller sees every azimuth the sensor reports for
     * the two events; isPaused answers false throughout.
     */
    private static List<Float> feed(CompassSensor compass) throws InterruptedException {
        List<Float> azimuths = new ArrayList<>();
        compass.callback = new CompassSensor.CompassCallback() {
            @Override
            public void onAzimuthChanged(float azimuth) {
                azimuths.add(azimuth);
            }

            @Override
            public boolean isPaused() {
                return false;
            }
        };
        // The same latitude and longitude, 59.91 and 10.75, that the test passes to
        // GeomagneticField, so both sides compute the declination for one place.
        Location oslo = new Location("test");
        oslo.setLatitude(59.91);
        oslo.setLongitude(10.75);
        compass.location = oslo;
        Thread.sleep(260); // one reading per 250 ms
        // The field's horizontal part points along +y, the top of the device, and gravity (0, 0,
        // 9.81) points through the screen, which makes a flat phone facing magnetic north; the
        // test expects exactly one azimuth from this pair.
        compass.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[]{0.01f, 15f, -48f}).build());
        compass.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0f, 0f, 9.81f}).build());
        return azimuths;
    }

    /** A phone lying flat, top to magnetic north: the azimuth is the declination (mode 3: 90 degrees less); no compass, no reading. */
    @Test
    public void azimuthIsCorrectedByTheDeclination() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Before FEATURE_SENSOR_COMPASS is set on the package manager, the sensor records no
        // azimuth at all.
        assertTrue(feed(new CompassSensor(null, 0, app)).isEmpty());

        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        // Altitude 0 and the current time; the comparisons below allow 0.5 degrees.
        float declination = new GeomagneticField(59.91f, 10.75f, 0f, System.currentTimeMillis()).getDeclination();
        List<Float> azimuths = feed(new CompassSensor(null, 0, app));
        assertEquals(1, azimuths.size());
        assertEquals(declination, azimuths.get(0), 0.5f);
        // Each feed call builds a new sensor, here with mode 3, so it starts with no earlier
        // reading.
        assertEquals(declination - 90, feed(new CompassSensor(null, 3, app)).get(0), 0.5f);
    }
}
