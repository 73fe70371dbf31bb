/*
 * Robolectric test that builds the itineraries screen over the installed test database and waits
 * for its list to fill. It then checks that the list shows the user-itinerary heading and that
 * pressing the create button starts the trip screen. The list fills after the activity is set up,
 * so the test polls the main looper before measuring and laying out the RecyclerView.
 */
package com.velbevik.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.velbevik.TestData;
import com.velbevik.guides.R;
import com.velbevik.view.SuggestedItineraryActivity;
import com.velbevik.view.trip.TripActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SuggestedItineraryTest {

    /**
     * The itineraries screen lists the user's itinerary section (none yet: the create row with its dates; the
     * bundled guide has no templates); "create" saves the dates on the main trip and opens a blank itinerary.
     */
    @Test
    public void listsTheUserItinerarySectionAndTemplates() throws Exception {
        TestData.installDatabase();
        SuggestedItineraryActivity screen = Robolectric.buildActivity(SuggestedItineraryActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerViewList);
        // The adapter may be missing or empty right after setup. This loop drains the main looper
        // up to 100 times, 50 ms apart (about 5 seconds at most), and stops as soon as the list
        // has rows.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull(list.getAdapter());
        // Without a measure and layout pass the RecyclerView creates no child views, so neither
        // the text search nor the button lookup below would find anything. The 4000-pixel height
        // leaves room for the rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        String shown = Screens.texts(list);
        // The comparison is in lower case so the heading matches whatever case the row uses. On
        // failure, the message argument prints all the shown text.
        assertTrue(shown, shown.toLowerCase().contains(screen.getString(R.string.Your_Itinerary).toLowerCase()));

        list.findViewById(R.id.createYourItineraryBtn).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(TripActivity.class.getName(), next.getComponent().getClassName());
    }
}
