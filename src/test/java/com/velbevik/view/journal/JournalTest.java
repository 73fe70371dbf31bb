package com.velbevik.view.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.RadioGroup;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.velbevik.TestData;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.JournalStore;
import com.velbevik.view.fragment.journal.AlbumDialog;
import com.velbevik.view.fragment.journal.JournalContainerFragment;
import com.velbevik.view.fragment.journal.JournalNoteEditDialogFragment;
import com.velbevik.view.fragment.journal.JournalPagerFragment;
import com.velbevik.view.fragment.journal.JournalSettingsDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class JournalTest {

    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static JournalContainerFragment openJournal(SharePostDao[] db) throws Exception {
        db[0] = TestData.installDatabase();
        GuideTripJournalActivity activity = Robolectric.buildActivity(GuideTripJournalActivity.class).setup().get();
        settle();
        return (JournalContainerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(JournalContainerFragment.class.toString());
    }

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
        Fragment pager = container.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST");
        assertTrue(pager instanceof JournalPagerFragment);
        assertTrue(pager.isVisible());
    }

    /** The note editor saves a written note as a journal entry; an empty note saves nothing. */
    @Test
    public void noteEditorSavesANoteAndSkipsAnEmptyOne() throws Exception {
        SharePostDao[] db = new SharePostDao[1];
        JournalContainerFragment container = openJournal(db);
        FragmentManager fm = container.getChildFragmentManager();
        String entries = "SELECT COUNT(*) FROM ZJOURNALENTRY WHERE ZTEXT = ?";

        JournalNoteEditDialogFragment.showDialog(fm, null, System.currentTimeMillis());
        settle();
        JournalNoteEditDialogFragment editor = (JournalNoteEditDialogFragment) fm
                .findFragmentByTag(JournalNoteEditDialogFragment.class.toString());
        editor.getView().findViewById(R.id.saveBtn).performClick();
        settle();
        assertEquals(0, count(db[0], "SELECT COUNT(*) FROM ZJOURNALENTRY WHERE ZTYPE = 'note'"));
        assertTrue(editor.isRemoving() || !editor.isAdded());

        JournalNoteEditDialogFragment.showDialog(fm, null, System.currentTimeMillis());
        settle();
        editor = (JournalNoteEditDialogFragment) fm.findFragmentByTag(JournalNoteEditDialogFragment.class.toString());
        ((EditText) editor.getView().findViewById(R.id.noteET)).setText("Lunch at the harbour");
        editor.getView().findViewById(R.id.saveBtn).performClick();
        settle();
        assertEquals(1, count(db[0], entries, "Lunch at the harbour"));
    }

    /** Journal settings: the name typed and the privacy chosen are written and read back the same. */
    @Test
    public void settingsRenameAndPrivacyRoundTrip() throws Exception {
        SharePostDao[] db = new SharePostDao[1];
        JournalContainerFragment container = openJournal(db);
        JournalStore.loadMainJournal(true, db[0]);
        db[0].connection.execSQL("UPDATE ZJOURNAL SET ZIDSHARE = 77 WHERE ZISMAIN = 1");
        container.getView().findViewById(R.id.settingsIV).performClick();
        settle();
        JournalSettingsDialog settings = (JournalSettingsDialog) container.getChildFragmentManager()
                .findFragmentByTag(JournalSettingsDialog.class.toString());
        ((EditText) settings.getView().findViewById(R.id.yourTripNameET)).setText("Oslo week");
        RadioGroup privacy = settings.getView().findViewById(R.id.tripJournalPrivacyRG);
        privacy.check(R.id.privateJournalRB);
        settle();

        JournalStore stored = JournalStore.loadMainJournal(false, db[0]);
        assertEquals("Oslo week", stored.name);
        assertEquals(2, stored.privacy);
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
        assertEquals(0, count(db[0], "SELECT COUNT(*) FROM ZJOURNAL WHERE ZIDLOCAL = ? AND ZISMAIN = 1", localId));
    }

    /** The journal's picture viewer: a caption typed is stored on the entry; delete, once confirmed, removes it. */
    @Test
    public void pictureViewerCaptionAndDelete() throws Exception {
        SharePostDao[] db = new SharePostDao[1];
        JournalContainerFragment container = openJournal(db);
        String journal = JournalStore.loadMainJournal(true, db[0]).localId;
        db[0].connection.execSQL("INSERT INTO ZJOURNALENTRY (ZIDLOCAL, ZTYPE, ZIMAGEFILENAME, ZJOURNALIDLOCAL, ZTIME, ZCREATEDAT, ZREMOVED)"
                + " VALUES ('p1', 'picture', 'p1.jpg', ?, 1700000000000, 1700000000000, 0)", new Object[] {journal});
        AlbumDialog.showAlbum(container.getChildFragmentManager(), 0, new String[] {"p1"}, "p1");
        settle();
        AlbumDialog album = (AlbumDialog) container.getChildFragmentManager().findFragmentByTag(AlbumDialog.class.toString());
        Fragment browser = album.getChildFragmentManager().findFragmentById(R.id.fragment_container_album);

        browser.getView().findViewById(R.id.editCaptionIV).performClick();
        settle();
        Fragment caption = browser.getChildFragmentManager().getFragments().get(browser.getChildFragmentManager().getFragments().size() - 1);
        ((EditText) caption.getView().findViewById(R.id.captionET)).setText("Opera house at dusk");
        caption.getView().findViewById(R.id.saveBtn).performClick();
        settle();
        assertEquals(1, count(db[0], "SELECT COUNT(*) FROM ZJOURNALENTRY WHERE ZIDLOCAL = 'p1' AND ZTEXT = ?", "Opera house at dusk"));

        browser.getView().findViewById(R.id.deleteIV).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "OK"
        settle();
        assertEquals(0, count(db[0], "SELECT COUNT(*) FROM ZJOURNALENTRY WHERE ZIDLOCAL = 'p1' AND IFNULL(ZREMOVED, 0) = 0"));
    }
}
