/*
 * Robolectric tests that open PostCardActivity for POI 1 after TestData.installDatabase seeds the
 * database, then drive it by clicks. One test hands the message editor's result back to the
 * postcard by hand. The other two click share and capture, through a stream registered on the
 * shadow content resolver, the image the activity writes to a media-store URI. JournalTest.settle
 * follows each step that starts deferred work, so the views and started activities reflect it
 * before the assertions run. openPostcardWithStorage grants write-storage permission before the
 * activity is built, because the sharing tests need it.
 */
package com.velbevik.view.postcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.velbevik.TestData;
import com.velbevik.guides.R;
import com.velbevik.view.journal.JournalTest;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PostCardTest {

    /** Composing a postcard: the message written in the editor comes back onto the card. */
    @Test
    public void messageWrittenInTheEditorIsShownOnTheCard() throws Exception {
        // The database must be in place before the activity is built, because setup() below runs
        // its creation against it.
        TestData.installDatabase();
        // The intent asks for POI 1 with the is_picture extra false, the same extras
        // openPostcardWithStorage uses.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PostCardActivity.class)
                .putExtra("ID_POI_KEY", 1).putExtra("is_picture", false);
        PostCardActivity postcard = Robolectric.buildActivity(PostCardActivity.class, open).setup().get();
        // setup() has already run create, start and resume; settling lets work posted during them
        // finish before the click.
        JournalTest.settle();
        postcard.findViewById(R.id.writeYourMessageTV).performClick();
        // The click must start the editor for a result, and request keeps the intent it used so
        // the result can be routed back.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(postcard).getNextStartedActivityForResult();
        assertEquals(WriteYourMessageActivity.class.getName(), request.intent.getComponent().getClassName());

        // The editor is built from the very intent the postcard sent, so it sees whatever extras
        // the postcard attached.
        WriteYourMessageActivity editor = Robolectric.buildActivity(WriteYourMessageActivity.class, request.intent).setup().get();
        ((EditText) editor.findViewById(R.id.messageET)).setText("Greetings from the fjord");
        editor.findViewById(R.id.sendBtn).performClick();
        ShadowActivity shadowEditor = Shadows.shadowOf(editor);
        assertEquals(Activity.RESULT_OK, shadowEditor.getResultCode());

        // Robolectric does not pass results between separately built activities, so the editor's
        // code and result intent are fed to the postcard here; request.intent lets the shadow
        // match them to the pending request.
        Shadows.shadowOf(postcard).receiveResult(request.intent, shadowEditor.getResultCode(), shadowEditor.getResultIntent());
        JournalTest.settle();
        // The clicked prompt view is also where the returned message is displayed, so its text is
        // asserted.
        assertEquals("Greetings from the fjord", ((TextView) postcard.findViewById(R.id.writeYourMessageTV)).getText().toString());
    }

    /** Sharing the card by e-mail offers the postcard mail (subject, "Postcard from" the POI) with the rendered card attached, through the chooser. */
    @Test
    public void emailShareAttachesTheRenderedCard() throws Exception {
        PostCardActivity postcard = openPostcardWithStorage();
        // the media store's file for the first picture inserted (Robolectric has no media provider)
        android.net.Uri picture = android.net.Uri.parse("content://media/external/images/media/1");
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // Bytes the activity writes to that URI land in jpeg, so the rendered card can be
        // inspected afterwards.
        Shadows.shadowOf(postcard.getContentResolver()).registerOutputStream(picture, jpeg);
        postcard.findViewById(R.id.shareBtn2).performClick();
        // Sharing finishes later than one settle, so the loop settles and polls up to 20 times
        // until a started activity appears.
        Intent chooser = null;
        for (int i = 0; i < 20 && chooser == null; i++) {
            JournalTest.settle();
            chooser = Shadows.shadowOf(postcard).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(postcard.getString(R.string.Check_out_where_I_went_during_my_trip), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // startsWith because the mail body goes on after the formatted "Postcard from" line.
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
                .startsWith(postcard.getString(R.string.Postcard_from_STRING, "Oslo Opera House")));
        assertEquals(picture, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/jpg", send.getType());
        assertEquals((byte) 0xFF, jpeg.toByteArray()[0]); // the card, as JPEG
        // 0xFF followed by 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xD8, jpeg.toByteArray()[1]);
    }

    /** A photo picked from the gallery fills the card's picture frame, with the POI's name at its foot. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedPhotoFillsTheFrameWithTheNameAtItsFoot() throws Exception {
        PostCardActivity postcard = openPostcardWithStorage();
        // A 1280x960 photo is 4:3, so fitting it to 320 px wide scales by 4 to 240 px high, which
        // gives the 30 to 270 span used below.
        Bitmap photo = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the activity decodes exactly the red pixels drawn here.
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The supplier builds a new stream on each open, so the activity can read the URI more
        // than once and start from its first byte each time.
        Shadows.shadowOf(postcard.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        postcard.findViewById(R.id.pictureFL).performClick();
        JournalTest.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // the photo library
        // Choosing the library starts a picker for a result; answering it with the picked URI as
        // data stands in for the user's choice.
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(postcard).getNextStartedActivityForResult();
        Shadows.shadowOf(postcard).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Clearing the queue keeps the picker's intent from ending the polling loop below before
        // the share has started.
        Shadows.shadowOf(postcard).clearNextStartedActivities();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Same media-store URI as in the email test: the first image inserted.
        Shadows.shadowOf(postcard.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), jpeg);
        postcard.findViewById(R.id.shareBtn2).performClick();
        // The loop condition consumes started activities and stops once the share's chooser has
        // been started.
        for (int i = 0; i < 20 && Shadows.shadowOf(postcard).getNextStartedActivity() == null; i++) {
            JournalTest.settle();
        }
        Bitmap card = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        // The 321x290 frame starts 12 px from the left; the photo, fitted to 320x240, spans y 30 to 270.
        assertTrue(Color.red(card.getPixel(20, 150)) > 200 && Color.green(card.getPixel(20, 150)) < 60);
        // Row y 258 lies inside the photo's lower band; the red photo has almost no blue, so only
        // the white letters of the name raise the count.
        int white = 0;
        for (int x = 100; x < 245; x++) {
            white += Color.blue(card.getPixel(x, 258)) > 150 ? 1 : 0; // the name's white letters on the red photo
        }
        assertTrue(white > 10);
    }

    /** The postcard of POI 1, with the storage permission that sharing the card needs. */
    private static PostCardActivity openPostcardWithStorage() throws Exception {
        TestData.installDatabase();
        // The permission is granted on the application before the activity is built, so it is in
        // place when share is clicked.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PostCardActivity.class)
                .putExtra("ID_POI_KEY", 1).putExtra("is_picture", false);
        PostCardActivity postcard = Robolectric.buildActivity(PostCardActivity.class, open).setup().get();
        JournalTest.settle();
        return postcard;
    }
}
