/*
 * Robolectric tests of the actions on a POI's detail page in the museum list: the photo opening
 * the album viewer and its share, the price text, editing a place the traveller added, the route
 * picker leading to the start map, and Facebook share while signed out. Each test installs the
 * test database, opens the museum list and a detail page through the GuideScreensTest and
 * PoiDetailActionsTest helpers, clicks real views, and then polls with settleTexts until the
 * expected text, view state or started activity appears. Started activities are taken from
 * Robolectric's queue by waitForStart, and each call removes the intent it returns. count reads
 * one integer back from SQL so the tests can check rows.
 */
package com.velbevik.view.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.velbevik.TestData;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.view.trip.GuideTripActivityAlbumActivity;
import com.velbevik.view.fragment.dialog.PoiDetailFragment;
import com.velbevik.view.fragment.dialog.RouteDialogFragment;
import com.velbevik.view.fragment.poi.detail.PlaceDetailFragment;
import com.velbevik.view.fragment.poi.detail.PoiPagerFragment;
import com.velbevik.view.map.LocateOnMapActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Every test runs on a 360 dp wide, 2000 dp tall screen, so the list and detail layouts are
 * measured at that size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class PoiDetailMoreTest {

    /** The POI's photo opens the picture viewer on that POI's pictures, which draws the photo from the guide's pictures; its Share sends that file. */
    @Test
    public void photoOpensThePictureViewer() throws Exception {
        // The database goes in first, because the picture row, the file path and the museum list
        // below all read from it.
        SharePostDao db = TestData.installDatabase();
        // A no-op executor drops every task the SDK queues, so none of its background work runs
        // during the test.
        com.facebook.FacebookSdk.setExecutor(task -> { }); // as the app starts: its providers set up Facebook's SDK
        // Registers the SDK's init provider under the app's authority, so the SDK is initialised
        // before any sharing code touches it.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "com.velbevik.guides.FacebookInitProvider");
        // Links fram.png to the POI with id 105 in trip 901, in English; the viewer below should
        // show it as that POI's only picture.
        db.execSQL("INSERT INTO ZPICTURE (ZIDMTRIP, ZPOI, ZIMAGEFILENAME, ZLANGUAGE) VALUES (901, 105, 'fram.png', 'en')");
        // The file goes in the pictures directory that StoragePaths resolves for the database's
        // context, where the viewer looks it up by file name.
        java.io.File picture = new java.io.File(com.velbevik.cursor.StoragePaths.getInstance(db.context).getPicturesDir(), "fram.png");
        picture.getParentFile().mkdirs(); // as the guide's download leaves it
        // Writes a real 8 by 6 PNG so that decoding gives a drawable whose intrinsic width can be
        // checked as 8.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture);
        Activity list = GuideScreensTest.openMuseumList();
        PlaceDetailFragment detail = PoiDetailActionsTest.openDetail(list, "Fram Museum");
        detail.getView().findViewById(R.id.pictureAttractionDescription).performClick();
        // The photo launches a separate activity, so the test takes its intent from the queue; if
        // nothing starts, waitForStart returns null and getComponent throws.
        Intent viewer = waitForStart(list);
        assertEquals(GuideTripActivityAlbumActivity.class.getName(), viewer.getComponent().getClassName());

        // Robolectric does not start activities by itself, so the album screen is built from the
        // captured intent.
        Activity album = Robolectric.buildActivity(GuideTripActivityAlbumActivity.class, viewer).setup().get();
        android.widget.ImageView photo = album.findViewById(R.id.photoImageView);
        // Settles at most 20 times while the photo has no drawable yet, passing "1/1" as the text
        // to settle on for one picture out of one.
        for (int i = 0; i < 20 && photo.getDrawable() == null; i++) GuideScreensTest.settleTexts(album, "1/1");
        // A width of 8 shows that the drawable was decoded from the file written above.
        assertEquals(8, photo.getDrawable().getIntrinsicWidth());

        album.findViewById(R.id.shareIV).performClick(); // Share, then "Share" in its options
        GuideScreensTest.settleTexts(album, null);
        // The share options show up as the newest dialog; the test reads its list of choices.
        android.widget.ListView options = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // The "Share" row is looked up by its label rather than by a fixed index.
        int share = GuideScreensTest.position(options, "Share");
        // performItemClick takes the row view, its position and its id, the same values ListView
        // passes when a row is tapped.
        options.performItemClick(options.getChildAt(share), share, options.getItemIdAtPosition(share));
        // The started intent is a chooser; the actual send intent is unwrapped from its
        // EXTRA_INTENT.
        Intent sent = waitForStart(album).getParcelableExtra(Intent.EXTRA_INTENT);
        // Opens the shared stream through the content resolver, the way a receiving app would.
        try (java.io.InputStream in = album.getContentResolver().openInputStream(sent.getParcelableExtra(Intent.EXTRA_STREAM))) {
            // The byte count equals the file's size, so the whole picture is sent.
            assertEquals(java.nio.file.Files.size(picture.toPath()), in.readAllBytes().length);
        }
    }

    /** A POI's price shows as text with its conversion to the home currency, no markup; a POI with no price shows none. */
    @Test
    public void priceShowsWithoutMarkup() throws Exception {
        SharePostDao db = TestData.installDatabase();
        // A price of 150 for POI 105 of trip 901; the bound values are passed as strings.
        db.execSQL("INSERT INTO ZPOIPRICECATEGORY (ZIDMTRIP, ZPOI, ZPRICE) VALUES (?, ?, ?)", new String[] {"901", "105", "150"});
        Activity list = GuideScreensTest.openMuseumList();
        TextView price = PoiDetailActionsTest.openDetail(list, "Fram Museum").getView().findViewById(R.id.hotelPriceTV);
        // Settles up to 40 times while the price text is still empty.
        for (int i = 0; i < 40 && price.getText().length() == 0; i++) GuideScreensTest.settleTexts(list, null);
        String shown = price.getText().toString();
        // The shown text is the failure message; it must hold the amount 150 and the "≈"
        // conversion, and must not hold "<", which would mean raw markup.
        assertTrue(shown, shown.contains("150") && shown.contains("≈") && !shown.contains("<"));

        // Munch Museum has no price row; its detail opens from the same list.
        TextView none = PoiDetailActionsTest.openDetail(list, "Munch Museum").getView().findViewById(R.id.hotelPriceTV);
        // Settles until the price view is GONE, for at most 40 rounds.
        for (int i = 0; i < 40 && none.getVisibility() != android.view.View.GONE; i++) GuideScreensTest.settleTexts(list, null);
        assertEquals(android.view.View.GONE, none.getVisibility());
    }

    /**
     * Edit on a place the traveller added opens the place form filled with that place; a new name
     * saved updates the same row (queued for sync) and the POI page shows it.
     */
    @Test
    public void editOpensThePlaceForm() throws Exception {
        SharePostDao db = TestData.installDatabase();
        // A trip id of 0 plus a local id turn row 5 (Fram Museum) into the traveller's own place,
        // which is the case where the Edit block shows.
        db.execSQL("UPDATE ZPOI SET ZIDMTRIP=0, ZIDLOCAL='local-5' WHERE Z_PK=5"); // Fram Museum as a place of the traveller's
        Activity list = GuideScreensTest.openMuseumList();
        PlaceDetailFragment detail = PoiDetailActionsTest.openDetail(list, "Fram Museum");
        assertEquals(android.view.View.VISIBLE, detail.getView().findViewById(R.id.editPoiInc).getVisibility());
        detail.getView().findViewById(R.id.editPoiBtn).performClick();
        GuideScreensTest.settleTexts(list, null);
        // The place form opens as a child fragment of the detail, so it is looked up in the
        // detail's child fragment manager.
        PoiDetailFragment form = GuideScreensTest.findFragment(detail.getChildFragmentManager(), PoiDetailFragment.class);
        assertNotNull(form);
        assertEquals(list.getString(R.string.Public_Place),
                ((android.widget.TextView) form.getView().findViewById(R.id.titleTV)).getText().toString());
        EditText name = form.getView().findViewById(R.id.nameET);
        // The form's fields fill in after opening, so the test polls until the name is no longer
        // empty.
        for (int i = 0; i < 40 && name.getText().length() == 0; i++) GuideScreensTest.settleTexts(list, null);
        assertEquals("Fram Museum", name.getText().toString());
        assertEquals("39 Bygdoynesveien", ((EditText) form.getView().findViewById(R.id.addressET)).getText().toString());
        // Counts the rows before saving, to show afterwards that the save updated the row rather
        // than inserting one.
        int rows = count(db, "SELECT count(*) FROM ZPOI");
        name.setText("Fram Polar Ship");
        form.getView().findViewById(R.id.validateBtn).performClick();
        GuideScreensTest.settleTexts(list, "Fram Polar Ship");
        // The detail's in-memory POI holds the new name as well, not only the database.
        assertEquals("Fram Polar Ship", detail.poi.name);
        assertEquals(rows, count(db, "SELECT count(*) FROM ZPOI"));
        // Exactly one row: primary key 5 with the new name and a positive ZUPDATEDAT, the mark the
        // test takes as queued for sync.
        assertEquals(1, count(db, "SELECT count(*) FROM ZPOI WHERE Z_PK=5 AND ZNAME='Fram Polar Ship' AND ZUPDATEDAT>0"));
    }

    /**
     * Returns the first column of the first row. It is meant for aggregates such as count(*),
     * which always give one row, and try-with-resources closes the cursor.
     */
    static int count(SharePostDao db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Route: the route picker opens for the POI; "locate on map" opens the map to pick the start, on the POI. */
    @Test
    public void routeOpensThePickerThenTheStartMap() throws Exception {
        TestData.installDatabase();
        Activity list = GuideScreensTest.openMuseumList();
        PlaceDetailFragment detail = PoiDetailActionsTest.openDetail(list, "Fram Museum");
        detail.getView().findViewById(R.id.routeBtn).performClick();
        RouteDialogFragment picker = null;
        // The picker appears asynchronously, so each of up to 40 rounds settles and then looks for
        // it among the detail's child fragments.
        for (int i = 0; i < 40 && picker == null; i++) {
            GuideScreensTest.settleTexts(list, null);
            picker = GuideScreensTest.findFragment(detail.getChildFragmentManager(), RouteDialogFragment.class);
        }
        // The picker's end_location_id argument is the POI's id, so the route ends at this POI.
        assertEquals(detail.poi.poiId, picker.getArguments().getInt("end_location_id"));
        picker.getView().findViewById(R.id.locateOnMapTR).performClick();
        Intent map = waitForStart(list);
        assertEquals(LocateOnMapActivity.class.getName(), map.getComponent().getClassName());
        // The start map opens centred on the POI's latitude, within 0.001; a missing extra reads
        // as 0 and fails.
        assertEquals(59.9029, map.getDoubleExtra("center_latitude_key", 0), 0.001);
    }

    /** Share by Facebook from the POI page, signed out and online: Facebook's login opens. */
    @Test
    public void facebookShareOpensTheLogin() throws Exception {
        TestData.installDatabase();
        com.facebook.FacebookSdk.setExecutor(task -> { }); // the SDK's background calls go to facebook.com: none run here
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "com.velbevik.guides.FacebookInitProvider");
        Activity list = GuideScreensTest.openMuseumList();
        PoiDetailActionsTest.openDetail(list, "Fram Museum");
        // The share button belongs to the pager fragment held by the activity, not to the detail
        // fragment.
        PoiPagerFragment pager = GuideScreensTest.findFragment(((FragmentActivity) list).getSupportFragmentManager(), PoiPagerFragment.class);
        // Empties the queue of started activities, so the next one read comes from the share click
        // and not from opening the list.
        Shadows.shadowOf(list).clearNextStartedActivities();
        pager.getView().findViewById(R.id.shareFacebookBtn).performClick();
        // FacebookActivity is the SDK screen that shows the login.
        assertEquals(com.facebook.FacebookActivity.class.getName(), waitForStart(list).getComponent().getClassName());
    }

    /**
     * Runs up to 40 rounds, each settling the activity and then taking the next started activity
     * from its queue. It returns the first intent found, or null if none starts.
     */
    static Intent waitForStart(Activity activity) throws Exception {
        Intent started = null;
        for (int i = 0; i < 40 && started == null; i++) {
            GuideScreensTest.settleTexts(activity, null);
            started = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        return started;
    }
}
