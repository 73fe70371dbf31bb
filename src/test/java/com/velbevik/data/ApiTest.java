/*
 * Exercises the app's Api classes for items of a signed-in user's voyage against
 * server.GuideServer: transports, expenses with their e-mail report, documents, and journals. Each
 * test sets up the database, starts the server and signs in through SignedIn.withVoyage, then
 * checks the status codes and JSON bodies that come back. Later calls use ids read from earlier
 * answers, so each test's steps must run in their written order.
 */
package com.velbevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import com.velbevik.TestData;
import com.velbevik.api.DocumentApi;
import com.velbevik.api.ExpenseApi;
import com.velbevik.api.JournalApi;
import com.velbevik.api.TransportApi;
import com.velbevik.database.SharePostDao;
import com.velbevik.http.ApiResponse;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /**
     * Stops the server after every test, also one that failed.
     */
    @After
    public void stopServer() {
        server.GuideServer.stop();
    }

    /** Transports, expenses (with the e-mail report) and documents of the user's voyage, through the app's Api classes. */
    @Test
    public void transportsExpensesDocuments() throws Exception {
        SharePostDao db = TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // The voyage id that the update and delete calls below are made for.
        int voyage = SignedIn.withVoyage(context, db, "items@mail.example");

        ApiResponse<String> transport = TransportApi.createTransport(context, new JSONObject("{\"transport_type\":\"train\",\"from\":\"Oslo S\"}"));
        assertEquals(201, transport.statusCode);
        // The id the server assigned, used by the update and both deletes that follow.
        int transportId = new JSONObject(transport.body).getInt("id");
        assertEquals(200, TransportApi.updateTransport(context, new JSONObject("{\"from\":\"Bergen\"}"), voyage, transportId).statusCode);
        assertEquals(200, TransportApi.deleteTransport(context, voyage, transportId).statusCode);
        // For transport id 0 TransportApi.deleteTransport gives null rather than a response.
        assertNull(TransportApi.deleteTransport(context, voyage, 0));

        assertEquals(201, ExpenseApi.createExpense(voyage, new JSONObject("{\"amount\":120.5,\"currency\":\"NOK\"}"), context).statusCode);
        // Without an amount the server answers 422, and the listing below still counts only the
        // first expense.
        assertEquals(422, ExpenseApi.createExpense(voyage, new JSONObject("{\"currency\":\"NOK\"}"), context).statusCode);
        ApiResponse<String> list = ExpenseApi.listExpenses(voyage, context);
        assertEquals(1, new JSONObject(list.body).getJSONArray("expenses").length());
        ApiResponse<String> report = ExpenseApi.sendExpensesByEmail(voyage, "boss@mail.example", "en", context);
        // The report total equals the one stored amount, 120.5.
        assertEquals(120.5, new JSONObject(report.body).getDouble("total"), 0.001);

        // A file in the app's cache directory; its bytes only need to exist for the upload.
        File pdf = new File(context.getCacheDir(), "ticket.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        ApiResponse<String> uploaded = DocumentApi.uploadDocument("Ticket", pdf, context);
        assertEquals(201, uploaded.statusCode);
        // An unknown document id comes back as a 404 response, not as null.
        assertEquals(404, DocumentApi.deleteDocument(context, voyage, 999999).statusCode);
    }

    /** Journals created, listed, updated and deleted for the logged-in traveler. */
    @Test
    public void journals() throws Exception {
        SharePostDao db = TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // The voyage id is not needed: journals belong to the logged-in traveler.
        SignedIn.withVoyage(context, db, "journal@mail.example");

        ApiResponse<String> created = JournalApi.createJournal(context, new JSONObject("{\"title\":\"Day one\"}"));
        assertEquals(201, created.statusCode);
        int id = new JSONObject(created.body).getInt("id");
        assertEquals(200, JournalApi.updateJournal(id, new JSONObject("{\"title\":\"Day 1\"}"), context).statusCode);
        // Reading the journal after the update gives the new title.
        assertEquals("Day 1", new JSONObject(JournalApi.getJournal(id, context).body).getString("title"));
        assertEquals(1, new JSONObject(JournalApi.getJournals(context).body).getJSONArray("journals").length());
        assertEquals(200, JournalApi.deleteJournal(id, context).statusCode);
        // Once deleted, the same id answers 404.
        assertEquals(404, JournalApi.getJournal(id, context).statusCode);
    }
}
