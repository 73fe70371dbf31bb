/*
 * Checks that the voyage picker, opened from an activity with a three-link menu, lists the links
 * from the chosen slot on. It shows the dialog, then polls the main looper until the dialog's list
 * is bound and laid out before reading its rows.
 */
package com.velbevik.view.travel;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.TestData;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.guides.R;
import com.velbevik.view.fragment.picker.LocationPickerDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VoyageMenuTest {

    /** The voyage menu's "More" slot (index 1 here) lists the menu's links from that slot on. */
    @Test
    public void moreListsTheRestOfTheMenu() throws Exception {
        TestData.installDatabase();
        GuideLoadVoyageActivity host = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        ArrayList<DeepLink> menu = new ArrayList<>();
        for (String name : new String[]{"Documents", "Weather", "Agency"}) {
            menu.add(new DeepLink(new JSONObject().put("name", name).put("url", "https://guides.example/" + name)));
        }
        // With slot 1, the links Documents, Weather and Agency leave Weather and Agency, so the
        // list should hold 2 rows and start with Weather.
        LocationPickerDialog.showPicker(host.getSupportFragmentManager(), 1, menu, false);
        RecyclerView list = null;
        // Polls for up to 100 rounds (about 2 s of sleeps) until the list exists, has an adapter
        // and shows at least two rows; each sleep gives work off the main thread time to post
        // back.
        for (int i = 0; i < 100 && (list == null || list.getAdapter() == null || list.getChildCount() < 2); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(LocationPickerDialog.class.toString());
            list = dialog != null && dialog.getDialog() != null ? dialog.getDialog().findViewById(R.id.listView) : null;
            if (list != null) {
                // A measure and a layout to 480x800 make the RecyclerView create the child rows
                // that getChildAt reads.
                list.measure(0, 0);
                list.layout(0, 0, 480, 800);
            }
        }
        // If polling ran out with no list, this line fails with a NullPointerException rather than
        // an assertion message.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Weather", ((TextView) list.getChildAt(0).findViewById(R.id.itemBtn1)).getText().toString());
    }
}
