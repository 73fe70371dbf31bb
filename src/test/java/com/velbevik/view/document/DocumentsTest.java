/*
 * Tests the trip documents screen inside the journal activity, mostly against the local test
 * server. It lists documents from the stored index file and deletes them in edit mode. It opens
 * PDF and picture rows in the documents pager, adds pictures from the camera and from a stub
 * gallery provider, and shows a transport card's two sides full screen. The index is a JSON array
 * at the path getIndexPath(-1) returns: tests write it to set what the screen lists, and read it
 * back to see what the screen changed. Helpers find the fragment's RecyclerView, lay it out so
 * rows exist as child views, and wrap the add and upload steps.
 */
package com.velbevik.view.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.velbevik.TestData;
import com.velbevik.api.DocumentApi;
import com.velbevik.api.TransportApi;
import com.velbevik.data.SignedIn;
import com.velbevik.database.SharePostDao;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.guides.R;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.document.DocumentDialog;
import com.velbevik.view.fragment.document.GuideDocumentsFragment;
import com.velbevik.view.fragment.document.album.AlbumDialog;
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

    /**
     * Depth-first search of the view tree that returns the first RecyclerView found, or null if
     * there is none. A null here makes the caller's next call on the list fail.
     */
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
        // The first launch happens before any index file exists, so only the empty notice and the
        // hidden edit button are checked.
        TestData.installDatabase();
        GuideTripJournalActivity host = Robolectric.buildActivity(GuideTripJournalActivity.class).setup().get();
        FragmentManager fm = host.getSupportFragmentManager();
        GuideDocumentsFragment.launch(fm, false);
        JournalTest.settle();
        GuideDocumentsFragment documents = (GuideDocumentsFragment) fm.findFragmentByTag(GuideDocumentsFragment.class.getName());
        assertEquals(View.VISIBLE, documents.getView().findViewById(R.id.noDocumentLL).getVisibility());
        assertEquals(View.GONE, documents.getView().findViewById(R.id.editBtnTV).getVisibility());
        // Dismissed so that the second launch builds a new fragment, which reads the index written
        // below.
        documents.dismiss();

        File index = new File(StoragePaths.getInstance(host).getIndexPath(-1));
        index.getParentFile().mkdirs();
        // Two entries: id 5 has a url; id 6 has none. The count of 1 asserted below shows that
        // entries without a url are left out.
        StringUtils.writeFile(index.getAbsolutePath(), "[{\"id\":5,\"url\":\"https://cdn.guideapp.example/documents/5/ferry.pdf\","
                + "\"name\":\"Ferry ticket\",\"description\":\"Oslo-Kiel\"},{\"id\":6,\"name\":\"No url, not listed\"}]");
        GuideDocumentsFragment.launch(fm, false);
        JournalTest.settle();
        documents = (GuideDocumentsFragment) fm.findFragmentByTag(GuideDocumentsFragment.class.getName());
        RecyclerView rows = list(documents.getView());
        // Measuring and laying out gives the list a size, so its rows exist as child views that
        // can be read.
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
            // Sets up a signed-in user with a voyage before the upload, which must answer 201.
            SignedIn.withVoyage(host, db, "docs@mail.example");
            File pdf = new File(host.getCacheDir(), "ferry.pdf");
            StringUtils.writeFile(pdf.getAbsolutePath(), "%PDF-1.4 ticket");
            assertEquals(201, DocumentApi.uploadDocument("Ferry ticket", pdf, host).statusCode);
            // Reads the voyage back from the server to get the uploaded document's id and url as
            // the server stored them.
            JSONObject uploaded = new JSONObject(new String(new URL(base + "/www.guideservice.example/get_voyage").openStream().readAllBytes(), "UTF-8"))
                    .getJSONObject("voyage").getJSONArray("documents").getJSONObject(0);
            // The uploaded file is reachable at the server before the delete.
            assertEquals(200, status(base, uploaded.getString("url")));
            File index = new File(StoragePaths.getInstance(host).getIndexPath(-1));
            index.getParentFile().mkdirs();
            // A copy of the real entry with id 9999 and a url the server never stored, so deleting
            // it hits the missing case.
            JSONObject gone = new JSONObject(uploaded.toString()).put("id", 9999).put("url", "https://cdn.guideapp.example/documents/9999/old.pdf");
            // The index holds the real document first and the missing one second.
            StringUtils.writeFile(index.getAbsolutePath(), "[" + uploaded + "," + gone + "]");

            FragmentManager fm = host.getSupportFragmentManager();
            GuideDocumentsFragment.launch(fm, false);
            JournalTest.settle();
            GuideDocumentsFragment documents = (GuideDocumentsFragment) fm.findFragmentByTag(GuideDocumentsFragment.class.getName());
            // Turning on edit mode is what makes each row's delete control visible.
            documents.getView().findViewById(R.id.editBtnTV).performClick();
            RecyclerView rows = list(documents.getView());
            for (int left = 1; left >= 0; left--) { // the one already gone from the server (404) counts as deleted, with no error shown
                rows.measure(0, 0);
                rows.layout(0, 0, 1000, 2000);
                // Deletes from the last row back to the first: the missing entry at position 1
                // goes first, then the real one at 0, so the row still to be deleted keeps its
                // position as the list shrinks.
                View row = rows.getChildAt(left);
                assertEquals(View.VISIBLE, row.findViewById(R.id.deleteBtn).getVisibility());
                row.findViewById(R.id.waitingDeleteBtn).performClick();
                // Polls up to 20 rounds until the index on disk has shrunk to the number of
                // entries left; one more settle then runs any work still pending before the
                // checks.
                for (int i = 0; i < 20 && StringUtils.readSession(index).length() > left; i++) JournalTest.settle();
                JournalTest.settle();
                assertEquals(left, StringUtils.readSession(index).length());
                // The latest dialog must still be the documents dialog itself, so no error dialog
                // has opened on top of it.
                assertEquals(documents.getDialog(), org.robolectric.shadows.ShadowDialog.getLatestDialog());
            }
            // The real document is now gone from the server as well as from the index and the
            // list.
            assertEquals(404, status(base, uploaded.getString("url")));
            assertEquals(0, StringUtils.readSession(index).length());
            assertEquals(0, rows.getAdapter().getItemCount());
        } finally {
            server.GuideServer.stop();
        }
    }

    /** The index's one document (id 5, at this url), stored as these bytes, opened from the list: the documents pager. */
    private static GuideVoyageDocumentsActivity openFromTheList(String url, byte[] stored) throws Exception {
        TestData.installDatabase();
        GuideTripJournalActivity host = Robolectric.buildActivity(GuideTripJournalActivity.class).setup().get();
        File index = new File(StoragePaths.getInstance(host).getIndexPath(-1));
        index.getParentFile().mkdirs();
        StringUtils.writeFile(index.getAbsolutePath(), "[{\"id\":5,\"url\":\"" + url + "\",\"name\":\"Ferry ticket\"}]");
        // Writes the given bytes as doc_5 in the download directory; the PDF test below expects
        // that same name for id 5.
        File file = new File(StoragePaths.getInstance(host).getDownloadDir(), "doc_5");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), stored);
        FragmentManager fm = host.getSupportFragmentManager();
        GuideDocumentsFragment.launch(fm, false);
        JournalTest.settle();
        RecyclerView rows = list(fm.findFragmentByTag(GuideDocumentsFragment.class.getName()).getView());
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        // Clicking the row must start the documents pager. Robolectric records the started intent
        // without launching it, so the test builds the activity from that intent itself.
        rows.getChildAt(0).performClick();

        android.content.Intent opened = org.robolectric.Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(GuideVoyageDocumentsActivity.class.getName(), opened.getComponent().getClassName());
        GuideVoyageDocumentsActivity pages = Robolectric.buildActivity(GuideVoyageDocumentsActivity.class, opened).setup().get();
        JournalTest.settle();
        return pages;
    }

    /**
     * Open from the list: a PDF row opens the documents pager on it, whose page is the PDF viewer for the stored file. A file
     * that can't be opened as a PDF is deleted (so that the next opening downloads it again) and no page is shown.
     */
    @Test
    public void pdfRowOpensTheViewerWhichDropsAnUnreadableFile() throws Exception {
        // The stored bytes are not a PDF, which takes the viewer down the path that drops the
        // file.
        GuideVoyageDocumentsActivity pages = openFromTheList("https://cdn.guideapp.example/documents/5/ferry.pdf", "not a PDF".getBytes("UTF-8"));
        File stored = new File(StoragePaths.getInstance(pages).getDownloadDir(), "doc_5");
        PdfViewerFragment viewer = null;
        for (androidx.fragment.app.Fragment page : pages.getSupportFragmentManager().getFragments()) {
            if (page instanceof PdfViewerFragment) viewer = (PdfViewerFragment) page;
        }
        // The viewer's path argument is the directory, while its file name is kept separately as
        // doc_5.
        assertEquals(stored.getParent(), viewer.getArguments().getString("path"));
        assertEquals("doc_5", viewer.getFileName());
        // Deletion happens after the page opens, so the test waits up to 10 settles for the file
        // to go away.
        for (int i = 0; i < 10 && stored.exists(); i++) JournalTest.settle();
        assertFalse(stored.exists());
        // The pager has no adapter, which is how the test sees that no page was shown.
        assertEquals(null, ((androidx.viewpager.widget.ViewPager) viewer.getView().findViewById(R.id.pdfViewPager)).getAdapter());
    }

    /** Open from the list: a picture row's page shows the stored picture in the zoomable view. */
    @Test
    public void pictureRowShowsTheZoomablePicture() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A real 40 by 30 PNG from the platform's own encoder, so the zoomable view gets bytes
        // that decode to a picture.
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        GuideVoyageDocumentsActivity pages = openFromTheList("https://cdn.guideapp.example/documents/5/ticket.png", png.toByteArray());
        it.sephiroth.android.library.imagezoom.ImageViewTouch picture = null;
        for (androidx.fragment.app.Fragment page : pages.getSupportFragmentManager().getFragments()) {
            if (page instanceof GuideVoyageDocumentsActivity.PhotoFragment) picture = page.getView().findViewById(R.id.picturePIV);
        }
        // The picture loads after the page opens, so the test waits up to 10 settles for a
        // drawable to appear.
        for (int i = 0; i < 10 && picture.getDrawable() == null; i++) JournalTest.settle();
        assertNotNull(picture.getDrawable());
    }

    /** The gallery's media provider as a picked image's uri answers it: the image's file on disk. */
    public static final class Gallery extends android.content.ContentProvider {
        /**
         * Set by the test before the provider is registered. It is static because Robolectric
         * creates the provider instance from the class.
         */
        static String file;

        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with one row whose DATA column is the set file path, whatever the
         * uri, columns or selection.
         */
        @Override public android.database.Cursor query(android.net.Uri uri, String[] columns, String where, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {android.provider.MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {file});
            return cursor;
        }
        @Override public String getType(android.net.Uri uri) { return "image/jpeg"; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String where, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String where, String[] args) { return 0; }
    }

    /** Picks the add button's source (0 library, 1 camera) and returns the request the screen starts. */
    private static org.robolectric.shadows.ShadowActivity.IntentForResult addFrom(GuideDocumentsFragment documents, int source) throws Exception {
        documents.getView().findViewById(R.id.bmb).performClick();
        JournalTest.settle();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, source, source);
        return org.robolectric.Shadows.shadowOf(documents.getActivity()).getNextStartedActivityForResult();
    }

    /** Answers the picker with the result, names the document in the create dialog and uploads it; returns the list's first row name. */
    private static String upload(GuideDocumentsFragment documents, org.robolectric.shadows.ShadowActivity.IntentForResult request, android.content.Intent result, String name) throws Exception {
        org.robolectric.Shadows.shadowOf(documents.getActivity()).receiveResult(request.intent, android.app.Activity.RESULT_OK, result);
        JournalTest.settle();
        // Takes the newest child fragment of the documents fragment to be the create dialog that
        // the result opened.
        androidx.fragment.app.Fragment create = documents.getChildFragmentManager().getFragments().get(documents.getChildFragmentManager().getFragments().size() - 1);
        ((android.widget.EditText) create.getView().findViewById(R.id.fileNameTV)).setText(name);
        create.getView().findViewById(R.id.createWaitingBtn).performClick();
        // Waits up to 10 settles for the create dialog to remove itself after the upload.
        for (int i = 0; i < 10 && create.isAdded(); i++) JournalTest.settle();
        RecyclerView rows = list(documents.getView());
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        // Reads the name from the last laid-out row, which is where each upload is asserted to
        // appear.
        return ((TextView) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.nameTV)).getText().toString();
    }

    /** Add from the camera, then from the gallery: each picture is uploaded under the name typed, kept by the server and listed. */
    @Test
    public void cameraAndGalleryPicturesAreUploadedAndListed() throws Exception {
        SharePostDao db = TestData.installDatabase();
        String base = server.GuideServer.start();
        try {
            GuideTripJournalActivity host = Robolectric.buildActivity(GuideTripJournalActivity.class).setup().get();
            SignedIn.withVoyage(host, db, "camera@mail.example");
            // Permissions are granted before a source is picked; the camera choice below must then
            // start a capture request straight away.
            org.robolectric.Shadows.shadowOf(host.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            FragmentManager fm = host.getSupportFragmentManager();
            GuideDocumentsFragment.launch(fm, false);
            JournalTest.settle();
            GuideDocumentsFragment documents = (GuideDocumentsFragment) fm.findFragmentByTag(GuideDocumentsFragment.class.getName());

            org.robolectric.shadows.ShadowActivity.IntentForResult camera = addFrom(documents, 1);
            assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
            // The screen is expected to have created a file whose name starts with camera_ in the
            // storage directory before the capture starts. The test then fills that file in
            // itself.
            File[] photos = new File(StoragePaths.getInstance(host).getDirectory()).listFiles((dir, name) -> name.startsWith("camera_"));
            StringUtils.writeFile(photos[0].getAbsolutePath(), "JPEG museum pass"); // what the camera app does
            // A camera result carries no data intent here, so null is passed as the result.
            assertEquals("Museum pass", upload(documents, camera, null, "Museum pass"));

            org.robolectric.shadows.ShadowActivity.IntentForResult gallery = addFrom(documents, 0);
            assertEquals("android.intent.action.GET_CONTENT", gallery.intent.getAction());
            File picked = new File(host.getCacheDir(), "bus_map.jpg");
            StringUtils.writeFile(picked.getAbsolutePath(), "JPEG bus map");
            Gallery.file = picked.getAbsolutePath();
            // Registers the stub under the authority media, so the content uri passed below
            // resolves to it.
            Robolectric.setupContentProvider(Gallery.class, "media");
            assertEquals("Bus map", upload(documents, gallery, new android.content.Intent().setData(android.net.Uri.parse("content://media/external/images/media/7")), "Bus map"));

            JSONObject voyage = new JSONObject(new String(new URL(base + "/www.guideservice.example/get_voyage").openStream().readAllBytes(), "UTF-8"));
            // The server lists documents in upload order: the camera picture first, the gallery
            // picture second.
            assertEquals("Museum pass", voyage.getJSONObject("voyage").getJSONArray("documents").getJSONObject(0).getString("name"));
            assertEquals("Bus map", voyage.getJSONObject("voyage").getJSONArray("documents").getJSONObject(1).getString("name"));
        } finally {
            server.GuideServer.stop();
        }
    }

    /** Card front/back: the picked transport's card opens its sides; a tap shows the back (2nd of 2) or the front (1st) full screen. */
    @Test
    public void cardSidesOpenFullScreen() throws Exception {
        SharePostDao db = TestData.installDatabase();
        server.GuideServer.start();
        try {
            GuideTripJournalActivity host = Robolectric.buildActivity(GuideTripJournalActivity.class).setup().get();
            SignedIn.withVoyage(host, db, "card@mail.example");
            // Creates a flight transport that has a virtual card at the server and takes its id
            // for the dialog below.
            int flight = new JSONObject(TransportApi.createTransport(host, new JSONObject("{\"transport_type\":\"flight\",\"has_virtual_card\":true}")).body).getInt("id");
            // as GuideVoyageActivity opens the segment picked in the card picker
            DocumentDialog.showSegmentDocument(host.getSupportFragmentManager(), flight, "transport", "Oslo - Bergen", "randm.emjpg", null, null, true, true);
            androidx.fragment.app.Fragment sides = null;
            // The sides fragment appears in the dialog's child fragment manager only after some
            // settling, so the lookup is repeated up to 10 times.
            for (int i = 0; i < 10 && sides == null; i++) {
                JournalTest.settle();
                DocumentDialog dialog = (DocumentDialog) host.getSupportFragmentManager().findFragmentByTag(DocumentDialog.class.getName());
                sides = dialog.getChildFragmentManager().findFragmentById(R.id.fragment_container_document);
            }
            // The back side is tapped before the front; after each tap the album dialog is looked
            // up again by its tag.
            for (Object[] side : new Object[][] {{R.id.pictureBackIV, "2/2"}, {R.id.pictureFrontIV, "1/2"}}) {
                sides.getView().findViewById((Integer) side[0]).performClick();
                JournalTest.settle();
                AlbumDialog album = (AlbumDialog) sides.getChildFragmentManager().findFragmentByTag(AlbumDialog.class.toString());
                // The full-screen page is the fragment in the album dialog's own child container,
                // and it carries the photo counter.
                View full = album.getChildFragmentManager().findFragmentById(R.id.fragment_container_album).getView();
                assertEquals(side[1], ((TextView) full.findViewById(R.id.titleNumberOfPhotos)).getText().toString());
            }
        } finally {
            server.GuideServer.stop();
        }
    }
}
