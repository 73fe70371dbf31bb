package com.velbevik.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.ListView;
import com.velbevik.TestData;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.view.SavedItemsActivity;
import com.velbevik.view.journal.GuideTripJournalActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {

    /**
     * The SDK starts as the app's manifest starts it (its init provider, which Robolectric leaves to the test); the share
     * base then offers Facebook: online and signed out, a share opens Facebook's login screen; offline, it is queued.
     */
    @Test
    public void shareLogsInOnlineAndQueuesOffline() throws Exception {
        SharePostDao db = TestData.installDatabase();
        com.facebook.FacebookSdk.setExecutor(task -> { }); // the SDK's background calls go to facebook.com: none run here
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "com.velbevik.guides.FacebookInitProvider");
        GuideTripJournalActivity journal = Robolectric.buildActivity(GuideTripJournalActivity.class).setup().get();
        assertTrue(journal.isFacebookAvailable());
        Shadows.shadowOf(journal).clearNextStartedActivities();
        journal.shareWithFacebook(311);
        assertEquals(com.facebook.FacebookActivity.class.getName(),
                Shadows.shadowOf(journal).getNextStartedActivity().getComponent().getClassName());
        assertFalse(db.hasPostParams());
        ConnectivityManager cm = (ConnectivityManager) journal.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        journal.shareWithFacebook(311);
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(journal).getNextStartedActivity());
        assertTrue(db.hasPostParams());
    }

    /** A share queued while offline (the journal link, as the share base saves it) is listed among the saved items. */
    @Test
    public void queuedShareIsListedInSavedItems() throws Exception {
        SharePostDao db = TestData.installDatabase();
        Bundle link = new Bundle();
        link.putString("link", "https://guides.example/journal/1");
        db.savePost("link_journal", link);
        SavedItemsActivity saved = Robolectric.buildActivity(SavedItemsActivity.class).setup().get();
        ListView list = saved.findViewById(R.id.listView);
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(saved.getString(R.string.Link_to_your_journal), list.getAdapter().getItem(0).toString());
    }
}
