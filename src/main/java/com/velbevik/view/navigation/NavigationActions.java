/*
 * Static navigation helpers for a BaseMtripActivity. startNavigation checks the permission result
 * and the last known location, then passes the coordinates to startLocationDownload. That method
 * reverse-geocodes them through lookupPlaceName in the background and, on the UI thread, stores
 * the place in AppConfig and starts a PlaceGuideTask. showSavedText fills a deep link URL's
 * template placeholders with the cached currency name and the main voyage identifier before
 * showing it in a web dialog. Both async helpers check that the activity is not finishing before
 * touching the UI.
 */
package com.velbevik.view.navigation;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.GuideActions.PlaceGuideTask;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.database.SharePostDao;
import com.velbevik.geo.GeoUtils;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.poi.CurrencyRate;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

/**
 * NavigationActions — Helpers statiques de navigation lancés depuis une {@link BaseMtripActivity}.
 */
public final class NavigationActions {

    /**
     * When requestLocationPermission returns 1140 nothing happens. When it returns 1149 a dialog
     * offering the settings is shown. Any other value goes on with the last known location.
     */
    public static void startNavigation(BaseMtripActivity activity) {

        int i = activity.requestLocationPermission(true, 553);
        Location location;

        if (i != 1140) {
            if (i != 1149) {

                location = LocationProvider.getInstance().getLastLocation();
                // With no location yet, the location service is started and the method returns;
                // this method does not retry.
                if (location == null) {
                    activity.startLocationService(R.layout.voyage_menu_item_layout, true);
                    return;
                }

                // Only when checkArrival returns false is the place resolved and the guide
                // download started.
                if (!activity.checkArrival(location)) {
                    startLocationDownload(activity, SharePostDao.getInstance(activity.getApplicationContext()),
                            location.getLatitude(), location.getLongitude());
                }
                return;
            }
            // Propose d'activer la localisation dans les réglages
            AppNavigator.showProgressDialog(activity.getSupportFragmentManager(),
                    activity.getString(R.string.Cancel),
                    activity.getString(R.string.Settings),
                    activity.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, activity.getString(R.string.app_icone_name)),
                    1445, null);
        }

    }

    public static void showSavedText(final BaseMtripActivity host, final DeepLink deepLink) {
        new AsyncTask() {

            @Override
            protected final Object doInBackground(Object[] values) {
                return buildUrl();
            }

            @Override
            protected final void onPostExecute(Object result) {
                String url = (String) result;
                super.onPostExecute(url);

                if (host != null) {
                    if (!host.isFinishing()) {
                        AppNavigator.showWebDialogSimple(host.getSupportFragmentManager(), "", url, false);
                    }
                }
            }

            // Runs on the background thread; on success it returns the template with its
            // placeholders filled.
            private String buildUrl() {
                try {

                    String url = deepLink.url;
                    CurrencyRate currency = CurrencyRate.loadCached(SharePostDao.getInstance(host.getApplicationContext()));
                    String currencyName = "";
                    // Without a cached rate, the currency placeholder is filled with an empty
                    // name.
                    if (currency != null) {
                        currencyName = currency.name;
                    }
                   return GuideUtils.replaceTemplatePlaceholders(host.getApplicationContext(), url, currencyName, VoyageQueries.getMainVoyageIdentifier(SharePostDao.getInstance(host.getApplicationContext())));
                } catch (Exception e) {
                    AppUtils.logError(e, false);

                }

                // After any failure the raw, unfilled deep link URL is returned instead.
                if (deepLink != null) {
                    return deepLink.url;
                }

                return null;
            }

        }.execute();

    }

    public static void startLocationDownload(final BaseMtripActivity host, final SharePostDao sharePostDao,
                                             final double userLatitude, final double userLongitude) {
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected final Object[] doInBackground(Void... params) {
                return resolvePlace();
            }

            @Override
            protected final void onPostExecute(Object[] array) {
                super.onPostExecute(array);
                if (host != null) {
                    // A null array means resolvePlace threw, and nothing is shown.
                    if (!host.isFinishing() && array != null) {
                        // A null name can only come from the reverse geocoder. In that case the
                        // sync services are cancelled and a please-wait message is shown.
                        if (array[0] == null) {
                            VoyageSync.cancelServices(host);
                            AppNavigator.showOkMessageDialog(host, host.getString(R.string.Please_wait_while_the_app_downloads_the_travel_content_for_100_POURCENT__offline_access__));
                            return;
                        }

                        String placeName = array[0].toString();


                        // An empty name, from invalid coordinates or a geocoding failure, shows
                        // the not-yet-arrived message.
                        if (!StringUtils.isEmpty(placeName)) {
                            // resolvePlace always stores -1 in slot 1, so guideId is -1 here.
                            int guideId = Integer.valueOf(array[1].toString());
                            final BaseMtripActivity theHost = host;
                            final Context appContext = theHost.getApplicationContext();
                            // These settings are written before PlaceGuideTask is executed.
                            AppConfig.setString(placeName, appContext);
                            AppConfig.setBoolean(false, appContext);
                            AppConfig.setInt(-1, appContext);
                            new PlaceGuideTask(theHost, placeName, guideId).execute(new Void[0]);
                            return;
                        }
                        AppNavigator.showOkMessageDialog(host, host.getString(R.string.It_appears_that_you_have_not_arrived_at_your_destination_yet___This_feature_will_be_enabled_once_you_reach_your_destination__));
                    }
                }
            }

            private Object[] resolvePlace() {
                Object[] result = null;
                try {
                     // Slot 0 holds the place name and slot 1 the guide id, which is what
                     // onPostExecute reads.
                     result = new Object[2];

                  String placeName =  lookupPlaceName(host.getApplicationContext(), userLatitude,userLongitude);
                    AppSettings.getInstance();
                    result[0] = placeName;
                    result[1] = -1;
                    return result;
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                    return null;
                }

            }

        }.execute();
    }

    public static String lookupPlaceName(Context appContext, double latitude, double longitude) {
        String placeName = "";
        // Invalid coordinates return an empty name without querying the database.
        if (!GeoUtils.isValidCoordinate(latitude, longitude)) {
            return placeName;
        }
        try {
            placeName = BoundingBox.reverseGeocode(latitude, longitude, SharePostDao.getInstance(appContext));

        } catch (Exception e) {
            AppUtils.logError(e, false);
            // On failure the name is reset to empty, so callers see "" rather than a partial
            // value.
            placeName = "";
        }
        return placeName;
    }
}
