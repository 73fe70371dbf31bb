/*
 * Tests three widget helpers on a bare activity. For the waiting button: its task callbacks, the
 * thread they run on and its enabled state. For the cursor pager: how it clamps its start index,
 * steps with the previous and next views, and creates and destroys pages. For the recycler
 * adapter: how it maps adapter positions to cursor rows once section headers are added. Each test
 * feeds hand-built MatrixCursor rows or a recording task, then reads the component's public state,
 * so every expected number follows from those inputs.
 */
package com.velbevik.view.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.velbevik.view.component.adapter.RecyclerCursorAdapter;
import com.velbevik.view.component.pager.CursorPagerAdapter;
import com.velbevik.view.component.police.WaitingButton;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The task states of the waiting button and the paging of the cursor adapters. */
@RunWith(RobolectricTestRunner.class)
public class ComponentTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own activity as
     * the context for its views and button.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Records, in order, each callback the button makes. The list is synchronized and the result
     * and worker fields are volatile because doInBackground runs on a thread other than the one
     * the test reads from.
     */
    private static final class RecordingTask implements WaitingButton.WaitingTask<String> {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final boolean canStart;
        volatile String result;
        volatile Thread worker;

        RecordingTask(boolean canStart) {
            this.canStart = canStart;
        }

        @Override
        public boolean canStart() {
            return canStart;
        }

        @Override
        public void onTaskStarted() {
            calls.add("started");
        }

        @Override
        public String doInBackground() {
            // Kept so that the test can prove the work ran on a thread other than the test's own.
            worker = Thread.currentThread();
            calls.add("background");
            return "done";
        }

        @Override
        public boolean onTaskFinished(String result) {
            this.result = result;
            calls.add("finished");
            // Returning true is what the test pairs with the button ending up disabled after the
            // task.
            return true;
        }
    }

    @Test
    public void theWaitingButtonRunsItsTaskInOrderOnlyWhenItMayStart() throws Exception {
        WaitingButton button = new WaitingButton(activity);
        RecordingTask refused = new RecordingTask(false);
        button.setWaitingTask(refused);
        // With canStart false, the click must neither enter the loading state nor call any
        // callback of the task.
        button.performClick();
        assertFalse(button.isLoading());
        assertTrue(refused.calls.isEmpty());

        RecordingTask task = new RecordingTask(true);
        button.setWaitingTask(task);
        button.performClick();
        assertTrue(button.isLoading());
        // Waits up to 100 rounds, 20 ms apart, and runs main-looper work each round so the finish
        // callback can run there; it stops as soon as the result is set.
        for (int i = 0; i < 100 && task.result == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(List.of("started", "background", "finished"), task.calls);
        assertEquals("done", task.result);
        assertNotEquals(Thread.currentThread(), task.worker);
        assertFalse(button.isLoading());
        assertFalse(button.isEnabled()); // the task said it is done for good
    }

    @Test
    public void thePagerPagesOverTheCursorRows() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "ZFILENAME"});
        cursor.addRow(new Object[]{1, "a.jpg"});
        cursor.addRow(new Object[]{2, "b.jpg"});
        cursor.addRow(new Object[]{3, "c.jpg"});
        View previous = new View(activity);
        View next = new View(activity);
        // Three rows with a start index of 5: the pager clamps it to the last row, index 2, and
        // disables the next view because no row follows.
        CursorPagerAdapter viewer = new CursorPagerAdapter(cursor, previous, next, 5, "ZFILENAME");
        assertEquals(3, viewer.getCount());
        assertEquals(2, viewer.getCurrentIndex()); // past the end: the last row
        assertEquals("c.jpg", viewer.getCurrentFileName());
        assertFalse(next.isEnabled());
        previous.performClick();
        previous.performClick();
        // Starting from index 2, two clicks reach index 0. The third click leaves the index there,
        // previous is then disabled, and next is enabled again.
        previous.performClick(); // already on the first row
        assertEquals(0, viewer.getCurrentIndex());
        assertEquals("a.jpg", viewer.getCurrentFileName());
        assertFalse(previous.isEnabled());
        assertTrue(next.isEnabled());

        // This overload gets only the cursor. bindView stores column 1, the file name, as the
        // view's tag, so the page built for position 1 can be told apart by its tag.
        CursorPagerAdapter pages = new CursorPagerAdapter(cursor) {
            @Override
            public void bindView(View view, Cursor row) {
                view.setTag(row.getString(1));
            }
        };
        FrameLayout container = new FrameLayout(activity);
        View page = (View) pages.instantiateItem(container, 1);
        assertEquals("b.jpg", page.getTag());
        assertTrue(pages.isViewFromObject(page, page));
        // Destroying the item must remove its view from the container it was added to, which
        // leaves the container empty.
        pages.destroyItem(container, 1, page);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void theRecyclerAdapterPlacesSectionHeadersAndFindsTheirRows() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "ZSUBJECT"});
        // The subject ids group the six rows into three runs: rows 0 to 2, rows 3 to 4, and row 5.
        int[] subjects = {1, 1, 1, 2, 2, 3};
        for (int i = 0; i < subjects.length; i++) {
            cursor.addRow(new Object[]{i, subjects[i]});
        }
        RecyclerCursorAdapter<RecyclerView.ViewHolder> adapter = new RecyclerCursorAdapter<RecyclerView.ViewHolder>(cursor, 2) {
            @Override
            public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor row, int position) {
            }

            @Override
            public long getHeaderId(Cursor row) {
                return row.getInt(1);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ViewHolder(new TextView(parent.getContext()));
            }

            @Override
            public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
                return onCreateViewHolder(parent, VIEW_TYPE_SECTION);
            }

            @Override
            public void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            }
        };
        SparseArray<RecyclerCursorAdapter.SectionInfo> sections = new SparseArray<>();
        // Entries are keyed by section order, and their first values are the run lengths 3, 2 and
        // 1 of the subject ids above.
        sections.put(0, new RecyclerCursorAdapter.SectionInfo(3, 0)); // as GuideBrowserFragment builds them
        sections.put(1, new RecyclerCursorAdapter.SectionInfo(2, 4));
        sections.put(2, new RecyclerCursorAdapter.SectionInfo(1, 7));
        adapter.setSectioned(true);
        adapter.setSections(sections);

        // Read together, the assertions give this layout: position 0 is the top header, 1 a
        // section header, 2 to 4 rows 0 to 2, 5 a header, 6 to 7 rows 3 to 4, 8 a header and 9 row
        // 5.
        assertEquals(1 + 3 + 6, adapter.getItemCount()); // top header, section headers, rows
        assertEquals(RecyclerCursorAdapter.VIEW_TYPE_HEADER, adapter.getItemViewType(0));
        assertTrue(adapter.isHeader(5));
        assertFalse(adapter.isHeader(6));
        assertEquals(3, adapter.toDataPosition(6)); // the first row of subject 2
        assertEquals(5, adapter.toDataPosition(9));
        // Position 7 is cursor row 4, whose section header sits at position 5. It is the second
        // row of its section, so its position in the section is 1 and its header id is subject 2.
        assertEquals(5, adapter.getHeaderIndex(7));
        assertEquals(2, adapter.getItemHeaderId(7));
        assertEquals(1, adapter.getPositionInSection(7));
        assertEquals(3, adapter.getItemHeaderId(9));
    }
}
