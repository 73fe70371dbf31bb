/*
 * Robolectric test of the weather dialog while offline. With no network, the dialog must fall back
 * to a forecast file kept on disk for the place, and hide its panel when no such file exists. The
 * panel helper finds the dialog and its child weather fragment by their class-name tags, then lets
 * the looper run before returning the child's view. The test shows the dialog once without a file,
 * then writes one under the place name and app language and shows the dialog again.
 */
package com.velbevik.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.velbevik.TestData;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.more.HelpListActivity;
import com.velbevik.view.weather.WeatherDialogFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * The fragments are tagged with Class.toString(), so the lookups use the same form. The 20 ×
     * 50 ms wait lets the child fragment load its forecast before its view is read.
     */
    private static View panel(HelpListActivity host) throws InterruptedException {
        // Runs pending fragment transactions so the dialog shown just before is in the fragment
        // manager.
        ShadowLooper.idleMainLooper();
        WeatherDialogFragment dialog = (WeatherDialogFragment) host.getSupportFragmentManager().findFragmentByTag(WeatherDialogFragment.class.toString());
        Fragment weather = dialog.getChildFragmentManager().findFragmentByTag(WeatherDialogFragment.WeatherFragment.class.toString());
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return weather.getView();
    }

    /** Offline, the weather panel shows the forecast kept from the last fetch for the place, and hides without one. */
    @Test
    public void offlineTheKeptForecastIsShownElseThePanelHides() throws Exception {
        TestData.installDatabase();
        HelpListActivity host = Robolectric.buildActivity(HelpListActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the fragment cannot fetch a forecast and must use what is on
        // disk.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);

        WeatherDialogFragment.showWeather(host.getSupportFragmentManager(), 60.39, 5.32, "Bergen");
        assertEquals(View.GONE, panel(host).getVisibility());

        // The kept forecast file is named from the place plus the app locale's language, so the
        // file written below must use the same language to be found.
        String lang = AppPreferences.getInstance(host).locale.getLanguage();
        // A minimal JSON response with the area name, one current condition and one forecast day.
        // The assertions below read the temperature, description and min/max values back from it.
        StringUtils.writeFile(StoragePaths.getInstance(host).getFilePath("Bergen_weather_" + lang),
                "{\"nearest_area\":[{\"areaName\":[{\"value\":\"Bergen\"}]}],"
                        + "\"current_condition\":[{\"temp_C\":\"7\",\"weatherDesc\":[{\"value\":\"Light rain\"}]}],"
                        + "\"weather\":[{\"date\":\"2026-12-17\",\"mintempC\":\"3\",\"maxtempC\":\"8\"}]}");
        // Shown a second time so the fragment reads the file just written.
        WeatherDialogFragment.showWeather(host.getSupportFragmentManager(), 60.39, 5.32, "Bergen");
        View view = panel(host);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(host.getString(R.string.Weather_forecast_for_STRING, "Bergen"), ((TextView) view.findViewById(R.id.weatherTitleTV)).getText().toString());
        String forecast = ((TextView) view.findViewById(R.id.weatherForecastTV)).getText().toString();
        // Expected format: the current temperature in °C, two spaces, then the description; each
        // forecast day as its date, two spaces, then min° / max°.
        assertTrue(forecast, forecast.contains("7°C  Light rain") && forecast.contains("2026-12-17  3° / 8°"));
    }
}
