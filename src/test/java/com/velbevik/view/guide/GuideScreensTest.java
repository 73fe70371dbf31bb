/*
 * Drives the guide's screens under Robolectric against the database that TestData.installDatabase
 * sets up at the start of each test: the guide home, a subject's browse list and its search, the
 * POI pager's favourite toggle, and the favourites list with its sync. Robolectric only records
 * the activities a screen starts, so each next screen is built from the intent read off the
 * previous activity's shadow. Lists load off the main thread, so every check goes through
 * settleTexts. settleTexts alternates idling the main looper with short real sleeps and collects
 * the visible texts of the window. The static helpers here are also used by the other screen tests
 * of this package.
 */
package com.velbevik.view.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.view.fragment.browse.picker.FavoritesPickerDialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import com.velbevik.TestData;
import com.velbevik.cursor.GuideLauncher;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.Poi;
import com.velbevik.view.adapter.FragmentCursorAdapter;
import com.velbevik.view.fragment.dialog2.PoiListFragment;
import com.velbevik.view.fragment.poi.detail.PlaceDetailFragment;
import com.velbevik.guides.R;
import com.velbevik.view.browse.GuideBrowserListActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The tall w360dp-h2000dp screen lets a list lay out more rows at once, so find and collect reach
 * rows further down without any scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class GuideScreensTest {

    /** The guide home lists the guide's subjects from the database. */
    @Test
    public void guideHomeShowsTheSubjects() throws Exception {
        // Installed before the activity is built, because the home reads its subjects from it
        // while being set up.
        TestData.installDatabase();
        Activity home = Robolectric.buildActivity(GuideActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)).setup().get();
        // Waiting for the Museums row means the other two subjects are asserted on a loaded list,
        // not on an empty first frame.
        List<String> texts = settleTexts(home, "Museums");
        assertTrue(texts.toString(), texts.contains("Sights") && texts.contains("Museums") && texts.contains("Food and drink"));
    }

    /** A subject row of the guide home opens its browse list: that subject's POIs show, and the search narrows them. */
    @Test
    public void subjectRowOpensItsBrowseList() throws Exception {
        TestData.installDatabase();
        Activity home = Robolectric.buildActivity(GuideActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)).setup().get();
        settleTexts(home, "Museums");
        clickText(home, "Museums");
        // clickText only idles the looper; the intent the row started is read from the home's
        // shadow, and building the list from it passes on whatever extras the row put there.
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(GuideBrowserListActivity.class.getName(), next.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(GuideBrowserListActivity.class, next).setup().get();
        List<String> texts = settleTexts(list, "Fram Museum");
        assertTrue(texts.toString(), texts.contains("Munch Museum") && texts.contains("Fram Museum"));
        // The Opera House is in the data but not among Museums, so its absence shows the list
        // holds only the tapped subject's POIs.
        assertFalse(texts.contains("Oslo Opera House"));

        // The search bar is opened by its button first, as a user would; typing lower-case "fram"
        // is then expected to match "Fram Museum", so the filter ignores case.
        list.findViewById(R.id.searchBtn).performClick();
        ((EditText) list.findViewById(R.id.searchEditText)).setText("fram");
        // With wanted null, settleTexts runs its fixed minimum of 11 rounds (i from 0 to 10),
        // which gives the filtered query time to refresh.
        texts = settleTexts(list, null);
        assertTrue(texts.toString(), texts.contains("Fram Museum"));
        assertFalse(texts.toString(), texts.contains("Munch Museum"));

        // a search that matches nothing: no rows, the "add a place" panel instead
        ((EditText) list.findViewById(R.id.searchEditText)).setText("zzzz");
        texts = settleTexts(list, null);
        assertFalse(texts.toString(), texts.contains("Fram Museum"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.searchAddPoiInListLL).getVisibility());
    }

    /** A row of the browse list opens the POI pager; its favourite toggle writes the POI's row. */
    @Test
    public void poiDetailFavouriteWritesTheRow() throws Exception {
        // The DAO is kept so the favourite flag can be read straight from ZPOI after the click.
        SharePostDao db = TestData.installDatabase();
        Activity list = openMuseumList();
        clickText(list, "Fram Museum");
        PlaceDetailFragment detail = null;
        // Up to 100 settles wait for the pager to create the detail page; findFragment returns the
        // page only once its view exists.
        for (int i = 0; i < 100 && detail == null; i++) {
            settleTexts(list, null);
            detail = findFragment(((FragmentActivity) list).getSupportFragmentManager(), PlaceDetailFragment.class);
        }
        View favourite = detail.getView().findViewById(R.id.isFavoriteTB2);
        favourite.performClick();
        settleTexts(list, null);
        // 1 in ZFAVORITE for the shown POI's row means the toggle switched the flag on.
        try (Cursor row = db.rawQuery("select ZFAVORITE from ZPOI where Z_PK=" + detail.poi.id, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
        }
    }

    /** The favourites list shows only the POIs marked favourite. */
    @Test
    public void favouritesListShowsTheFavourites() throws Exception {
        SharePostDao db = TestData.installDatabase();
        // Marked before any screen is built, so the favourites list finds the POI on its first
        // load.
        Poi.setFavorite(db, true, 5); // Fram Museum
        Activity home = Robolectric.buildActivity(GuideActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)).setup().get();
        // Opens the favourites list through the launcher rather than a home row; the intent it
        // starts is read from the home's shadow and given to GuideBrowserListActivity.
        GuideLauncher.openFavoriteList(home);
        Activity list = Robolectric.buildActivity(GuideBrowserListActivity.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        List<String> texts = settleTexts(list, "Fram Museum");
        assertTrue(texts.toString(), texts.contains("Fram Museum"));
        // Munch Museum and the Opera House exist in the data but are not favourites, so neither
        // may show.
        assertFalse(texts.toString(), texts.contains("Munch Museum") || texts.contains("Oslo Opera House"));
    }

    /** Signed in, the favourites list's "save my favorites" queues sync action 12, which uploads the favourites. */
    @Test
    public void favouritesListSyncsTheFavourites() throws Exception {
        SharePostDao db = TestData.installDatabase();
        // The finally block stops the server even when an assertion fails, so later tests do not
        // find it still running.
        server.GuideServer.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Poi.setFavorite(db, true, 5);
            Activity home = Robolectric.buildActivity(GuideActivity.class, new Intent(context, GuideActivity.class)).setup().get();
            GuideLauncher.openFavoriteList(home);
            Activity list = Robolectric.buildActivity(GuideBrowserListActivity.class,
                    Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
            settleTexts(list, "Fram Museum");
            com.velbevik.data.SignedIn.withVoyage(context, db, "fav@example.com"); // signed in while the list shows
            // This button opens a FavoritesPickerDialog, which findFragment accepts without a view
            // because it is a DialogFragment.
            list.findViewById(R.id.loadFavoriteBtn).performClick();
            settleTexts(list, null);
            FavoritesPickerDialog picker = findFragment(((FragmentActivity) list).getSupportFragmentManager(), FavoritesPickerDialog.class);
            ListView choices = (ListView) picker.getDialog().findViewById(R.id.listView);
            // Reaches JobIntentService's private static map of enqueuers by reflection; once it is
            // emptied, the next enqueue creates a new enqueuer.
            java.lang.reflect.Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((java.util.Map<?, ?>) enqueuers.get(null)).clear(); // JobIntentService keeps an earlier test's job scheduler
            choices.performItemClick(null, 1, choices.getAdapter().getItemId(1)); // Save my favorites
            // The job is looked up by the id 2862674, and its service name shows the click
            // enqueued work for AutoSyncManadgerIntentService through the JobScheduler.
            JobInfo job = Shadows.shadowOf((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(2862674);
            assertEquals(AutoSyncManadgerIntentService.class.getName(), job.getService().getClassName());

            // the queued action 12 uploads the favourites; every task succeeding is reported as status 122
            List<Integer> statuses = new ArrayList<>();
            // Listens on the action the sync reports on, keeping only reports whose rq_code is 12,
            // so reports from other actions are ignored.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).registerReceiver(new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent sent) {
                    if (sent.getIntExtra("rq_code", 0) == 12) statuses.add(sent.getIntExtra("fbMode", 0));
                }
            }, new android.content.IntentFilter("ba9.com.mtrip.guides"));
            // Runs the queued work directly on a built but unstarted service, instead of waiting
            // for the scheduler to run it.
            Robolectric.buildService(AutoSyncManadgerIntentService.class).get().onHandleWork(new Intent().putExtra("action", 12));
            // LocalBroadcastManager delivers broadcasts on the main looper, so the looper is idled
            // before the statuses are read.
            ShadowLooper.idleMainLooper();
            // Exactly one report is expected; a second report or a different status fails the
            // singleton comparison.
            assertEquals(java.util.Collections.singletonList(122), statuses);
        } finally {
            server.GuideServer.stop();
        }
    }

    /**
     * Used by the detail tests: it opens the Museums subject and waits for Fram Museum to show in
     * its list.
     */
    static Activity openMuseumList() throws Exception {
        return openList("Museums", "Fram Museum");
    }

    /** Taps the subject's row of the guide home and waits for its browse list to show `wanted`. */
    static Activity openList(String subject, String wanted) throws Exception {
        Activity home = Robolectric.buildActivity(GuideActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)).setup().get();
        // This waits for Museums whatever subject is asked for, so every caller relies on Museums
        // showing once the home has loaded.
        settleTexts(home, "Museums");
        clickText(home, subject);
        Activity list = Robolectric.buildActivity(GuideBrowserListActivity.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        settleTexts(list, wanted);
        return list;
    }

    /** The name of the place on the page the POI pager shows, once it has loaded (null if it shows none). */
    static String shownPage(FragmentActivity activity) throws InterruptedException {
        // Up to 40 rounds: each round settles, then takes the fragment registered for the
        // ViewPager's current item, and keeps looping while the pager, its adapter, the page or
        // the page's POI is still missing.
        for (int i = 0; i < 40; i++) {
            settleTexts(activity, null);
            PoiListFragment pager = findFragment(activity.getSupportFragmentManager(), PoiListFragment.class);
            ViewPager pages = pager == null ? null : pager.getView().findViewById(R.id.pager);
            Fragment page = pages == null || pages.getAdapter() == null ? null
                    : ((FragmentCursorAdapter) pages.getAdapter()).getRegisteredFragment(pages.getCurrentItem());
            if (page instanceof PlaceDetailFragment && ((PlaceDetailFragment) page).getPoi() != null) {
                return ((PlaceDetailFragment) page).getPoi().name;
            }
        }
        // If no loaded page shows after 40 rounds, the result is null.
        return null;
    }

    /**
     * Searches depth first through the manager's fragments and each one's child manager and
     * returns the first instance of type. A match counts only once its view exists, except a
     * DialogFragment, which counts at once because tests reach its content through getDialog().
     */
    static <T> T findFragment(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && (fragment.getView() != null || fragment instanceof DialogFragment)) return type.cast(fragment);
            T found = findFragment(fragment.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Climbs from the matching text view to the first ancestor that has a click listener, so
     * tapping a row's label clicks the row itself.
     */
    static void clickText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Runs the work the click posted before the caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly, so case and
     * whitespace must match; returns null when there is none.
     */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The position of the list's row that shows `title`, as a person finds it. */
    public static int position(ListView list, String title) {
        // Each row is built fresh through getView(i, null, list), so rows not laid out on screen
        // are found as well; when no row holds title, the AssertionError names it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (find(list.getAdapter().getView(i, null, list), title) != null) return i;
        }
        throw new AssertionError("no row " + title);
    }

    /** Runs the main looper while AsyncTasks work, until `wanted` shows (or 5 s); gives the shown texts. */
    static List<String> settleTexts(Activity activity, String wanted) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Cleared each round, so the result holds only what the window shows after the latest
            // idle.
            texts.clear();
            collect(activity.getWindow().getDecorView(), texts);
            // With wanted set, the loop stops on the first round that shows it, or after 100
            // rounds it returns what was last seen, leaving the caller's assertion to fail. With
            // wanted null, it always stops after round 10.
            if (wanted == null ? i >= 10 : texts.contains(wanted)) break;
            // The real sleep lets AsyncTask threads, which run outside the looper, finish before
            // the next idle delivers their results.
            Thread.sleep(50);
        }
        return texts;
    }

    static void collect(View view, List<String> texts) {
        // An invisible or gone view is skipped together with its whole subtree, so hidden panels
        // and rows never count as shown.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
