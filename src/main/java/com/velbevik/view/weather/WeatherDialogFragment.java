/*
 * Shows weather for a given coordinate in a dialog whose child fragment loads the data.
 * showWeather dismisses any dialog already shown under the class-name tag, then shows a new one
 * with latitude, longitude and name in its arguments. onViewCreated sizes the container and adds a
 * WeatherFragment carrying the same three values plus a false WEATHER_SHOW_NOW flag, and that
 * fragment's loadWeatherData starts a LoadWeatherTask from them. The location hooks do nothing,
 * since the coordinates come from the arguments.
 */
package com.velbevik.view.weather;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.geo.GeoUtils;
import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.LocationPermissionFragment;
import com.velbevik.view.fragment.weather.BaseMapFragment;

public class WeatherDialogFragment extends LocationPermissionFragment
{
    @Override
    public final boolean isLocationRequired() {
        return false;
    }
    
    @Override
    public final void onLocationResult(final int requestCode, final int resultCode, final Location location) {
    }
    
    public static void showWeather(final FragmentManager fragmentManager, final double latitude, final double longitude, final String name) {
        // Uses the same tag as show below, so a weather dialog shown earlier through this method
        // is dismissed before the new one appears.
        BaseDialogFragment.dismissDialog(fragmentManager, WeatherDialogFragment.class.toString());
        final WeatherDialogFragment weatherDialogFragment = new WeatherDialogFragment();
        final Bundle arguments = new Bundle();
        arguments.putDouble("center_latitude_key", latitude);
        arguments.putDouble("center_longitude_key", longitude);
        arguments.putString("KY_C_A", name);
        weatherDialogFragment.setArguments(arguments);
        weatherDialogFragment.show(fragmentManager, WeatherDialogFragment.class.toString());
    }
    
    public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        // Tracked each time the activity is created, including after recreation.
        Analytics.trackScreen("Weather view");
    }
    
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // The two-argument inflate attaches the layout to viewGroup when it is non-null and then
        // returns viewGroup rather than the inflated layout.
        return layoutInflater.inflate(R.layout.weather_dialog, viewGroup);
    }
    
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        final View container = view.findViewById(R.id.fragment_container_weather);
        final int screenWidth = AppPreferences.getInstance(this.getContext()).screenWidth;
        // Width is the screen width minus a sixth, using integer division: 1080 gives 1080 - 180 =
        // 900, and 1000 gives 1000 - 166 = 834.
        container.getLayoutParams().width = screenWidth - screenWidth / 6;
        final FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        final Fragment existingFragment = this.getChildFragmentManager().findFragmentByTag(WeatherFragment.class.toString());
        final Bundle arguments = this.getArguments();
        final double latitude = arguments.getDouble("center_latitude_key");
        final double longitude = arguments.getDouble("center_longitude_key");
        // After recreation the child manager restores the WeatherFragment under its tag, so a new
        // one is added only when none is found; otherwise the begun transaction is left
        // uncommitted.
        if (existingFragment == null) {
            transaction.add(R.id.fragment_container_weather, WeatherFragment.newInstance(latitude, longitude, arguments.getString("KY_C_A")), WeatherFragment.class.toString());
            transaction.commit();
        }
    }
    
    public static class WeatherFragment extends BaseMapFragment
    {
        public static WeatherFragment newInstance(final double latitude, final double longitude, final String name) {
            final WeatherFragment weatherFragment = new WeatherFragment();
            final Bundle arguments = new Bundle();
            // Fragments built here always carry WEATHER_SHOW_NOW as false, alongside the same
            // coordinate and name keys the dialog uses.
            arguments.putBoolean("WEATHER_SHOW_NOW", false);
            arguments.putDouble("center_latitude_key", latitude);
            arguments.putDouble("center_longitude_key", longitude);
            arguments.putString("KY_C_A", name);
            weatherFragment.setArguments(arguments);
            return weatherFragment;
        }
        
        @Override
        public final void loadWeatherData() {
            final Bundle arguments = this.getArguments();
            final double latitude = arguments.getDouble("center_latitude_key");
            final double longitude = arguments.getDouble("center_longitude_key");
            // Nothing loads when GeoUtils rejects the coordinates; otherwise they go through a
            // mapsforge GeoPoint to a Location, which the task receives together with the name.
            if (GeoUtils.isValidCoordinate(latitude, longitude)) {
                new LoadWeatherTask(this, arguments.getString("KY_C_A")).execute(new Location[] { new org.mapsforge.core.GeoPoint(latitude, longitude).toLocation() });
            }
        }
        
        @Override
        public final int getLayoutId() {
            return R.layout.weather_fragment;
        }
    }
}
