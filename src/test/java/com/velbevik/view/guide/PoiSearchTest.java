/*
 * Tests of PoiSearchFragment. Match rows show a distance text only while LocationProvider holds a
 * location, and on the guide home's search screen a tapped match opens the POI pager on that
 * place. The search helper hosts a new fragment in a new GuideActivity on every call, types the
 * query and polls until rows appear. LocationProvider is a shared singleton, so the test sets a
 * location, searches, clears it and searches again.
 */
package com.velbevik.view.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.velbevik.TestData;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.view.fragment.search.PoiSearchFragment;
import com.velbevik.view.more.MoreSearchPoiListActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class PoiSearchTest {

    /** The POI search lists the matches with their distance from the last known location; none without one. */
    @Test
    public void searchShowsDistancesOnlyWithALocation() throws Exception {
        TestData.installDatabase();
        // A location near the opera; "gps" is only the provider name that Location requires.
        Location opera = new Location("gps");
        opera.setLatitude(59.9075);
        opera.setLongitude(10.7531);
        // The singleton location is what the search rows measure their distance from.
        LocationProvider.getInstance().setLocation(opera);
        List<String> distances = search("museum", 40);
        // "museum" matches two places; the list is the failure message.
        assertEquals(distances.toString(), 2, distances.size());
        assertTrue(distances.toString(), !distances.get(0).isEmpty() && !distances.get(1).isEmpty());

        // Clearing the location makes the same query show rows with empty distance texts.
        LocationProvider.getInstance().setLocation(null);
        distances = search("museum", 40);
        assertEquals(distances.toString(), 2, distances.size());
        assertTrue(distances.toString(), distances.get(0).isEmpty() && distances.get(1).isEmpty());

        // With no matches the loop runs every try and then returns an empty list, so only 4 tries
        // keep this check short.
        assertEquals(0, search("no such place", 4).size()); // a search without matches lists nothing
    }

    /** The guide home's search: a found place, tapped, opens the POI pager on that place's page. */
    @Test
    public void foundPlaceOpensItsPage() throws Exception {
        TestData.installDatabase();
        FragmentActivity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        GuideScreensTest.settleTexts(home, null);
        home.findViewById(R.id.searchBtn).performClick();
        // The search button only queues an intent, so the search screen is built from that intent.
        FragmentActivity screen = Robolectric.buildActivity(MoreSearchPoiListActivity.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        PoiSearchFragment search = GuideScreensTest.findFragment(screen.getSupportFragmentManager(), PoiSearchFragment.class);
        ((EditText) search.getView().findViewById(R.id.searchEditText)).setText("museum");
        ListView rows = search.getView().findViewById(R.id.poinOfInterestLV);
        // Settles until both matches have rows, for at most 40 rounds.
        for (int i = 0; i < 40 && rows.getChildCount() < 2; i++) GuideScreensTest.settleTexts(screen, null);
        // The order of the two rows is not fixed, so Fram's index is chosen by looking for its
        // name in row 0.
        int fram = GuideScreensTest.find(rows.getChildAt(0), "Fram Museum") != null ? 0 : 1; // with the Munch Museum
        rows.performItemClick(rows.getChildAt(fram), fram, rows.getAdapter().getItemId(fram));
        assertEquals("Fram Museum", GuideScreensTest.shownPage(screen));
    }

    /** Types the text in a fresh search fragment, waits out the 700 ms pause, gives each row's distance text. */
    private static List<String> search(String text, int tries) throws Exception {
        // A new host for every call, so no results from an earlier search are left behind.
        FragmentActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get(); // a host screen of the app
        PoiSearchFragment fragment = new PoiSearchFragment();
        // commitNow attaches the fragment at once, so its view exists for setText.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ((EditText) fragment.getView().findViewById(R.id.searchEditText)).setText(text);
        List<String> distances = new ArrayList<>();
        // Each try settles and then reads the rows again; the list is cleared each pass, so only
        // the last pass counts, and the loop stops at the first pass that finds rows.
        for (int i = 0; i < tries; i++) {
            GuideScreensTest.settleTexts(activity, null);
            ListView list = fragment.getView().findViewById(R.id.poinOfInterestLV);
            distances.clear();
            for (int row = 0; row < list.getChildCount(); row++) {
                TextView distance = list.getChildAt(row).findViewById(R.id.poiDistanceTV);
                // Rows without a distance view are skipped and add nothing to the list.
                if (distance != null) distances.add(distance.getText().toString());
            }
            if (!distances.isEmpty()) break;
        }
        return distances;
    }
}
