package com.velbevik.view.fragment.weather;

import android.os.Bundle;

import com.velbevik.geo.GeoUtils;
import com.velbevik.view.weather.LoadWeatherTask;

/**
 * Weather panel of a transport's arrival: the forecast of the arrival point, or of the arrival city when the
 * point is not known.
 */
public class WeatherFragment extends BaseMapFragment {

    public static WeatherFragment newInstance(String city, double latitude, double longitude) {
        WeatherFragment fragment = new WeatherFragment();
        fragment.setArguments(new Bundle());
        fragment.putPlace(city, latitude, longitude);
        return fragment;
    }

    /**
     * Shows the forecast of another arrival (the transport was edited).
     */
    public void updateLocation(String city, double latitude, double longitude) {
        putPlace(city, latitude, longitude);
        if (getView() != null) {
            loadWeatherData();
        }
    }

    private void putPlace(String city, double latitude, double longitude) {
        Bundle arguments = getArguments();
        arguments.putString("KY_C_A", city);
        arguments.putDouble("center_latitude_key", latitude);
        arguments.putDouble("center_longitude_key", longitude);
    }

    @Override
    public void loadWeatherData() {
        Bundle arguments = getArguments();
        double latitude = arguments.getDouble("center_latitude_key");
        double longitude = arguments.getDouble("center_longitude_key");
        LoadWeatherTask task = new LoadWeatherTask(this, arguments.getString("KY_C_A"));
        if (GeoUtils.isValidCoordinate(latitude, longitude)) {
            task.execute(new org.mapsforge.core.GeoPoint(latitude, longitude).toLocation());
        } else {
            task.execute();
        }
    }
}
