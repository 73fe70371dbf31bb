/*
 * Tests the rows and buttons of the guide home, mostly by adding one ancillary screen item through
 * homeWithRow and tapping it. Each kind of link is checked by its effect: an article or
 * marketplace link opens a WebViewDialog, and a partner-app link starts a store intent. The
 * converter and update rows open their dialogs, the tour strip opens a tour page, and the
 * place-alert switch writes the geofence preference. Results that arrive only after a few settles
 * are polled in bounded loops, as in webPage(), and each test installs the test database first.
 */
package com.velbevik.view.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import androidx.fragment.app.FragmentActivity;
import com.velbevik.TestData;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.fragment.dialog3.SyncDialog;
import com.velbevik.view.fragment.poi.detail.TourDetailFragment;
import com.velbevik.view.fragment.setting.CurrencyConverterDialog;
import com.velbevik.view.web.WebViewDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class GuideHomeRowsTest {

    /** An article row of the guide home shows the article's text. */
    @Test
    public void articleRowShowsTheArticle() throws Exception {
        SharePostDao db = TestData.installDatabase();
        db.execSQL("INSERT INTO ZARTICLE (ZIDMTRIP, ZGUIDE, ZPOSITION) VALUES (501, 2, 1)");
        db.execSQL("INSERT INTO ZDESCRIPTION (ZIDMTRIP, ZARTICLE, ZLANGUAGE, ZTEXTHTML) VALUES (209, 501, 'en', '<p>Ferries leave from Aker Brygge.</p>')");
        Activity home = homeWithRow(db, "mtrip://article/501", "Getting around");
        GuideScreensTest.clickText(home, "Getting around");
        WebViewDialog page = webPage(home);
        // The arguments bundle is searched in its string form, so the check does not depend on the
        // key the dialog uses for the text; the same string is the failure message.
        assertTrue(String.valueOf(page.getArguments()), String.valueOf(page.getArguments()).contains("Ferries leave from Aker Brygge."));
    }

    /** An ancillary link to the partner app opens its store page when the app is not installed. */
    @Test
    public void ancillaryLinkOpensThePartnerAppPage() throws Exception {
        SharePostDao db = TestData.installDatabase();
        Activity home = homeWithRow(db, "luxeguides://home", "Luxury guides");
        GuideScreensTest.clickText(home, "Luxury guides");
        Intent page = null;
        // The store intent may be started a few settles after the click, so the queue is polled up
        // to 40 times.
        for (int i = 0; i < 40 && page == null; i++) {
            GuideScreensTest.settleTexts(home, null);
            page = Shadows.shadowOf(home).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The Robolectric package manager has no such app installed, so the row opens the store
        // page instead.
        assertEquals("market://details?id=com.luxe.guides", page.getDataString());
    }

    /** The Buenos Aires marketplace link opens the site's page in the user's language. */
    @Test
    public void marketplaceLinkOpensTheLanguagePage() throws Exception {
        SharePostDao db = TestData.installDatabase();
        Activity home = homeWithRow(db, "mtrip://market_place_article_buenos_aires", "Buenos Aires tours");
        GuideScreensTest.clickText(home, "Buenos Aires tours");
        WebViewDialog page = webPage(home);
        // The "/en" path follows Robolectric's default English locale.
        assertEquals("https://www.ba.tours/en", page.getArguments().getString("url_web_view_key"));
    }

    /** The web dialog that a tapped row opens, once the screen has settled. */
    private static WebViewDialog webPage(Activity home) throws Exception {
        WebViewDialog page = null;
        // Polls up to 40 settles for the dialog and returns null if none appears in that time.
        for (int i = 0; i < 40 && page == null; i++) {
            GuideScreensTest.settleTexts(home, null);
            page = GuideScreensTest.findFragment(((FragmentActivity) home).getSupportFragmentManager(), WebViewDialog.class);
        }
        return page;
    }

    /** The converter row (the guide's currency differs from the phone's) opens the currency converter. */
    @Test
    public void converterRowOpensTheConverter() throws Exception {
        SharePostDao db = TestData.installDatabase();
        Activity home = homeWithRow(db, "mtrip://specific/currency_converter", "Converter");
        // The row is clicked by the Currency_Converter string it shows, not by the ancillary's
        // name "Converter".
        String converter = home.getString(R.string.Currency_Converter);
        GuideScreensTest.settleTexts(home, converter);
        GuideScreensTest.clickText(home, converter);
        GuideScreensTest.settleTexts(home, null);
        assertNotNull(GuideScreensTest.findFragment(((FragmentActivity) home).getSupportFragmentManager(), CurrencyConverterDialog.class));
    }

    /** The update row shows the last update and, online, opens the sync dialog. */
    @Test
    public void updateRowOpensTheSyncDialog() throws Exception {
        SharePostDao db = TestData.installDatabase();
        // 100000 blocks are registered as the total, free and available counts of external
        // storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000); // room for the update
        Activity home = homeWithRow(db, "mtrip://specific/update_content", "Update");
        // The row's text is worked out with the same GuideUtils call, so the test finds it without
        // knowing the date format.
        String update = GuideUtils.getLastUpdateText(db).toString();
        GuideScreensTest.settleTexts(home, update);
        GuideScreensTest.clickText(home, update);
        GuideScreensTest.settleTexts(home, null);
        assertNotNull(GuideScreensTest.findFragment(((FragmentActivity) home).getSupportFragmentManager(), SyncDialog.class));
    }

    /** Upgrade goes to billing, which needs Play services: here it shows their dialog and the guide stays unpaid. */
    @Test
    public void upgradeButtonLeavesTheGuideUnpaid() throws Exception {
        TestData.installDatabase();
        Activity home = Robolectric.buildActivity(GuideActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)).setup().get();
        GuideScreensTest.settleTexts(home, "Museums");
        // Resetting first means getLatestDialog() can only return a dialog raised by the upgrade
        // click.
        ShadowDialog.reset();
        home.findViewById(R.id.upgradeBtn).performClick();
        GuideScreensTest.settleTexts(home, null);
        assertNotNull(ShadowDialog.getLatestDialog());
        // No activity is started, and AppConfig.isEnabled stays false, so the guide is still
        // unpaid.
        assertNull(Shadows.shadowOf(home).getNextStartedActivity());
        assertFalse(AppConfig.isEnabled(home));
    }

    /** The home's buttons show their words: Favorites opens the favourites list, Nearby asks for the location. */
    @Test
    public void favoritesAndNearbyButtonsByTheirWords() throws Exception {
        TestData.installDatabase();
        Activity home = Robolectric.buildActivity(GuideActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)).setup().get();
        GuideScreensTest.settleTexts(home, "Museums");
        // Favorites starts the list activity straight away, so the queue is read without settling.
        GuideScreensTest.clickText(home, home.getString(R.string.Favorites));
        assertEquals(com.velbevik.view.browse.GuideBrowserListActivity.class.getName(),
                Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        GuideScreensTest.clickText(home, "Nearby");
        // No location permission is granted in this test, so Nearby's tap ends in a request whose
        // first permission is fine location.
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, Shadows.shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** The tour strip lists the guide's tours; a tour opens its page. */
    @Test
    public void tourStripOpensTheTour() throws Exception {
        SharePostDao db = TestData.installDatabase();
        db.execSQL("INSERT INTO ZSUBJECT (Z_PK, ZIDMTRIP, ZNAME, ZTYPE, ZCOLOR, ZSYMBOL, ZISACTIVE) VALUES (5, 5, 'Tours', 'tour', '#00897B', 't', 1)");
        db.execSQL("INSERT INTO ZSUBJECTCONFITEM (Z_PK, ZIDMTRIP, ZSUBJECTCONF, ZSUBJECT, ZPOSITION, ZSHOW_RATING, ZSHOW_ON_MAP, ZSHOW_PICTURE,"
                + " ZIS_IN_GENIUS_FAV) VALUES (5, 5, 1, 5, 5, 0, 1, 1, 0)");
        db.execSQL("INSERT INTO ZCATEGORY (Z_PK, ZIDMTRIP, ZSUBJECT, ZNAME, ZSYMBOL, ZISSELECTED) VALUES (6, 51, 5, 'Boat tours', 't', 1)");
        // The tour place copies the position columns of place 1 under Z_PK 7 and ZIDMTRIP 107, in
        // category 51 of subject 5.
        db.execSQL("INSERT INTO ZPOI (Z_PK, ZIDMTRIP, ZNAME, ZCITY, ZSUBJECT, ZCATEGORY, ZLATITUDE, ZLONGITUDE, ZSINLAT, ZCOSLAT, ZSINLON,"
                + " ZCOSLON, ZISACTIVE, ZHIDDEN) SELECT 7, 107, 'Fjord cruise', 1, 5, 51, ZLATITUDE, ZLONGITUDE, ZSINLAT, ZCOSLAT, ZSINLON,"
                + " ZCOSLON, 1, 0 FROM ZPOI WHERE Z_PK=1");
        // tours have trip periods, and this one is in the main trip's current day and period
        db.execSQL("INSERT INTO ZPERIODTYPESUBJECT (ZPERIODTYPE, ZSUBJECT) VALUES (1, 5)");
        // Trip.getMain gives the main trip's primary key, which both the update and the visit
        // below use.
        int trip = com.velbevik.poi.Trip.getMain(db).primaryKey;
        // Day 1, period 1, on an active, non-template trip, matching the visit below and the
        // period type 1 linked to subject 5.
        db.execSQL("UPDATE ZTRIP SET ZCURRENTDAYNUMBER=1, ZCURRENTPERIOD=1, ZISACTIVE=1, ZISTEMPLATE=0 WHERE Z_PK=" + trip);
        // The visit refers to the tour by its ZIDMTRIP 107 in ZPOI.
        db.execSQL("INSERT INTO ZVISIT (ZDAYNUMBER, ZPERIODTYPE, ZPOI, ZTRIP) VALUES (1, 1, 107, " + trip + ")");
        Activity home = homeWithRow(db, "mtrip://specific/top_tours", "Fjord cruise");
        GuideScreensTest.clickText(home, "Fjord cruise");
        String shown = null;
        TourDetailFragment tour = null;
        // Polls up to 40 settles until a TourDetailFragment shows a POI, and keeps the fragment
        // for the toggle check.
        for (int i = 0; i < 40 && shown == null; i++) {
            GuideScreensTest.settleTexts(home, null);
            tour = GuideScreensTest.findFragment(((FragmentActivity) home).getSupportFragmentManager(), TourDetailFragment.class);
            shown = tour != null && tour.getPoi() != null ? tour.getPoi().name : null;
        }
        assertEquals("Fjord cruise", shown); // a tour's page
        // One more settle runs before the toggle is read; its checked state shows the tour is in
        // the trip through the visit inserted above.
        GuideScreensTest.settleTexts(home, null);
        assertTrue(((com.velbevik.view.component.PoiButtonIconTextViewToggle) tour.getView().findViewById(R.id.isInTripTB2)).checked);
    }

    /** The place-alert switch: off, it opens the alert settings, whose save turns alerts on; on, a tap turns them off. */
    @Test
    public void geofenceToggleTurnsAlertsOnAndOff() throws Exception {
        SharePostDao db = TestData.installDatabase();
        // Fine location is granted before the home is built, so the switch's flow runs with
        // location allowed.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Activity home = homeWithRow(db, "mtrip://poi_tracker", "Place alerts");
        com.velbevik.tools.AppPreferences prefs = com.velbevik.tools.AppPreferences.getInstance(home);
        home.findViewById(R.id.activeSB).performClick();
        GuideScreensTest.settleTexts(home, null);
        com.velbevik.view.fragment.dialog.GeofenceSettingsFragment settings = GuideScreensTest.findFragment(
                ((FragmentActivity) home).getSupportFragmentManager(), com.velbevik.view.fragment.dialog.GeofenceSettingsFragment.class);
        assertTrue(settings.getView().findViewById(R.id.saveBtn).isEnabled());
        settings.getView().findViewById(R.id.saveBtn).performClick();
        GuideScreensTest.settleTexts(home, null);
        // Saving stores IS_GEOFENCE_ACTIVED as true and starts LocationService, and the switch
        // then reads as checked.
        assertTrue(prefs.getBoolean("IS_GEOFENCE_ACTIVED", false));
        assertEquals(com.velbevik.dao.services.LocationService.class.getName(),
                Shadows.shadowOf(home).getNextStartedService().getComponent().getClassName());
        assertTrue(((android.widget.Checkable) home.findViewById(R.id.activeSB)).isChecked());

        // A second tap on the now checked switch turns alerts off and clears the preference.
        home.findViewById(R.id.activeSB).performClick();
        GuideScreensTest.settleTexts(home, null);
        assertFalse(prefs.getBoolean("IS_GEOFENCE_ACTIVED", false));
    }

    /** The guide home with one more screen item: an active ancillary of that link, after the subjects. */
    private static Activity homeWithRow(SharePostDao db, String url, String name) throws Exception {
        // Name and URL are bound as arguments, so quotes in them need no escaping; the ancillary's
        // ZIDMTRIP is 601 on every call.
        db.execSQL("INSERT INTO ZANCILLARY (ZIDMTRIP, ZNAME, ZURL, ZSYMBOL, ZISACTIVE) VALUES (601, ?, ?, 'x', 1)", new String[] {name, url});
        // The screen item points to ancillary 601 at position 9, after the subjects' positions, on
        // screen configuration 1.
        db.execSQL("INSERT INTO ZGUIDESCREENITEM (ZIDMTRIP, ZSCREENITEMCONF, ZANCILLARY, ZPOSITION) VALUES (9, 1, 601, 9)");
        Activity home = Robolectric.buildActivity(GuideActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)).setup().get();
        // The home is settled on the new row's name before it is returned, so callers can tap the
        // row at once.
        GuideScreensTest.settleTexts(home, name);
        return home;
    }
}
