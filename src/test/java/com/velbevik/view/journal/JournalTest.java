/*
 * Robolectric tests of the trip journal: the container and its day pager, the note editor opened
 * from the menu, notes and markers on the day map, edit-mode removal, journal settings, the
 * picture viewer, publishing and sync. Helpers build GuideTripJournalActivity over the installed
 * test database, find fragments by tags made from class names, drive menus and dialogs by
 * clicking, and check ZJOURNALENTRY and ZJOURNAL rows with count. settle repeatedly drains the
 * main looper with short sleeps, so work that finishes on other threads can post its results back.
 * Several helpers return the new database through a one-element array, and the server tests start
 * GuideServer and stop it in finally.
 */
package com.velbevik.view.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import com.velbevik.mode.CoordinateMode;
import com.velbevik.view.map.LocateOnMapActivity;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import android.widget.EditText;
import android.widget.RadioGroup;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.velbevik.TestData;
import com.velbevik.api.JournalApi;
import com.velbevik.data.SignedIn;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.JournalStore;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.journal.AlbumDialog;
import com.velbevik.view.fragment.journal.JournalContainerFragment;
import com.velbevik.view.fragment.journal.JournalNoteEditDialogFragment;
import com.velbevik.view.fragment.journal.JournalPagerFragment;
import com.velbevik.view.fragment.journal.JournalSettingsDialog;
import com.velbevik.view.fragment.journal.PublishJournalDialogFragment;
import com.velbevik.view.guide.GuideScreensTest;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class JournalTest {

    /**
     * Thirty rounds of draining the main looper, each followed by a 20 ms sleep, give at least
     * about 600 ms for background work to post back.
     */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * The one-element array hands the newly installed database back to the caller along with the
     * container.
     */
    private static JournalContainerFragment openJournal(SharePostDao[] db) throws Exception {
        db[0] = TestData.installDatabase();
        return showJournal();
    }

    private static JournalContainerFragment showJournal() throws Exception {
        GuideTripJournalActivity activity = Robolectric.buildActivity(GuideTripJournalActivity.class).setup().get();
        settle();
        // The container's tag is the Class toString form ("class ..."), not getName, and every
        // lookup in this file uses that same form.
        return (JournalContainerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(JournalContainerFragment.class.toString());
    }

    /**
     * Returns -1 when the query gives no row; the arguments are bound as strings.
     */
    private static int count(SharePostDao db, String sql, String... args) {
        Cursor cursor = db.rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /** The journal screen shows its container with the day pager in list mode. */
    @Test
    public void journalOpensWithTheDayPager() throws Exception {
        JournalContainerFragment container = openJournal(new SharePostDao[1]);
        assertNotNull(container);
        // List mode is the child tagged CURRENT_FRAGMENT_LIST; the map view uses
        // CURRENT_FRAGMENT_MAP.
        Fragment pager = container.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST");
        assertTrue(pager instanceof JournalPagerFragment);
        assertTrue(pager.isVisible());
    }

    /** The journal's menu, as tapped: "Write a note" opens the editor; a written note is saved and shows on its day, an empty one saves nothing. */
    @Test
    public void menuWritesANoteAndSkipsAnEmptyOne() throws Exception {
        SharePostDao db = TestData.installDatabase();
        addNote(db, "n1", "Ferry to Bygdoy"); // with an entry the menu offers "Write a note"
        GuideTripJournalActivity activity = Robolectric.buildActivity(GuideTripJournalActivity.class).setup().get();
        settle();

        // The first editor is saved without any text.
        JournalNoteEditDialogFragment editor = writeANote(activity);
        editor.getView().findViewById(R.id.saveBtn).performClick();
        settle();
        // Still one note, the one from addNote, so the empty save wrote nothing.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM ZJOURNALENTRY WHERE ZTYPE = 'note'"));
        // The editor closes either way: it is either being removed or already detached.
        assertTrue(editor.isRemoving() || !editor.isAdded());

        editor = writeANote(activity);
        ((EditText) editor.getView().findViewById(R.id.noteET)).setText("Lunch at the harbour");
        editor.getView().findViewById(R.id.saveBtn).performClick();
        settle();
        // Exactly one row holds the new text.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM ZJOURNALENTRY WHERE ZTEXT = ?", "Lunch at the harbour"));
        // The note also shows on the day pager, not only in the database.
        assertNotNull(GuideScreensTest.find(activity.findViewById(R.id.viewpager), "Lunch at the harbour"));
    }

    /** Taps the journal's menu button, then "Write a note" in the menu it opens; gives the note editor. */
    private static JournalNoteEditDialogFragment writeANote(GuideTripJournalActivity activity) throws Exception {
        activity.findViewById(R.id.bmb).performClick();
        // The menu opens as the newest dialog, and its entry is found by its text in the dialog's
        // decor view.
        GuideScreensTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Write a note").performClick();
        settle();
        // The editor is a child of the day pager, which is itself a child of the container, so the
        // lookup goes down both levels.
        Fragment pager = activity.getSupportFragmentManager().findFragmentByTag(JournalContainerFragment.class.toString())
                .getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST");
        return (JournalNoteEditDialogFragment) pager.getChildFragmentManager()
                .findFragmentByTag(JournalNoteEditDialogFragment.class.toString());
    }

    /** As a person writes a note: the day pager's + menu, "Write a note", the text, Save. */
    private static void writeNote(JournalContainerFragment container, String text) throws Exception {
        JournalNoteEditDialogFragment editor = writeANote((GuideTripJournalActivity) container.getActivity());
        ((EditText) editor.getView().findViewById(R.id.noteET)).setText(text);
        editor.getView().findViewById(R.id.saveBtn).performClick();
        settle();
    }

    /** The day page on screen, its rows laid out (the publish header first). */
    private static Fragment dayPage(JournalContainerFragment container) throws Exception {
        settle();
        Fragment shown = null;
        // The pager keeps more than one page alive; the last page that is resumed and has a view
        // is taken as the one shown. If none qualifies, shown stays null and the next line throws.
        for (Fragment page : container.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST").getChildFragmentManager().getFragments()) {
            if (page.isResumed() && page.getView() != null) shown = page;
        }
        // RecyclerView creates its rows only in a layout pass, so the list is measured and laid
        // out at 1000 by 2000 pixels before getChildAt can return rows.
        shown.getView().findViewById(R.id.listView).measure(0, 0);
        shown.getView().findViewById(R.id.listView).layout(0, 0, 1000, 2000);
        return shown;
    }

    /** The journal holding today's picture "p1" (file p1.jpg) taken at a place, as the camera leaves one. */
    private static JournalContainerFragment journalWithAPicture(SharePostDao[] db) throws Exception {
        db[0] = TestData.installDatabase();
        // The file holds a short text, which is enough for the existence and byte checks here.
        java.io.File file = new java.io.File(com.velbevik.cursor.StoragePaths.getInstance(RuntimeEnvironment.getApplication()).getImagePath("p1.jpg"));
        file.getParentFile().mkdirs();
        com.velbevik.tools.StringUtils.writeFile(file.getAbsolutePath(), "JPEG harbour");
        long now = System.currentTimeMillis();
        // The entry must reference the main journal's local id.
        String journal = JournalStore.loadMainJournal(true, db[0]).localId;
        // ZDATE is formatted with the app's day format from the current time, so the entry falls
        // on today's page, at 59.9097, 10.7268.
        db[0].connection.execSQL("INSERT INTO ZJOURNALENTRY (ZIDLOCAL, ZTYPE, ZIMAGEFILENAME, ZJOURNALIDLOCAL, ZTIME, ZDATE, ZCREATEDAT, ZLATITUDE, ZLONGITUDE, ZREMOVED)"
                + " VALUES ('p1', 'picture', 'p1.jpg', ?, ?, ?, ?, 59.9097, 10.7268, 0)",
                new Object[] {journal, now, com.velbevik.tools.DateFormats.getDayFormat().format(now), now});
        return showJournal();
    }

    /**
     * A note written with no known place keeps the no-location mark and gets no marker on the day's map; one written
     * after a location fix carries the fix and shows there, beside the picture.
     */
    @Test
    public void notesWithNoPlaceStayOffTheMap() throws Exception {
        SharePostDao[] db = new SharePostDao[1];
        JournalContainerFragment container = journalWithAPicture(db);
        // The map engine is initialised before any map view is created.
        com.skobbler.ngx.SKMaps.getInstance().initializeSKMaps(RuntimeEnvironment.getApplication(), null); // as the splash does
        // finally clears the singleton location, so later tests do not inherit the fix.
        try {
            writeNote(container, "Rainy morning");
            // The fix is set between the two notes, so only the second note should carry it.
            com.velbevik.location.LocationProvider.getInstance().setLocation(org.mapsforge.core.GeoPoint.toLocation(59.9075, 10.7531));
            writeNote(container, "On the Opera roof");
        } finally {
            com.velbevik.location.LocationProvider.getInstance().setLocation(null);
        }
        // Both coordinates equal -500, the value this test checks as the no-location mark.
        assertEquals(1, count(db[0], "SELECT COUNT(*) FROM ZJOURNALENTRY WHERE ZTEXT = 'Rainy morning' AND ZLATITUDE = -500 AND ZLONGITUDE = -500"));

        container.getView().findViewById(R.id.mapBtn).performClick();
        settle();
        com.velbevik.map.SKMapSurfaceViewIMap map = container.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP")
                .getView().findViewById(R.id.glSurface);
        java.util.List<String> markers = new java.util.ArrayList<>();
        // Each marker becomes a "lat,lon" string, kept in annotation order.
        for (com.skobbler.ngx.map.SKAnnotation marker : map.getAllAnnotations()) markers.add(marker.getLocation().getLatitude() + "," + marker.getLocation().getLongitude());
        // The picture's marker comes first, then the Opera note's; the note with no place has no
        // marker.
        assertEquals("[59.9097,10.7268, 59.9075,10.7531]", markers.toString());
    }

    /**
     * Tapping a note of the day opens it in the editor with its text; saving changes that note and adds none. In edit
     * mode, removing a picture deletes its file.
     */
    @Test
    public void tappedNoteIsEditedAndARemovedPictureLosesItsFile() throws Exception {
        SharePostDao[] db = new SharePostDao[1];
        JournalContainerFragment container = journalWithAPicture(db);
        java.io.File picture = new java.io.File(com.velbevik.cursor.StoragePaths.getInstance(container.getContext()).getImagePath("p1.jpg"));
        writeNote(container, "Lunch at the harbour");
        Fragment page = dayPage(container);
        ((androidx.recyclerview.widget.RecyclerView) page.getView().findViewById(R.id.listView)).getChildAt(2).performClick();
        settle();
        JournalNoteEditDialogFragment editor = (JournalNoteEditDialogFragment) page.getChildFragmentManager()
                .findFragmentByTag(JournalNoteEditDialogFragment.class.toString());
        EditText note = editor.getView().findViewById(R.id.noteET);
        assertEquals("Lunch at the harbour", note.getText().toString());
        note.setText("Lunch at the fish market");
        editor.getView().findViewById(R.id.saveBtn).performClick();
        settle();
        // Still one note, so the save changed the note rather than adding one.
        assertEquals(1, count(db[0], "SELECT COUNT(*) FROM ZJOURNALENTRY WHERE ZTYPE = 'note'"));
        assertEquals(1, count(db[0], "SELECT COUNT(*) FROM ZJOURNALENTRY WHERE ZTEXT = 'Lunch at the fish market'"));

        // Edit mode shows the delete buttons on the rows.
        container.getView().findViewById(R.id.editBtnTV).performClick();
        page = dayPage(container);
        ((androidx.recyclerview.widget.RecyclerView) page.getView().findViewById(R.id.listView)).getChildAt(1).findViewById(R.id.deleteBtn).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "OK"
        settle();
        // The entry is kept and marked ZREMOVED = 1, while its file is deleted.
        assertEquals(1, count(db[0], "SELECT COUNT(*) FROM ZJOURNALENTRY WHERE ZIDLOCAL = 'p1' AND ZREMOVED = 1"));
        assertFalse(picture.exists());
    }

    /** In a published journal (no publish header), removing one of today's two entries keeps today's page on screen. */
    @Test
    public void removingOneOfTwoEntriesKeepsTheDayShown() throws Exception {
        SharePostDao[] db = new SharePostDao[1];
        JournalContainerFragment container = journalWithAPicture(db);
        // Two days back in milliseconds, so the note lands on a different day page than today's
        // picture.
        long earlier = System.currentTimeMillis() - 2 * 86400000L;
        db[0].connection.execSQL("INSERT INTO ZJOURNALENTRY (ZIDLOCAL, ZTYPE, ZTEXT, ZJOURNALIDLOCAL, ZTIME, ZDATE, ZCREATEDAT, ZREMOVED) VALUES ('n0', 'note', 'Arrival', ?, ?, ?, ?, 0)",
                new Object[] {JournalStore.loadMainJournal(true, db[0]).localId, earlier, com.velbevik.tools.DateFormats.getDayFormat().format(earlier), earlier});
        // A share id on the main journal marks it as published, so the day page has no publish
        // header.
        db[0].connection.execSQL("UPDATE ZJOURNAL SET ZIDSHARE = 7 WHERE ZISMAIN = 1");
        writeNote(container, "Lunch at the harbour");
        androidx.viewpager.widget.ViewPager days = container.getView().findViewById(R.id.viewpager);
        assertEquals(2, days.getAdapter().getCount());
        // Today is the last of the two pages, index 1.
        assertEquals(1, days.getCurrentItem()); // today

        container.getView().findViewById(R.id.editBtnTV).performClick();
        Fragment page = dayPage(container);
        ((androidx.recyclerview.widget.RecyclerView) page.getView().findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.deleteBtn).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "OK"
        settle();
        assertEquals(1, count(db[0], "SELECT COUNT(*) FROM ZJOURNALENTRY WHERE ZIDLOCAL = 'p1' AND ZREMOVED = 1"));
        // The pager stays on today, because that day still has its note.
        assertEquals(1, days.getCurrentItem());
    }

    /** Journal settings: the name typed and the privacy chosen are written and read back the same. */
    @Test
    public void settingsRenameAndPrivacyRoundTrip() throws Exception {
        SharePostDao[] db = new SharePostDao[1];
        JournalContainerFragment container = openJournal(db);
        JournalStore.loadMainJournal(true, db[0]);
        // Gives the main journal a share id, as a published journal has, before settings open.
        db[0].connection.execSQL("UPDATE ZJOURNAL SET ZIDSHARE = 77 WHERE ZISMAIN = 1");
        container.getView().findViewById(R.id.settingsIV).performClick();
        settle();
        JournalSettingsDialog settings = (JournalSettingsDialog) container.getChildFragmentManager()
                .findFragmentByTag(JournalSettingsDialog.class.toString());
        ((EditText) settings.getView().findViewById(R.id.yourTripNameET)).setText("Oslo week");
        RadioGroup privacy = settings.getView().findViewById(R.id.tripJournalPrivacyRG);
        // Checking the button is the only action taken: no save is clicked, and the store is read
        // right after settling.
        privacy.check(R.id.privateJournalRB);
        settle();

        JournalStore stored = JournalStore.loadMainJournal(false, db[0]);
        assertEquals("Oslo week", stored.name);
        // The private button stores privacy 2.
        assertEquals(2, stored.privacy);
        // Closing and reopening the dialog shows that it reads back the stored choice.
        settings.dismiss();
        container.getView().findViewById(R.id.settingsIV).performClick();
        settle();
        settings = (JournalSettingsDialog) container.getChildFragmentManager()
                .findFragmentByTag(JournalSettingsDialog.class.toString());
        privacy = settings.getView().findViewById(R.id.tripJournalPrivacyRG);
        assertEquals(R.id.privateJournalRB, privacy.getCheckedRadioButtonId());
    }

    /** Journal settings: delete, once confirmed, removes the main journal. */
    @Test
    public void settingsDeleteRemovesTheJournal() throws Exception {
        SharePostDao[] db = new SharePostDao[1];
        JournalContainerFragment container = openJournal(db);
        String localId = JournalStore.loadMainJournal(true, db[0]).localId;
        assertEquals(1, count(db[0], "SELECT COUNT(*) FROM ZJOURNAL WHERE ZIDLOCAL = ? AND ZISMAIN = 1", localId));
        container.getView().findViewById(R.id.settingsIV).performClick();
        settle();
        JournalSettingsDialog settings = (JournalSettingsDialog) container.getChildFragmentManager()
                .findFragmentByTag(JournalSettingsDialog.class.toString());
        settings.getView().findViewById(R.id.deleteBtn).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "OK"
        settle();
        // The journal row itself is gone, unlike journal entries, which are only marked removed.
        assertEquals(0, count(db[0], "SELECT COUNT(*) FROM ZJOURNAL WHERE ZIDLOCAL = ? AND ZISMAIN = 1", localId));
    }

    /** The journal's picture viewer: a caption typed is stored on the entry; delete, once confirmed, removes it. */
    @Test
    public void pictureViewerCaptionAndDelete() throws Exception {
        SharePostDao[] db = new SharePostDao[1];
        Fragment browser = pictureViewer(db);

        browser.getView().findViewById(R.id.editCaptionIV).performClick();
        settle();
        // The caption editor is the most recently added child of the viewer.
        Fragment caption = browser.getChildFragmentManager().getFragments().get(browser.getChildFragmentManager().getFragments().size() - 1);
        ((EditText) caption.getView().findViewById(R.id.captionET)).setText("Opera house at dusk");
        caption.getView().findViewById(R.id.saveBtn).performClick();
        settle();
        assertEquals(1, count(db[0], "SELECT COUNT(*) FROM ZJOURNALENTRY WHERE ZIDLOCAL = 'p1' AND ZTEXT = ?", "Opera house at dusk"));

        browser.getView().findViewById(R.id.deleteIV).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "OK"
        settle();
        // IFNULL treats a null ZREMOVED as not removed; no live row with id p1 remains.
        assertEquals(0, count(db[0], "SELECT COUNT(*) FROM ZJOURNALENTRY WHERE ZIDLOCAL = 'p1' AND IFNULL(ZREMOVED, 0) = 0"));
    }

    /** The journal's picture viewer on one picture entry ("p1", file p1.jpg, no place yet). */
    private static Fragment pictureViewer(SharePostDao[] db) throws Exception {
        JournalContainerFragment container = openJournal(db);
        String journal = JournalStore.loadMainJournal(true, db[0]).localId;
        // A picture entry with fixed times and no coordinates, so it has no place yet.
        db[0].connection.execSQL("INSERT INTO ZJOURNALENTRY (ZIDLOCAL, ZTYPE, ZIMAGEFILENAME, ZJOURNALIDLOCAL, ZTIME, ZCREATEDAT, ZREMOVED)"
                + " VALUES ('p1', 'picture', 'p1.jpg', ?, 1700000000000, 1700000000000, 0)", new Object[] {journal});
        // Opens the album at index 0 of a one-id list.
        AlbumDialog.showAlbum(container.getChildFragmentManager(), 0, new String[] {"p1"}, "p1");
        settle();
        AlbumDialog album = (AlbumDialog) container.getChildFragmentManager().findFragmentByTag(AlbumDialog.class.toString());
        // The viewer is the fragment in the album's container.
        return album.getChildFragmentManager().findFragmentById(R.id.fragment_container_album);
    }

    /** Locate on map: a picture with no place opens the map to place it; the spot chosen there is stored on the entry. */
    @Test
    public void pictureViewerLocatesThePictureOnTheMap() throws Exception {
        SharePostDao[] db = new SharePostDao[1];
        Fragment browser = pictureViewer(db);
        browser.getView().findViewById(R.id.locateOnMapIV).performClick();
        ShadowActivity host = Shadows.shadowOf(browser.getActivity());
        // The map is started for a result, because the chosen spot comes back as a result.
        ShadowActivity.IntentForResult map = host.getNextStartedActivityForResult();
        assertEquals(LocateOnMapActivity.class.getName(), map.intent.getComponent().getClassName());
        assertEquals(CoordinateMode.LOCATION_ON_PICTURE.toString(), map.intent.getStringExtra("MODE_KEY"));

        Bundle spot = new Bundle(); // as the map's button answers
        spot.putDouble("center_latitude_key", 59.9075);
        spot.putDouble("center_longitude_key", 10.7531);
        // Delivers the answer to the host activity with the spot's centre keys bundled under
        // LOCATION_BUNDLE_KEY.
        host.receiveResult(map.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("LOCATION_BUNDLE_KEY", spot));
        settle();
        assertEquals(1, count(db[0], "SELECT COUNT(*) FROM ZJOURNALENTRY WHERE ZIDLOCAL = 'p1' AND ZLATITUDE = 59.9075 AND ZLONGITUDE = 10.7531"));
    }

    /** Share: the viewer's share options send the picture file by the share intent; its stream opens the picture. */
    @Test
    public void pictureViewerSharesThePicture() throws Exception {
        SharePostDao[] db = new SharePostDao[1];
        Fragment browser = pictureViewer(db);
        // The file is written after the viewer opens, since the share reads it only when tapped.
        java.io.File file = new java.io.File(com.velbevik.cursor.StoragePaths.getInstance(browser.getContext()).getImagePath("p1.jpg"));
        file.getParentFile().mkdirs();
        com.velbevik.tools.StringUtils.writeFile(file.getAbsolutePath(), "JPEG harbour");
        browser.getView().findViewById(R.id.shareIV).performClick();
        settle();
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        int share = -1;
        // The share option is found by its item id rather than its position; share stays -1 if no
        // row has that id.
        for (int i = 0; i < options.getCount(); i++) if (options.getItemIdAtPosition(i) == 12111112) share = i;
        options.performItemClick(options.getChildAt(share), share, 12111112);
        settle();
        Intent sent = Shadows.shadowOf(browser.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/*", sent.getType());
        android.net.Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        try (java.io.InputStream in = browser.getContext().getContentResolver().openInputStream(stream)) {
            // The stream's content equals the text written to the file.
            assertEquals("JPEG harbour", new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** Pull to refresh on the day pager, as the user does it. */
    public static void pullToRefresh(JournalPagerFragment pager) throws Exception {
        // Reads the layout's private mListener by reflection and calls onRefresh directly, which
        // stands for a pull without faking touch events; this depends on the library keeping that
        // field name.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout layout = (SwipeRefreshLayout) pager.getView().findViewById(R.id.swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        settle();
    }

    public static void addNote(SharePostDao db, String id, String text) {
        // Fixed ZTIME and ZCREATEDAT with no ZDATE or place; the row references the main journal's
        // local id.
        db.execSQL("INSERT INTO ZJOURNALENTRY (ZIDLOCAL, ZTYPE, ZTEXT, ZJOURNALIDLOCAL, ZTIME, ZCREATEDAT, ZREMOVED) VALUES (?, 'note', ?, ?,"
                + " 1700000000000, 1700000000000, 0)", new String[] {id, text, JournalStore.loadMainJournal(true, db).localId});
    }

    /** The journal of the signed-in user as the stand-in server holds it. */
    public static String serverJournal(android.content.Context context) throws Exception {
        // Exactly one journal must come back for the signed-in user.
        JSONArray journals = new JSONObject(JournalApi.getJournals(context).body).getJSONArray("journals");
        assertEquals(1, journals.length());
        return journals.getJSONObject(0).toString();
    }

    /** A signed-in user with a note pulls on the unpublished journal: the publish dialog opens; it is published as "Oslo week". */
    private static JournalPagerFragment publish(SharePostDao[] db) throws Exception {
        JournalContainerFragment container = openJournal(db);
        // Publishing needs a signed-in user.
        SignedIn.withVoyage(container.getContext(), db[0], "journal@mail.example");
        addNote(db[0], "n1", "Ferry to Bygdoy");
        JournalPagerFragment pager = (JournalPagerFragment) container.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST");
        // Pulling on an unpublished journal opens the publish dialog as a child of the pager.
        pullToRefresh(pager);
        PublishJournalDialogFragment publish = (PublishJournalDialogFragment) pager.getChildFragmentManager()
                .findFragmentByTag(PublishJournalDialogFragment.class.toString());
        ((EditText) publish.getView().findViewById(R.id.yourTripNameET)).setText("Oslo week");
        publish.getView().findViewById(R.id.publishJournalBtn).performClick();
        // Settles up to 10 times until the main journal has a share id, the sign that publishing
        // finished.
        for (int i = 0; i < 10 && !JournalStore.hasMainShareId(db[0]); i++) settle();
        return pager;
    }

    /** Publish: the named journal with its note is sent to the server, and the server's id is kept as the journal's share id. */
    @Test
    public void publishSendsTheJournalToTheServer() throws Exception {
        SharePostDao[] db = new SharePostDao[1];
        // The server runs only inside try, and finally stops it even when an assertion fails.
        server.GuideServer.start();
        try {
            JournalPagerFragment pager = publish(db);
            String journal = serverJournal(pager.getContext());
            // The id the server gave the journal is the one stored as its share id.
            assertEquals(new JSONObject(journal).getInt("id"), JournalStore.getMainShareId(db[0]));
            assertTrue(journal.contains("Oslo week"));
            assertTrue(journal.contains("Ferry to Bygdoy"));
        } finally {
            server.GuideServer.stop();
        }
    }

    /** Sync: on a published journal a pull sends a new note to the server only while auto-sync is on. */
    @Test
    public void pullSyncsNewNotesWhenAutoSyncIsOn() throws Exception {
        SharePostDao[] db = new SharePostDao[1];
        server.GuideServer.start();
        try {
            JournalPagerFragment pager = publish(db);
            addNote(db[0], "n2", "Dinner at Aker Brygge");
            // With auto-sync off, a pull leaves the new note off the server.
            AppPreferences.setAutoSyncEnabled(pager.getContext(), false);
            pullToRefresh(pager);
            assertFalse(serverJournal(pager.getContext()).contains("Aker Brygge"));
            AppPreferences.setAutoSyncEnabled(pager.getContext(), true);
            pullToRefresh(pager);
            // An extra settle gives the upload time to reach the server before it is read.
            settle();
            assertTrue(serverJournal(pager.getContext()).contains("Dinner at Aker Brygge"));
        } finally {
            server.GuideServer.stop();
        }
    }
}
