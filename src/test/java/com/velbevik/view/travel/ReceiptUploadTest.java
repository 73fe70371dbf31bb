/*
 * Runs the expense report flow end to end under Robolectric against the local server from
 * server.GuideServer. It signs an account up, makes a main voyage, records one expense both on the
 * server and in the local ZEXPENSE table, and writes a receipt file under the folder StoragePaths
 * gives for that expense. The test then opens the expenses list, sends the report to the address
 * typed into the prompt, and waits for the confirmation snackbar. Last, it downloads receipts.zip
 * from the server to check that the receipt was packed into it.
 */
package com.velbevik.view.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import com.velbevik.TestData;
import com.velbevik.api.ExpenseApi;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.S3Uploader;
import com.velbevik.view.fragment.expenses.ExpensesListDialog;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Receipt upload (needs gson on the test classpath: TransferUtility reads its options with it). */
@RunWith(RobolectricTestRunner.class)
public class ReceiptUploadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        // Runs after each test, failed ones included, so the server started inside the test does
        // not stay up for the next one.
        server.GuideServer.stop();
    }

    /** With a receipt on the device, the report zips the receipts, uploads them to the bucket, then sends the report. */
    @Test
    public void receiptsAreUploadedBeforeTheReport() throws Exception {
        // Setting the static field to null drops a client cached by an earlier test; set(null,
        // null) works here only because the field is static.
        Field client = S3Uploader.class.getDeclaredField("client"); // kept across tests, with an earlier server's address
        client.setAccessible(true);
        client.set(null, null);
        TestData.installDatabase();
        // The returned base URL is kept to fetch the uploaded zip at the end.
        String base = server.GuideServer.start();
        TravelTest.signUp(context, "receipts@example.org");
        GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        TravelTest.createVoyage(activity, "Lyon");
        int owner = AppPreferences.getUserId(context);
        // The voyage id -1 is also used in the ZEXPENSE row, the receipt folder and the zip URL
        // below, so all four must change together.
        JSONObject expense = new JSONObject(ExpenseApi.createExpense(-1, new JSONObject().put("amount", 42.0).put("vendor", "Hotel")
                .put("receipt", "receipts/" + owner + "/hotel.jpg").put("receipt_name", "hotel.jpg"), context).body);
        // Mirrors the server's expense locally, keyed by the server's id in ZIDMTRIP, with the
        // same receipt path as sent to the API, so the list has a row pointing at the file written
        // next.
        SharePostDao.getInstance(context).execSQL("INSERT INTO ZEXPENSE (ZIDMTRIP, ZVOYAGEID, ZUSERID, ZAMOUNT, ZRECEIPTPATH, ZDATE)"
                + " VALUES (?, -1, ?, 42, ?, ?)", new String[] {expense.getString("id"), String.valueOf(owner),
                "receipts/" + owner + "/hotel.jpg", String.valueOf(System.currentTimeMillis())});
        // Only the file name matters later: the zip entry is checked by name, not by content.
        File receipt = new File(StoragePaths.getInstance(context).receiptFilePath(-1, expense.getInt("id")), "hotel.jpg");
        receipt.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(receipt)) {
            out.write("jpeg bytes".getBytes());
        }

        ExpensesListDialog.show(activity.getSupportFragmentManager());
        // Each settle round idles the main looper and sleeps 30 ms, so 30 rounds give the list
        // about 0.9 s to load.
        TravelTest.settle(30);
        DialogFragment list = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ExpensesListDialog.class.toString());
        list.getView().findViewById(R.id.waitingSendBtn).performClick();
        TravelTest.settle(10);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((android.view.ViewGroup) prompt.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("boss@example.org");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls for at most 200 rounds (about 6 s of sleep) and stops as soon as a snackbar text
        // appears.
        for (int i = 0; i < 200 && ExpenseReportTest.snackbar(list) == null; i++) TravelTest.settle(1);

        assertEquals(context.getString(R.string.The_expense_report_has_been_sent), ExpenseReportTest.snackbar(list));
        // The path is built from the signed-up user's id and voyage -1; the archive must have an
        // entry whose name ends with the receipt's file name.
        try (InputStream in = new URL(base + "/cdn.company.example/user_pictures/" + owner + "/voyages/-1/receipts.zip").openStream();
             ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry = zip.getNextEntry();
            assertNotNull(entry);
            assertTrue(entry.getName(), entry.getName().endsWith("hotel.jpg"));
        }
    }
}
