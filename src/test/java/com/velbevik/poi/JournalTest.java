/*
 * Checks journal storage against the database that TestData installs before each test. One test
 * saves two notes on the same calendar day and reads them back through the day query. The other
 * sets the main journal's privacy and checks that it reaches the upload payload together with a
 * removed entry. Both tests get the main journal through loadMainJournal(true, db), and each
 * JournalItem is tied to that journal by its localId.
 */
package com.velbevik.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import com.velbevik.TestData;
import com.velbevik.database.SharePostDao;
import com.velbevik.k.marker.JournalItem;
import com.velbevik.tools.StringUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JournalTest {

    private SharePostDao db;

    @Before
    public void setUp() throws Exception {
        db = TestData.installDatabase();
    }

    /** A note is saved into the main journal (created on first use) and listed for its day. */
    @Test
    public void noteIsSavedAndListedForItsDay() {
        JournalStore journal = JournalStore.loadMainJournal(true, db);
        JournalItem note = new JournalItem(2, journal.localId);
        note.prefix = "Walked the opera roof";
        long now = System.currentTimeMillis();
        note.setStoredTimestamp(now);
        JournalEntries.saveEntry(note, null, db);
        Calendar late = Calendar.getInstance(); // a note of the same day's last minute
        late.setTimeInMillis(now);
        late.set(Calendar.HOUR_OF_DAY, 23);
        late.set(Calendar.MINUTE, 59);
        late.set(Calendar.SECOND, 30);
        JournalItem lateNote = new JournalItem(2, journal.localId);
        lateNote.prefix = "Night tram home";
        lateNote.time = StringUtils.toLocalTime(late.getTimeInMillis(), false); // stored form, as the day query reads it
        JournalEntries.saveEntry(lateNote, null, db);

        List<String> texts = new ArrayList<>();
        // The query is keyed by now, so both notes must fall on now's calendar day; the later one
        // is at 23:59:30 of that day, which shows the day's end is still included.
        try (Cursor c = JournalEntries.queryEntriesForDayExcluding(now, null, db)) {
            while (c.moveToNext()) {
                texts.add(JournalEntries.readEntryFromCursor(c).prefix);
            }
        }
        // The expected order puts the earlier note first, so the day query lists entries by time.
        assertEquals(List.of("Walked the opera roof", "Night tram home"), texts);
        // Both notes belong to the one main journal, so the list holds a single journal.
        assertEquals(1, JournalStore.loadJournalList(db).size());
    }

    /** The privacy is read back as written and goes into the journal's upload payload with its entries. */
    @Test
    public void privacyIsReadBackAndUploadedWithTheEntries() throws Exception {
        // No main journal exists yet at this point, so there is no summary to read.
        assertNull(JournalStore.loadMainSummary(db));
        JournalStore journal = JournalStore.loadMainJournal(true, db);
        assertTrue(JournalStore.updateMainPrivacy(2, db));
        JournalStore summary = JournalStore.loadMainSummary(db);
        assertNotNull(summary);
        assertEquals(2, summary.privacy);
        assertTrue(JournalStore.hasUnsynced(db));

        JournalItem note = new JournalItem(2, journal.localId);
        note.prefix = "Fram Museum";
        note.uid = "entry-1";
        JournalEntries.saveEntry(note, null, db);
        // The entry is only marked as removed, so it still goes into the payload, carrying a
        // removed flag of true.
        JournalEntries.markRemoved("entry-1", db);
        JSONObject payload = JournalStore.getSyncDataSession(db).getJSONObject("journal");
        assertEquals(2, payload.getInt("journal_privacy"));
        JSONObject entry = payload.getJSONArray("journal_entries").getJSONObject(0);
        assertEquals("Fram Museum", entry.getString("text"));
        // The 2 passed to JournalItem comes out in the payload as the type "note".
        assertEquals("note", entry.getString("type"));
        assertTrue(entry.getBoolean("removed"));
    }
}
