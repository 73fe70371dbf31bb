/*
 * Robolectric test that walks from the guide's home screen into a browse list and uses its sort
 * chooser. It clicks the Sights row, builds the list activity from the intent the home screen
 * started, and finds the browser fragment. It then opens the chooser as a child fragment of the
 * browser and clicks entries in the chooser's ListView. Choosing Distance must request fine
 * location and leave the chooser open; choosing Rating must set the browser's sort key.
 */
package com.velbevik.view.subject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import androidx.fragment.app.FragmentActivity;
import com.velbevik.TestData;
import com.velbevik.guides.R;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.fragment.browse.GuideBrowserFragment;
import com.velbevik.view.fragment.subject.SubjectListFragment;
import com.velbevik.view.guide.GuideScreensTest;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.journal.JournalTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SortChooserTest {

    /** The sort chooser of a browse list lists the guide's sort keys; "Rating" re-sorts; "Distance" first asks for the location permission. */
    @Test
    public void sortChooserSetsTheSortKey() throws Exception {
        TestData.installDatabase();
        Activity home = Robolectric.buildActivity(GuideActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)).setup().get();
        // JournalTest.settle follows each step that posts work, so views and fragments exist
        // before they are searched.
        JournalTest.settle();
        View row = GuideScreensTest.find(home.getWindow().getDecorView(), "Sights");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        // The text found is a label inside the row; the loop above climbs parent by parent to the
        // view that owns the click listener.
        row.performClick();
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        // Under Robolectric the home screen only records the intent it starts, so the list
        // activity is built from that intent by hand.
        FragmentActivity list = (FragmentActivity) Robolectric.buildActivity(GuideBrowserListActivity.class, next).setup().get();
        JournalTest.settle();
        GuideBrowserFragment browser = null;
        // The browser is found by type. If no fragment matches, browser stays null and the click
        // below fails.
        for (androidx.fragment.app.Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f instanceof GuideBrowserFragment) browser = (GuideBrowserFragment) f;
        }
        browser.getView().findViewById(R.id.sortBtn).performClick();
        JournalTest.settle();
        SubjectListFragment chooser = (SubjectListFragment) browser.getChildFragmentManager()
                .findFragmentByTag(SubjectListFragment.class.toString());
        ListView keys = chooser.getView().findViewById(R.id.listView);

        int distance = GuideScreensTest.position(keys, "Distance");
        // performItemClick needs a row view, so one is made from the adapter at the found
        // position, which serves as both position and id.
        keys.performItemClick(keys.getAdapter().getView(distance, null, keys), distance, distance);
        JournalTest.settle();
        // Asking for the permission must not close the chooser, which is why Rating can still be
        // picked from the same list below.
        assertTrue(chooser.isAdded());
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION,
                Shadows.shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);

        int rating = GuideScreensTest.position(keys, "Rating");
        keys.performItemClick(keys.getAdapter().getView(rating, null, keys), rating, rating);
        JournalTest.settle();
        assertEquals("rating", browser.getSubjectType());
    }
}
