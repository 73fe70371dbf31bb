/*
 * Robolectric tests of the settings reached from the more screens: MorePanelListActivity's panel
 * fragment, and MoreDialogFragment shown over GuideTripJournalActivity. morePanel seeds the
 * database and returns the panel, open clicks its Settings row, row finds a RecyclerView row by
 * title, and count reads a single number through SQL. The tests check that choices survive
 * reopening through AppPreferences, the converter's arithmetic, behaviour with no active network,
 * deletion of a guide's POIs, and a progress view driven by local broadcasts. Fragments are looked
 * up by their Class.toString() tag and in a specific manager (the activity's, the panel's child
 * manager or a dialog's), so the screens under test must add them the same way.
 */
package com.velbevik.view.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.widget.ToggleButton;
import androidx.fragment.app.FragmentManager;
import com.velbevik.TestData;
import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.DownloadProgressViewFragment;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog3.UpdateSyncDialog;
import com.velbevik.view.fragment.setting.AppSettingsFragment;
import com.velbevik.view.fragment.setting.CleanDataFragment;
import com.velbevik.view.fragment.setting.CurrencyConverterDialog;
import com.velbevik.view.fragment.setting.MoreDialogFragment;
import com.velbevik.view.fragment.setting.SettingsDialogFragment;
import com.velbevik.view.journal.GuideTripJournalActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.journal.JournalTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /**
     * Seeds the database, builds the more-panel activity, settles, and returns the fragment in the
     * morePanelFragment container.
     */
    private static androidx.fragment.app.Fragment morePanel() throws Exception {
        TestData.installDatabase();
        MorePanelListActivity more = Robolectric.buildActivity(MorePanelListActivity.class).setup().get();
        JournalTest.settle();
        return more.getSupportFragmentManager().findFragmentById(R.id.morePanelFragment);
    }

    /** Opens the settings from the more panel's "Settings" row. */
    private static AppSettingsFragment open(androidx.fragment.app.Fragment panel) throws Exception {
        row(panel.getView().findViewById(R.id.recyclerViewList), panel.getString(R.string.Settings)).performClick();
        JournalTest.settle();
        // Settings are added to the panel's child fragment manager, not the activity's, so the
        // lookup goes there.
        return (AppSettingsFragment) panel.getChildFragmentManager().findFragmentByTag(AppSettingsFragment.class.toString());
    }

    /** Unit, home currency and language chosen in the settings are stored and shown again on reopening. */
    @Test
    public void unitCurrencyAndLanguageArePersisted() throws Exception {
        androidx.fragment.app.Fragment panel = morePanel();
        android.app.Activity activity = panel.getActivity();
        AppSettingsFragment settings = open(panel);
        // The language is read before any change so the later comparison can show the language
        // button stored a different locale.
        String language = AppPreferences.getLocale(activity).getLanguage();
        settings.getView().findViewById(R.id.secondTB).performClick();
        settings.getView().findViewById(R.id.nextHomeCurrencyBtn).performClick();
        // The currency is read after one step forward, so on reopening it must show this value,
        // not the starting one.
        String currency = ((TextView) settings.getView().findViewById(R.id.homeCurrencyTV)).getText().toString();
        settings.getView().findViewById(R.id.nextLanguageBtn).performClick();
        JournalTest.settle();

        assertFalse(AppPreferences.isMetricDistance(activity));
        assertNotEquals(language, AppPreferences.getLocale(activity).getLanguage());
        // Dismissing and reopening builds fresh views, so what they show must come from stored
        // preferences rather than leftover view state.
        settings.dismiss();
        JournalTest.settle();
        settings = open(panel);
        assertTrue(((ToggleButton) settings.getView().findViewById(R.id.secondTB)).isChecked());
        assertEquals(currency, ((TextView) settings.getView().findViewById(R.id.homeCurrencyTV)).getText().toString());
    }

    /** The more panel's converter turns an amount in the home currency (USD) into the guide's currency (NOK at 10.5), and back once switched. */
    @Test
    public void converterConvertsTheTypedAmount() throws Exception {
        androidx.fragment.app.Fragment panel = morePanel();
        row(panel.getView().findViewById(R.id.recyclerViewList), panel.getString(R.string.Currency_Converter)).performClick();
        JournalTest.settle();
        // The converter dialog sits on the activity's fragment manager, unlike the settings, which
        // the panel's child manager holds.
        android.view.View view = panel.getActivity().getSupportFragmentManager()
                .findFragmentByTag(CurrencyConverterDialog.class.toString()).getView();
        // Typing 1 then 0 enters 10; at 10.5 that converts to 10 × 10.5 = 105.00.
        view.findViewById(R.id.number1IV).performClick();
        view.findViewById(R.id.number0IV).performClick();
        assertEquals("105.00", ((TextView) view.findViewById(R.id.convertorResultTV)).getText().toString());
        // After switching direction, 10 / 10.5 = 0.952…, shown with two decimals as 0.95.
        view.findViewById(R.id.switchConverterIV).performClick();
        assertEquals("0.95", ((TextView) view.findViewById(R.id.convertorResultTV)).getText().toString());
    }

    /**
     * Only bound positions have view holders, so for each adapter position it scrolls there and
     * forces an exact 1000x2000 measure and layout before asking for the holder. A null holder or
     * a missing itemTitleTV is skipped. It returns the whole itemView so a click reaches the row's
     * listener, and throws AssertionError, failing the test, when no title matches.
     */
    private static android.view.View row(androidx.recyclerview.widget.RecyclerView rows, String title) {
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            rows.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 1000, 2000);
            androidx.recyclerview.widget.RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(i);
            TextView label = holder == null ? null : holder.itemView.findViewById(R.id.itemTitleTV);
            if (label != null && title.equals(label.getText().toString())) return holder.itemView;
        }
        throw new AssertionError("no row " + title);
    }

    /** The more dialog: "Settings" opens the settings; "Restore purchased" without network shows the connection message and opens nothing. */
    @Test
    public void moreDialogOpensSettingsAndChecksTheConnection() throws Exception {
        TestData.installDatabase();
        GuideTripJournalActivity activity = Robolectric.buildActivity(GuideTripJournalActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        // showDialog adds the fragment to fm; settling lets that transaction run before the lookup
        // by tag.
        MoreDialogFragment.showDialog(fm);
        JournalTest.settle();
        MoreDialogFragment more = (MoreDialogFragment) fm.findFragmentByTag(MoreDialogFragment.class.toString());
        androidx.recyclerview.widget.RecyclerView rows = more.getView().findViewById(R.id.recyclerViewList);

        row(rows, activity.getString(R.string.Settings)).performClick();
        JournalTest.settle();
        // The settings dialog opened from the more dialog is added to the more dialog's child
        // fragment manager.
        assertTrue(more.getChildFragmentManager().findFragmentByTag(SettingsDialogFragment.class.toString()).isAdded());

        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection before Restore purchased is
        // clicked.
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        row(rows, activity.getString(R.string.Restore_purchased)).performClick();
        JournalTest.settle();
        // Offline, nothing must be started.
        assertEquals(null, org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // The message is read from android.R.id.message, where the standard alert dialog puts its
        // text.
        assertEquals(activity.getString(R.string.To_restore_your_purchased_guides_you_need_to_be_connected_to_the_internet),
                ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
    }

    /** Delete guide data, from the more dialog: offline no purchased-guide list can be had (the in-app config is not read), so the empty notice shows; the confirmed delete of a guide removes its POIs and says "Done". */
    @Test
    public void deleteGuideDataRemovesTheGuidesPois() throws Exception {
        // The DAO returned by installDatabase is kept so POI rows can be counted directly.
        com.velbevik.database.SharePostDao db = TestData.installDatabase();
        GuideTripJournalActivity activity = Robolectric.buildActivity(GuideTripJournalActivity.class).setup().get();
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The network is cut before the dialog opens, so the purchased-guide list cannot load and
        // the empty view shows.
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        FragmentManager fm = activity.getSupportFragmentManager();
        MoreDialogFragment.showDialog(fm);
        JournalTest.settle();
        MoreDialogFragment more = (MoreDialogFragment) fm.findFragmentByTag(MoreDialogFragment.class.toString());
        row(more.getView().findViewById(R.id.recyclerViewList), activity.getString(R.string.Delete_guides_and_maps)).performClick();
        JournalTest.settle();
        CleanDataFragment clean = (CleanDataFragment) more.getChildFragmentManager().findFragmentByTag(CleanDataFragment.class.toString());
        assertEquals(android.view.View.VISIBLE, clean.getView().findViewById(R.id.emptyView).getVisibility());

        String pois = "SELECT COUNT(*) FROM ZPOI WHERE ZCITY = 1";
        // Confirming that city 1 has POIs first keeps the later count of 0 from passing on data
        // that was never there.
        assertTrue(count(db, pois) > 0);
        // The confirmation callback is called directly with these arguments instead of through a
        // confirm dialog.
        clean.onDialogConfirmed(955, "oslo", null);
        JournalTest.settle();
        assertEquals(0, count(db, pois));
        // The toast text is read from the messageTV of its custom view.
        assertEquals(activity.getString(R.string.Done), ((TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView().findViewById(R.id.messageTV)).getText().toString());
    }

    /** The more panel's update row opens the sync screen, whose download progress shows the download's steps and offers support on an error. */
    @Test
    public void downloadProgressFollowsTheDownload() throws Exception {
        androidx.fragment.app.Fragment panel = morePanel();
        row(panel.getView().findViewById(R.id.recyclerViewList), panel.getString(R.string.Update_Content___Sync)).performClick();
        JournalTest.settle();
        androidx.fragment.app.Fragment sync = panel.getChildFragmentManager().findFragmentByTag(UpdateSyncDialog.class.toString());
        androidx.fragment.app.Fragment progress = sync.getChildFragmentManager().findFragmentByTag(DownloadProgressViewFragment.class.toString());
        // The progress view stays hidden until the first broadcast arrives.
        assertEquals(android.view.View.GONE, progress.getView().getVisibility());
        // Local broadcasts are delivered in-process; each settle lets the registered receivers run
        // before the assertions.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(panel.getContext());
        // The action and extras are the ones the progress view's receiver reads; the array carries
        // the values sent with this progress update.
        broadcasts.sendBroadcast(new Intent("ba1.com.mtrip.guides").putExtra("fbMode", 124)
                .putExtra("BRODCAST_INFO_INTENT", new double[] {4, 2.5, 2048}));
        JournalTest.settle();
        assertEquals(android.view.View.VISIBLE, progress.getView().getVisibility());
        assertEquals(panel.getString(R.string.Downloading_your_OFFLINE_travel_guide______),
                ((TextView) progress.getView().findViewById(R.id.infoDlTV)).getText().toString());

        // A second broadcast with a different fbMode and a bundle title hides the progress view
        // and adds a MessageDialog to the progress fragment's child manager.
        broadcasts.sendBroadcast(new Intent("ba1.com.mtrip.guides").putExtra("fbMode", 121).putExtra("BRODCAST_INFO_BUNDLE_TITLE", "Oslo"));
        JournalTest.settle();
        assertEquals(android.view.View.GONE, progress.getView().getVisibility());
        assertTrue(progress.getChildFragmentManager().findFragmentByTag(MessageDialog.class.toString()).isAdded());
    }

    /**
     * Returns the first column of the first row, or -1 when the query yields no rows; the finally
     * block closes the cursor even if reading it throws.
     */
    private static int count(com.velbevik.database.SharePostDao db, String sql) {
        android.database.Cursor cursor = db.rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }
}
