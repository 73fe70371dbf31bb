package com.velbevik.view.weather;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.velbevik.database.SharePostDao;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.weather.BaseMapFragment;
import com.velbevik.view.fragment.weather.WeatherLoader;

import org.json.JSONObject;

/**
 * Loads a forecast off the main thread and shows it on the weather panel. The place is the location given to
 * execute, else the name (a city or a guide sku), else the selected guide.
 */
public class LoadWeatherTask extends AsyncTask<Location, Void, JSONObject> {

    private final BaseMapFragment fragment;
    private final Context context;
    private final String name;

    public LoadWeatherTask(BaseMapFragment fragment, String name) {
        this.fragment = fragment;
        this.context = fragment.requireContext().getApplicationContext();
        this.name = name;
    }

    @Override
    protected JSONObject doInBackground(Location... locations) {
        Location location = locations.length > 0 ? locations[0] : null;
        SharePostDao db = SharePostDao.getInstance(context);
        String place = location == null && StringUtils.isBlank(name) ? GuideQueries.getSelectedSku(db) : name;
        return WeatherLoader.load(location, db, place, context);
    }

    @Override
    protected void onPostExecute(JSONObject forecast) {
        if (fragment.isAdded()) {
            fragment.showWeather(forecast);
        }
    }
}
