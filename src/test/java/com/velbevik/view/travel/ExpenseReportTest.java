/*
 * Robolectric tests of sending the expense report from the expenses list dialog to a local test
 * server. Before each test, S3Uploader's static client is cleared, a fresh user signs up and a
 * voyage is created from the voyage-loading activity. addExpense puts an expense both on the
 * server and in the local ZEXPENSE table. sendReport presses the list dialog's Send button,
 * answers the address prompt and polls until a snackbar appears; each test compares its text with
 * the success or error message.
 */
package com.velbevik.view.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import com.velbevik.TestData;
import com.velbevik.api.ExpenseApi;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.S3Uploader;
import com.velbevik.view.fragment.expenses.ExpensesListDialog;
import java.lang.reflect.Field;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The expenses screen's e-mail report. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseReportTest {
    /**
     * The application context is used for API calls, the database and preferences; the activity is
     * used only for the UI.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private GuideLoadVoyageActivity activity;

    @Before
    public void start() throws Exception {
        Field client = S3Uploader.class.getDeclaredField("client"); // kept across tests, with an earlier server's address
        client.setAccessible(true);
        // The field is static, so the object argument is null. Clearing it keeps an earlier test's
        // client from being reused.
        client.set(null, null);
        TestData.installDatabase();
        server.GuideServer.start();
        // System.nanoTime makes the address unique on each run, so repeated sign-ups do not
        // collide on the server.
        TravelTest.signUp(context, "report" + System.nanoTime() + "@example.org");
        activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        TravelTest.createVoyage(activity, "Lyon");
    }

    @After
    public void stopServer() {
        server.GuideServer.stop();
    }

    /** An expense on the server and its row on the device (ZVOYAGEID -1: the screen's current voyage). */
    private JSONObject addExpense(JSONObject fields) throws Exception {
        // The server answers with the created expense; its id links the local row written below to
        // it.
        JSONObject created = new JSONObject(ExpenseApi.createExpense(-1, fields, context).body);
        // Values follow the column list: server id, the signed-in user's id, amount, vendor,
        // receipt path, and the current time as the date. optString gives an empty string when
        // vendor or receipt is absent.
        SharePostDao.getInstance(context).execSQL("INSERT INTO ZEXPENSE (ZIDMTRIP, ZVOYAGEID, ZUSERID, ZAMOUNT, ZVENDOR, ZRECEIPTPATH, ZDATE)"
                + " VALUES (?, -1, ?, ?, ?, ?, ?)", new String[] {created.getString("id"), String.valueOf(AppPreferences.getUserId(context)),
                fields.getString("amount"), fields.optString("vendor"), fields.optString("receipt"), String.valueOf(System.currentTimeMillis())});
        return created;
    }

    /** Opens the list, presses Send and answers the address prompt; returns the list once its snackbar shows the outcome. */
    private DialogFragment sendReport(String email) throws Exception {
        ExpensesListDialog.show(activity.getSupportFragmentManager());
        TravelTest.settle(30);
        DialogFragment list = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ExpensesListDialog.class.toString());
        View send = list.getView().findViewById(R.id.waitingSendBtn);
        assertTrue(send.isEnabled()); // a total to report
        send.performClick();
        TravelTest.settle(10);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The prompt's text field has no known id, so the first EditText in its view tree is used.
        EditText address = findEditText(prompt.getWindow().getDecorView());
        address.setText(email);
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The send goes to the server, so this polls up to 200 times for the snackbar, which shows
        // on success and on error alike.
        for (int i = 0; i < 200 && snackbar(list) == null; i++) TravelTest.settle(1);
        return list;
    }

    /**
     * Depth-first search of a view tree; returns null when the tree holds no EditText.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static String snackbar(DialogFragment dialog) {
        // The snackbar shows in the dialog's own window, so that window's decor view is searched
        // rather than the activity's.
        return snackbar(dialog.getDialog().getWindow().getDecorView());
    }

    private static String snackbar(View view) {
        // Matched by the Material library's id for a snackbar's message view; the first match in
        // depth-first order is returned.
        if (view instanceof TextView && view.getId() == com.google.android.material.R.id.snackbar_text) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = snackbar(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Without receipts the report goes at once to the address typed, which is kept for next time. */
    @Test
    public void expenseReportIsSentToTheAddressTyped() throws Exception {
        addExpense(new JSONObject().put("amount", 20.0).put("vendor", "Cafe"));
        DialogFragment list = sendReport("boss@example.org");
        assertEquals(context.getString(R.string.The_expense_report_has_been_sent), snackbar(list));
        // The typed address must be stored under this preference key so it can be offered for the
        // next report.
        assertEquals("boss@example.org", AppPreferences.getInstance(context).readStringPersistent("KY_EX_T_S_DATA", ""));
    }

    /** A report the server refuses (no valid address) shows the error instead. */
    @Test
    public void refusedReportShowsTheError() throws Exception {
        addExpense(new JSONObject().put("amount", 5.0).put("vendor", "Bus"));
        // Text that is not an address, which the server refuses.
        DialogFragment list = sendReport("not an address");
        assertEquals(context.getString(R.string.There_was_an_error_while_sending_your_expense_report), snackbar(list));
    }
}
