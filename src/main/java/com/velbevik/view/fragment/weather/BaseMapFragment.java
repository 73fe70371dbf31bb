package com.velbevik.view.fragment.weather;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.weather.LoadWeatherTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Weather panel: shows the forecast LoadWeatherTask brings for a place. This base shows the selected guide's
 * forecast (guide and more panel rows); subclasses name another place in loadWeatherData.
 */
public class BaseMapFragment extends Fragment {

    public static BaseMapFragment newInstance() {
        return new BaseMapFragment();
    }

    public int getLayoutId() {
        return R.layout.weather_fragment;
    }

    /**
     * Loads the selected guide's forecast.
     */
    public void loadWeatherData() {
        new LoadWeatherTask(this, null).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadWeatherData();
    }

    /**
     * Shows the place, the current temperature and sky, and each day's lowest and highest temperature; hides
     * the panel when there is no forecast.
     */
    public void showWeather(JSONObject forecast) {
        View view = getView();
        if (view == null) {
            return;
        }
        view.setVisibility(forecast == null ? View.GONE : View.VISIBLE);
        if (forecast == null) {
            return;
        }
        JSONObject area = first(forecast.optJSONArray("nearest_area"));
        ((TextView) view.findViewById(R.id.weatherTitleTV)).setText(getString(R.string.Weather_forecast_for_STRING,
                area == null ? "" : value(area.optJSONArray("areaName"))));
        StringBuilder text = new StringBuilder();
        JSONObject now = first(forecast.optJSONArray("current_condition"));
        if (now != null) {
            // The sky in the app's language when the service gives it, else in English.
            JSONArray sky = now.optJSONArray("lang_" + AppPreferences.getInstance(getContext()).locale.getLanguage());
            text.append(now.optString("temp_C")).append("°C  ").append(value(sky != null ? sky : now.optJSONArray("weatherDesc")));
        }
        JSONArray days = forecast.optJSONArray("weather");
        for (int i = 0; days != null && i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i);
            text.append('\n').append(day.optString("date")).append("  ").append(day.optString("mintempC"))
                    .append("° / ").append(day.optString("maxtempC")).append('°');
        }
        ((TextView) view.findViewById(R.id.weatherForecastTV)).setText(text);
    }

    private static JSONObject first(JSONArray array) {
        return array == null ? null : array.optJSONObject(0);
    }

    private static String value(JSONArray array) {
        JSONObject item = first(array);
        return item == null ? "" : item.optString("value");
    }
}
