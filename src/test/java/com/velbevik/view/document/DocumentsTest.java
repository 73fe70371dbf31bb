package com.velbevik.view.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.velbevik.TestData;
import com.velbevik.api.DocumentApi;
import com.velbevik.data.SignedIn;
import com.velbevik.database.SharePostDao;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.guides.R;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.document.GuideDocumentsFragment;
import com.velbevik.view.fragment.pdf.PdfViewerFragment;
import com.velbevik.view.journal.GuideTripJournalActivity;
import com.velbevik.view.journal.JournalTest;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    private static RecyclerView list(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Trip documents: the stored index is listed with its names; with no index the empty notice shows and edit is hidden. */
    @Test
    public void documentsAreListedFromTheIndex() throws Exception {
        TestData.installDatabase();
        GuideTripJournalActivity host = Robolectric.buildActivity(GuideTripJournalActivity.class).setup().get();
        FragmentManager fm = host.getSupportFragmentManager();
        GuideDocumentsFragment.launch(fm, false);
        JournalTest.settle();
        GuideDocumentsFragment documents = (GuideDocumentsFragment) fm.findFragmentByTag(GuideDocumentsFragment.class.getName());
        assertEquals(View.VISIBLE, documents.getView().findViewById(R.id.noDocumentLL).getVisibility());
        assertEquals(View.GONE, documents.getView().findViewById(R.id.editBtnTV).getVisibility());
        documents.dismiss();

        File index = new File(StoragePaths.getInstance(host).getIndexPath(-1));
        index.getParentFile().mkdirs();
        StringUtils.writeFile(index.getAbsolutePath(), "[{\"id\":5,\"url\":\"https://cdn.guideapp.example/documents/5/ferry.pdf\","
                + "\"name\":\"Ferry ticket\",\"description\":\"Oslo-Kiel\"},{\"id\":6,\"name\":\"No url, not listed\"}]");
        GuideDocumentsFragment.launch(fm, false);
        JournalTest.settle();
        documents = (GuideDocumentsFragment) fm.findFragmentByTag(GuideDocumentsFragment.class.getName());
        RecyclerView rows = list(documents.getView());
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Ferry ticket", ((TextView) rows.getChildAt(0).findViewById(R.id.nameTV)).getText().toString());
        assertEquals(View.VISIBLE, documents.getView().findViewById(R.id.editBtnTV).getVisibility());
    }
    private static int status(String base, String url) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(base + "/" + url.replaceFirst("^https://", "")).openConnection();
        try {
            return get.getResponseCode();
        } finally {
            get.disconnect();
        }
    }

    /** Trip documents: in edit mode the user's own documents are deleted at the server (one already gone there counts as deleted) and dropped from the index and the list. */
    @Test
    public void deleteFromTheListRemovesItAtTheServer() throws Exception {
        SharePostDao db = TestData.installDatabase();
        String base = server.GuideServer.start();
        try {
            GuideTripJournalActivity host = Robolectric.buildActivity(GuideTripJournalActivity.class).setup().get();
            SignedIn.withVoyage(host, db, "docs@mail.example");
            File pdf = new File(host.getCacheDir(), "ferry.pdf");
            StringUtils.writeFile(pdf.getAbsolutePath(), "%PDF-1.4 ticket");
            assertEquals(201, DocumentApi.uploadDocument("Ferry ticket", pdf, host).statusCode);
            JSONObject uploaded = new JSONObject(new String(new URL(base + "/www.guideservice.example/get_voyage").openStream().readAllBytes(), "UTF-8"))
                    .getJSONObject("voyage").getJSONArray("documents").getJSONObject(0);
            assertEquals(200, status(base, uploaded.getString("url")));
            File index = new File(StoragePaths.getInstance(host).getIndexPath(-1));
            index.getParentFile().mkdirs();
            JSONObject gone = new JSONObject(uploaded.toString()).put("id", 9999).put("url", "https://cdn.guideapp.example/documents/9999/old.pdf");
            StringUtils.writeFile(index.getAbsolutePath(), "[" + uploaded + "," + gone + "]");

            FragmentManager fm = host.getSupportFragmentManager();
            GuideDocumentsFragment.launch(fm, false);
            JournalTest.settle();
            GuideDocumentsFragment documents = (GuideDocumentsFragment) fm.findFragmentByTag(GuideDocumentsFragment.class.getName());
            documents.getView().findViewById(R.id.editBtnTV).performClick();
            RecyclerView rows = list(documents.getView());
            for (int left = 1; left >= 0; left--) { // the one already gone from the server (404) counts as deleted, with no error shown
                rows.measure(0, 0);
                rows.layout(0, 0, 1000, 2000);
                View row = rows.getChildAt(left);
                assertEquals(View.VISIBLE, row.findViewById(R.id.deleteBtn).getVisibility());
                row.findViewById(R.id.waitingDeleteBtn).performClick();
                for (int i = 0; i < 20 && StringUtils.readSession(index).length() > left; i++) JournalTest.settle();
                JournalTest.settle();
                assertEquals(left, StringUtils.readSession(index).length());
                assertEquals(documents.getDialog(), org.robolectric.shadows.ShadowDialog.getLatestDialog());
            }
            assertEquals(404, status(base, uploaded.getString("url")));
            assertEquals(0, StringUtils.readSession(index).length());
            assertEquals(0, rows.getAdapter().getItemCount());
        } finally {
            server.GuideServer.stop();
        }
    }

    /**
     * Open from the list: a PDF row opens the documents pager on it, whose page is the PDF viewer for the stored file. A file
     * that can't be opened as a PDF is deleted (so that the next opening downloads it again) and no page is shown.
     */
    @Test
    public void pdfRowOpensTheViewerWhichDropsAnUnreadableFile() throws Exception {
        TestData.installDatabase();
        GuideTripJournalActivity host = Robolectric.buildActivity(GuideTripJournalActivity.class).setup().get();
        File index = new File(StoragePaths.getInstance(host).getIndexPath(-1));
        index.getParentFile().mkdirs();
        StringUtils.writeFile(index.getAbsolutePath(), "[{\"id\":5,\"url\":\"https://cdn.guideapp.example/documents/5/ferry.pdf\",\"name\":\"Ferry ticket\"}]");
        File stored = new File(StoragePaths.getInstance(host).getDownloadDir(), "doc_5");
        stored.getParentFile().mkdirs();
        StringUtils.writeFile(stored.getAbsolutePath(), "not a PDF");
        FragmentManager fm = host.getSupportFragmentManager();
        GuideDocumentsFragment.launch(fm, false);
        JournalTest.settle();
        RecyclerView rows = list(fm.findFragmentByTag(GuideDocumentsFragment.class.getName()).getView());
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        rows.getChildAt(0).performClick();

        android.content.Intent opened = org.robolectric.Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(GuideVoyageDocumentsActivity.class.getName(), opened.getComponent().getClassName());
        GuideVoyageDocumentsActivity pages = Robolectric.buildActivity(GuideVoyageDocumentsActivity.class, opened).setup().get();
        JournalTest.settle();
        PdfViewerFragment viewer = null;
        for (androidx.fragment.app.Fragment page : pages.getSupportFragmentManager().getFragments()) {
            if (page instanceof PdfViewerFragment) viewer = (PdfViewerFragment) page;
        }
        assertEquals(stored.getParent(), viewer.getArguments().getString("path"));
        assertEquals("doc_5", viewer.getFileName());
        for (int i = 0; i < 10 && stored.exists(); i++) JournalTest.settle();
        assertFalse(stored.exists());
        assertEquals(null, ((androidx.viewpager.widget.ViewPager) viewer.getView().findViewById(R.id.pdfViewPager)).getAdapter());
    }
}
