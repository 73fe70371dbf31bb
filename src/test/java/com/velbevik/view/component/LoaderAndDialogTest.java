/*
 * Covers three areas against one AppCompat host activity. The first is fetching a picture from the
 * local test server into an ImageView and the pictures directory. The second is the callback order
 * of the background task helper and the cursor loader's closing of replaced cursors. The third is
 * the answers the permission and date dialogs send back to their host. The host appends every
 * dialog callback to one list in the order they arrive. The settle helper alternates main-looper
 * runs with short sleeps until a condition holds, because loaders and the picture fetch finish
 * their work on other threads.
 */
package com.velbevik.view.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import com.velbevik.TestData;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.view.fragment.dialog.DateRangeFragment;
import com.velbevik.view.fragment.dialog.PermissionDialog;
import com.velbevik.view.loader.CursorAsyncLoader;
import com.velbevik.view.task.AsyncLoader;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Pictures from the server, the loaders' hand-over rules, and the two dialogs' answers to their host. */
@RunWith(RobolectricTestRunner.class)
public class LoaderAndDialogTest {

    /**
     * Implements both dialogs' listener interfaces, so either dialog shown from it can report back
     * to it. Each callback appends its arguments in order, and a date answer adds two entries: the
     * time, then the flag.
     */
    public static class HostActivity extends AppCompatActivity
            implements PermissionDialog.DialogActionListener, DateRangeFragment.DateRangeListener {
        final List<Object> answers = new ArrayList<>();

        @Override
        public void onDialogAction(int actionId) {
            answers.add(actionId);
        }

        @Override
        public void onDateChosen(long timeMillis, boolean flag) {
            answers.add(timeMillis);
            answers.add(flag);
        }
    }

    /**
     * Built for each test instance; the dialogs below are shown through its support fragment
     * manager.
     */
    private final HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();

    /**
     * Waits for the condition at most 200 rounds of 10 ms, about two seconds. The idle after the
     * loop runs whatever the last background step posted, whether the loop ended early or timed
     * out. The caller's assertions then decide the outcome.
     */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aGuidePictureIsFetchedFromTheServerKeptAndShown() throws Exception {
        TestData.installDatabase();
        // Starts the local server and returns its base url; it is stopped in the finally block so
        // that a failing assertion does not leave it running for the next test.
        String base = server.GuideServer.start();
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // An 8 by 6 PNG, so the width read back from the shown bitmap identifies this exact
            // image.
            ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
            // Seeds the server with a PUT whose path holds the id 77 and the name opera.png, the
            // same id and name the loader gets below.
            HttpURLConnection put = (HttpURLConnection) new URL(base + "/cdn.photohost.example/img/77/original/opera.png").openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            try (OutputStream out = put.getOutputStream()) {
                out.write(png.toByteArray());
            }
            assertEquals(200, put.getResponseCode());

            ImageView view = new ImageView(host);
            PictureLoader.load(view, "opera.png", 77);
            // The fetch finishes off the main thread, so the test waits until a drawable has been
            // set on the view.
            settle(() -> view.getDrawable() != null);
            assertTrue(view.getDrawable() instanceof BitmapDrawable);
            assertEquals(8, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
            // The fetched file must also be kept in the pictures directory under its own name.
            assertTrue(new File(StoragePaths.getInstance(host).getPicturesDir(), "opera.png").isFile());

            ImageView missing = new ImageView(host);
            // Giving the view a drawable first makes the clearing visible; without it the null
            // check would pass even if nothing happened.
            missing.setImageDrawable(view.getDrawable());
            PictureLoader.load(missing, "none.png", 78); // 404: the view is emptied
            settle(() -> missing.getDrawable() == null);
            assertEquals(null, missing.getDrawable());
        } finally {
            server.GuideServer.stop();
        }
    }

    @Test
    public void loadersHandOverResultsInOrderAndCloseReplacedCursors() throws Exception {
        List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // Anonymous task whose four callbacks each append a marker. The expected order is pre,
        // background, the published progress, then post with the returned value.
        new AsyncLoader<Void, Integer, String>() {
            @Override
            public String doInBackground() {
                calls.add("background");
                publishProgress(50);
                return "result";
            }

            @Override
            public void onPreExecute() {
                calls.add("pre");
            }

            @Override
            public void onProgressUpdate(Integer... values) {
                calls.add("progress " + values[0]);
            }

            @Override
            public void onPostExecute(String result) {
                calls.add("post " + result);
            }
        }.execute();
        // Waits for exactly four entries. The list is synchronized because the background entry is
        // added from the worker thread.
        settle(() -> calls.size() == 4);
        assertEquals(List.of("pre", "background", "progress 50", "post result"), calls);

        // The installed test database has six ZPOI rows, which is the count asserted on the first
        // cursor.
        SharePostDao db = TestData.installDatabase();
        CursorAsyncLoader loader = new CursorAsyncLoader(host) {
            @Override
            public Cursor loadInBackground() {
                return db.rawQuery("SELECT ZNAME FROM ZPOI", null);
            }
        };
        List<Cursor> delivered = new ArrayList<>();
        // Every delivered cursor is kept so that the test can later check which ones the loader
        // closed.
        loader.registerListener(0, (l, data) -> delivered.add(data));
        loader.startLoading();
        settle(() -> delivered.size() == 1);
        Cursor first = delivered.get(0);
        assertEquals(6, first.getCount());
        loader.onContentChanged(); // loads again; the new cursor replaces the first
        settle(() -> delivered.size() == 2);
        // Once the replacing cursor is delivered, the earlier one must be closed, so it does not
        // stay open unreferenced.
        assertTrue(first.isClosed());
        loader.stopLoading();
        // After stopLoading and then reset, the last delivered cursor must be closed as well, so
        // no cursor from this loader stays open.
        loader.reset();
        assertTrue(delivered.get(1).isClosed());
    }

    @Test
    public void dialogsAnswerTheirHost() throws Exception {
        PermissionDialog.show(host.getSupportFragmentManager(), false, true);
        ShadowLooper.idleMainLooper();
        AlertDialog sources = (AlertDialog) ((DialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag(PermissionDialog.class.toString())).getDialog();
        ListView list = sources.getListView();
        assertEquals(3, list.getAdapter().getCount()); // library, camera, document
        // Clicking the entry at index 1 must send exactly one answer to the host: action id 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(1), host.answers);

        host.answers.clear();
        // The minimum is three days after the start: day of month 10 plus 3 gives the 13 asserted
        // below. The other show arguments are passed as they stand.
        Calendar start = Calendar.getInstance();
        start.set(2027, Calendar.MARCH, 10, 9, 30);
        Calendar min = (Calendar) start.clone();
        min.add(Calendar.DAY_OF_MONTH, 3);
        DateRangeFragment.show(host.getSupportFragmentManager(), true, start.getTimeInMillis(), false,
                min.getTimeInMillis(), -1, false);
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag(DateRangeFragment.class.toString())).getDialog();
        // The positive button is pressed without touching the picker, so the answer comes only
        // from the values the dialog was shown with.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, host.answers.size());
        Calendar chosen = Calendar.getInstance();
        chosen.setTimeInMillis((Long) host.answers.get(0));
        assertEquals(13, chosen.get(Calendar.DAY_OF_MONTH)); // held to the earliest day allowed
        assertEquals(9, chosen.get(Calendar.HOUR_OF_DAY)); // the time of the date shown first
        assertEquals(true, host.answers.get(1));
        // After answering, the dialog must have closed itself.
        assertFalse(picker.isShowing());
    }
}
