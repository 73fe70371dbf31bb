/*
 * Checks two browse flows. The first test inserts a coupon subject with its configuration item,
 * home-screen item, category, two coupon places copied from existing places, and their pictures.
 * It then follows the home's Coupons row to the coupon list, and a coupon row on to the pager. The
 * second test sets the check-in list's current subject through preferences, opens the check-in
 * note from a row, saves it and finds the journal entry in the database. Taps that start
 * activities or show fragments are followed by bounded settle loops that poll until the result
 * appears.
 */
package com.velbevik.view.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import com.velbevik.TestData;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.fragment.dialog2.CouponListFragment;
import com.velbevik.view.fragment.journal.JournalEntriesDialogFragment;
import com.velbevik.view.journal.GuideTripJournalActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class CouponCheckInTest {

    /** A coupon subject on the guide home opens the coupon list; a coupon row opens the coupon pager on that coupon. */
    @Test
    public void couponRowOpensTheCouponListThenTheCoupon() throws Exception {
        SharePostDao db = TestData.installDatabase();
        // Subject 4 is referenced by its ZIDMTRIP from the configuration item, the screen item and
        // the category's ZSUBJECT.
        db.execSQL("INSERT INTO ZSUBJECT (Z_PK, ZIDMTRIP, ZNAME, ZTYPE, ZCOLOR, ZSYMBOL, ZISACTIVE) VALUES (4, 4, 'Coupons', 'coupon', '#43A047', 'k', 1)");
        db.execSQL("INSERT INTO ZSUBJECTCONFITEM (Z_PK, ZIDMTRIP, ZSUBJECTCONF, ZSUBJECT, ZPOSITION, ZSHOW_RATING, ZSHOW_ON_MAP, ZSHOW_PICTURE,"
                + " ZIS_IN_GENIUS_FAV) VALUES (4, 4, 1, 4, 4, 0, 1, 0, 0)");
        db.execSQL("INSERT INTO ZGUIDESCREENITEM (Z_PK, ZIDMTRIP, ZSCREENITEMCONF, ZSUBJECT, ZPOSITION) VALUES (4, 4, 1, 4, 4)");
        // Places refer to this category by its ZIDMTRIP 41, not by its Z_PK 5.
        db.execSQL("INSERT INTO ZCATEGORY (Z_PK, ZIDMTRIP, ZSUBJECT, ZNAME, ZSYMBOL, ZISSELECTED) VALUES (5, 41, 4, 'Discounts', 'k', 1)");
        // The copies take Z_PK and ZIDMTRIP raised by 6, so source rows 1 and 6 become rows 7 and
        // 12, named with a "Coupon: " prefix and moved into subject 4; ZPICTURE is set to the new
        // ZIDMTRIP.
        db.execSQL("INSERT INTO ZPOI (Z_PK, ZIDMTRIP, ZNAME, ZCITY, ZSUBJECT, ZCATEGORY, ZLATITUDE, ZLONGITUDE, ZSINLAT, ZCOSLAT, ZSINLON,"
                + " ZCOSLON, ZISACTIVE, ZHIDDEN, ZPICTURE) SELECT Z_PK + 6, ZIDMTRIP + 6, 'Coupon: ' || ZNAME, 1, 4, 41, ZLATITUDE, ZLONGITUDE,"
                + " ZSINLAT, ZCOSLAT, ZSINLON, ZCOSLON, 1, 0, ZIDMTRIP + 6 FROM ZPOI WHERE Z_PK IN (1, 6)"); // at the Opera House and Mathallen
        // One English picture per coupon place, keyed by the place's ZIDMTRIP, which is the same
        // value as the place's ZPICTURE set above.
        db.execSQL("INSERT INTO ZPICTURE (ZIDMTRIP, ZPOI, ZIMAGEFILENAME, ZLANGUAGE) SELECT ZIDMTRIP, ZIDMTRIP, 'coupon.jpg', 'en' FROM ZPOI WHERE ZSUBJECT=4");
        Activity home = Robolectric.buildActivity(GuideActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)).setup().get();
        GuideScreensTest.settleTexts(home, "Coupons");
        GuideScreensTest.clickText(home, "Coupons");
        Intent next = null;
        // The activity start may come a few settles after the click, so the shadow's queue is
        // polled up to 40 times, and next stays null if nothing starts.
        for (int i = 0; i < 40 && next == null; i++) {
            GuideScreensTest.settleTexts(home, null);
            next = Shadows.shadowOf(home).getNextStartedActivity();
        }
        assertEquals(GuideBrowserCouponListActivity.class.getName(), next.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(GuideBrowserCouponListActivity.class, next).setup().get();
        List<String> texts = GuideScreensTest.settleTexts(list, "Coupon: Mathallen Oslo");
        assertTrue(texts.toString(), texts.contains("Coupon: Oslo Opera House") && texts.contains("Coupon: Mathallen Oslo"));
        assertFalse(texts.toString(), texts.contains("Fram Museum"));

        // Whichever coupon is listed first is clicked; both were found above, so neither indexOf
        // returns -1.
        String first = texts.indexOf("Coupon: Mathallen Oslo") < texts.indexOf("Coupon: Oslo Opera House")
                ? "Coupon: Mathallen Oslo" : "Coupon: Oslo Opera House";
        GuideScreensTest.clickText(list, first);
        String shown = null;
        // Polls up to 60 times until the CouponListFragment exists, has a view, and the page at
        // the pager's current index carries a POI, then takes that POI's name.
        for (int i = 0; i < 60 && shown == null; i++) {
            GuideScreensTest.settleTexts(list, null);
            CouponListFragment pager = GuideScreensTest.findFragment(((FragmentActivity) list).getSupportFragmentManager(), CouponListFragment.class);
            if (pager != null && pager.getView() != null) {
                ViewPager pages = pager.getView().findViewById(R.id.pager);
                if (pages.getAdapter() != null && pager.getPage(pages.getCurrentItem()) != null
                        && pager.getPage(pages.getCurrentItem()).getPoi() != null) {
                    shown = pager.getPage(pages.getCurrentItem()).getPoi().name;
                }
            }
        }
        assertEquals(first, shown);
    }

    /** The check-in list of a subject: a place's row opens the check-in note, saved as a journal entry at that place. */
    @Test
    public void checkInSavesAJournalEntryAtThePlace() throws Exception {
        SharePostDao db = TestData.installDatabase();
        // AppConfig.load fills AppConfig.guideId, which completes the preference key for the
        // current subject.
        AppConfig.load(RuntimeEnvironment.getApplication()); // as JournalContainerFragment.openCheckIn picks the subject
        // Writing 2 under that key makes the check-in list open on subject 2, whose places include
        // the two museums but not the Opera House.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication())
                .writeInt("KY_CURRENT_SUBJECT_" + GuideBrowserCheckInListActivity.class.getName() + "_" + AppConfig.guideId, 2);
        Activity list = Robolectric.buildActivity(GuideBrowserCheckInListActivity.class).setup().get();
        List<String> texts = GuideScreensTest.settleTexts(list, "Fram Museum");
        assertTrue(texts.toString(), texts.contains("Fram Museum") && texts.contains("Munch Museum"));
        assertFalse(texts.toString(), texts.contains("Oslo Opera House"));

        GuideScreensTest.clickText(list, "Fram Museum");
        JournalEntriesDialogFragment note = null;
        for (int i = 0; i < 40 && note == null; i++) {
            GuideScreensTest.settleTexts(list, null);
            note = GuideScreensTest.findFragment(((FragmentActivity) list).getSupportFragmentManager(), JournalEntriesDialogFragment.class);
        }
        assertNotNull(note);
        ((EditText) note.getView().findViewById(R.id.noteET)).setText("The polar ship");
        note.getView().findViewById(R.id.saveBtn).performClick();
        Intent journal = null;
        for (int i = 0; i < 40 && journal == null; i++) {
            GuideScreensTest.settleTexts(list, null);
            journal = Shadows.shadowOf(list).getNextStartedActivity();
        }
        assertEquals(GuideTripJournalActivity.class.getName(), journal.getComponent().getClassName());
        // The saved entry is found by the place's ZPOIIDMTRIP, 105, which is the Fram Museum's id.
        try (Cursor entry = db.rawQuery("SELECT ZTEXT FROM ZJOURNALENTRY WHERE ZPOIIDMTRIP=105", null)) {
            assertTrue(entry.moveToFirst());
            assertEquals("The polar ship", entry.getString(0));
        }
    }
}
