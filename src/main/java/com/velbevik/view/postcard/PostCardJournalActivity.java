/*
 * Lets the user build a postcard from a Poi's own picture or from an image the user supplies, add
 * a typed message, and share the result as a Facebook photo or through an email chooser.
 * initBilling reads the intent to pick the Poi, loads its picture and wires the buttons. The
 * picture dialog and onActivityResult switch between the Poi picture (isMtripPicture) and a chosen
 * pictureUri. Both share buttons pass checkPermission first. renderPostcard then draws the
 * picture, title, credit and message onto an asset background and saves the card under fileName.
 * The email path does this on an AsyncTask and moves the saved file into MediaStore before
 * attaching it.
 */
package com.velbevik.view.postcard;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.share.ShareUtils;
import com.velbevik.database.ImageUtils;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.Poi;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventTracker;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.fragment.dialog.PermissionDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class PostCardJournalActivity extends BaseFacebookActivity implements PermissionDialog.DialogActionListener {

    /**
     * Set in initBilling. Its picture key drives the licence lookup and preview loading, and its
     * name titles both the card and the email.
     */
    Poi picture;

    private String subject;

    /**
     * Credit text drawn under the picture and appended to the email; it is blanked for the
     * creative_common value.
     */
    private String licence;

    /**
     * Name under which renderPostcard saves the card; each prepare*Share call replaces it with a
     * new random name.
     */
    private String fileName;

    /**
     * Read only while isMtripPicture is false; it is set from camera or gallery results and
     * restored from saved state.
     */
    private Uri pictureUri;

    private TextView licenceOwnerView;

    private ImageView pictureView;

    private boolean isMtripPicture;

    TextView messageView;

    private int thumbnailWidth;

    private int thumbnailHeight;

    /**
     * Bound for the longer side when downsampling a chosen image; it equals twice the 321 px
     * picture slot width used in renderPostcard.
     */
    private final int maxSize = 2 * 321;

    /**
     * Routes a permission answer. If the first result is granted, code 20 (the Facebook button's
     * action) prepares the gallery share and every other code prepares the email share. If it is
     * denied, codes 20 and 21 show a Cancel/Settings dialog about storage, and any other code goes
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ((grantResults != null) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            if (requestCode == 20) {
                prepareGalleryShare();
            } else {
                prepareEmailShare();
            }
        } else {
            if ((requestCode == 20) || (requestCode == 21)) {
                String btnCancel = getString(R.string.Cancel);

                String btnSetting = getString(R.string.Settings);

                String settingMessage = getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, getString(R.string.app_icone_name));

                showDialog(btnCancel, btnSetting, settingMessage, 1447);
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Picks a fresh random file name so each share renders to its own file, then starts the
     * Facebook share with action 305, the value shareByType renders for.
     */
    final void prepareGalleryShare() {
        fileName = UUID.randomUUID().toString() + ".png";

        shareWithFacebook(305);
    }

    /**
     * Takes a fresh file name just as the gallery path does, then builds and launches the email
     * intent off the UI thread.
     */
    final void prepareEmailShare() {
        fileName = UUID.randomUUID().toString() + ".png";

        getAccessToken();
    }

    /**
     * Runs buildEmailIntent on a background thread. A null result, caused by any exception, skips
     * the chooser and the analytics events, while postArg(143) still runs unless the activity is
     * finishing.
     */
    private void getAccessToken() {
        new AsyncTask<Void, Void, Intent>() {

            @Override
            protected final Intent doInBackground(Void... voidsNotUsed) {
                try {
                    return buildEmailIntent();
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }

            /**
             * Runs on the UI thread before {@link #doInBackground}.
             */
            @Override
            protected final void onPreExecute() {
                // Posts nothing when the activity is already closing; otherwise posts 143, which
                // onPostExecute follows with postArg(143).
                if (PostCardJournalActivity.this.isFinishing()) {
                    return;
                }
                postEmptyMessage(143);
            }

            /**
             * <p>Runs on the UI thread after {@link #doInBackground}. The
             * specified result is the value returned by {@link #doInBackground}.</p>
             * <p/>
             * <p>This method won't be invoked if the task was cancelled.</p>
             *
             * @param result The result of the operation computed by {@link #doInBackground}.
             * @see #onPreExecute
             * @see #doInBackground
             */
            @Override
            protected final void onPostExecute(Intent result) {
                if (PostCardJournalActivity.this.isFinishing()) {
                    return;
                }

                // Null means buildEmailIntent threw, so no events are logged and no chooser opens.
                if (result != null) {
                    EventTracker.logEvent("postcard", "email", -1);

                    AnalyticsTracker.trackEvent("Postcard", "Share", "Email", false, false, PostCardJournalActivity.this.getApplicationContext());

                    ShareUtils.startChooser(PostCardJournalActivity.this, result);
                }

                postArg(143);
            }

            // Renders and saves the postcard first so the fileExists check below finds it. The
            // bitmap itself is not returned, because the attachment is read back from the saved
            // file.
            private Intent buildEmailIntent() {
                renderPostcard(false);

                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                emailIntent.setType("text/html");

                final String text;
                String poiTitle;
                // A Poi built from the gallery screen has an empty name, so the selected guide's
                // name titles the email instead.
                if ((picture.name != null) && (picture.name.length() > 0)) {
                    poiTitle = picture.name;
                } else {
                    poiTitle = GuideQueries.getSelectedGuideName(SharePostDao.getInstance(getApplicationContext()));
                }

                text = getString(R.string.Postcard_from_STRING, poiTitle) + String.format("<br/><hr> %s", GuideUtils.buildDownloadLinkHtml(SharePostDao.getInstance(getApplicationContext())));

                // The licence credit is appended as a small grey span only when it is non-empty,
                // and fromHtml turns the whole body into styled text.
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, AppUtils.fromHtml(licence != null && licence.length() > 0 ? text + "<br/><span style=\"font-family:Arial, Helvetica, sans-serif;" + "font-size: 7px;font-weight: normal;color: #999;text-decoration: none;\">" + licence + "</span>" : text));

                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

                // If the rendered file is missing or cannot be decoded, the intent goes out as
                // text/html with no attachment.
                if (ImageUtils.fileExists(fileName, getApplicationContext())) {
                    Bitmap sb = ImageUtils.decodeFile(fileName, getApplicationContext());

                    if (sb != null) {
                        try {
                            // The file saved by renderPostcard sits in the images directory under
                            // fileName. It is re-encoded into a new MediaStore image row, and the
                            // original is deleted once written.
                            String oldPath = StoragePaths.getInstance(getApplicationContext()).getImagesDirectory() + "/" + fileName;

                            ContentValues values = new ContentValues();

                            values.put(MediaStore.Images.Media.TITLE, fileName);

                            values.put(MediaStore.Images.ImageColumns.BUCKET_ID, "mTrip PostCard");

                            values.put(MediaStore.Images.Media.DESCRIPTION, subject);

                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

                            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                            OutputStream outstream = getContentResolver().openOutputStream(uri);

                            // Encodes as JPEG at quality 100, matching the MIME type set above,
                            // even though fileName ends in .png.
                            sb.compress(Bitmap.CompressFormat.JPEG, 100, outstream);

                            outstream.close();

                            new File(oldPath).delete();

                            // The new MediaStore content URI becomes the attachment, and the type
                            // changes to an image type only after the write succeeds; an
                            // IOException leaves the text-only intent.
                            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

                            emailIntent.setType("image/jpg");
                        } catch (IOException e) {
                            AppUtils.logError(e, false);
                        }
                    }
                }

                return emailIntent;
            }

        }.execute();
    }

    /**
     * Composes the postcard on a bitmap made from the asset background and saves it through
     * ImageUtils.saveBitmap under fileName. It returns that bitmap only when returnBitmap is true,
     * and any exception is logged and yields null. The source picture is the Poi preview when
     * isMtripPicture is set, else pictureUri decoded with downsampling, and the default share
     * drawable if either gives nothing.
     */
    private Bitmap renderPostcard(boolean returnBitmap) {
        Bitmap result = null;
        Bitmap copy;
        try {
            Paint layerPaint = new Paint();
            layerPaint.setAntiAlias(true);

            Bitmap bs = null;
            Context context = getApplicationContext();
            if (isMtripPicture) {
                bs = ImageUtils.loadPreview(picture.picture, context);
            } else {
                if (pictureUri != null) {
                    InputStream bitmapStream = null;

                    try {
                        bitmapStream = getContentResolver().openInputStream(pictureUri);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first pass reads only the dimensions, so a large picture is never
                        // fully decoded at this point.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(bitmapStream, null, options);

                        int scale = 1;
                        // Pictures within maxSize x maxSize keep a sample size of 1.
                        if (options.outHeight > maxSize || options.outWidth > maxSize) {
                            // Takes the smallest power of two that brings the longer side to
                            // maxSize or below. For 2000 px, 642/2000 = 0.321, its log base 0.5 is
                            // about 1.64, ceil gives 2, so inSampleSize is 4 and the decode is
                            // about 500 px. For 1000 px the exponent rounds up to 1, giving 2.
                            scale = (int) Math.pow(2, Math.ceil(Math.log(maxSize / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
                        }

                        // A new Options object drops inJustDecodeBounds, so the second pass
                        // returns pixels.
                        options = new BitmapFactory.Options();
                        options.inSampleSize = scale;

                        if (bitmapStream != null) {
                            bitmapStream.close();
                        }

                        // The bounds pass consumed the first stream, so the URI is opened again
                        // for the real decode.
                        bitmapStream = getContentResolver().openInputStream(pictureUri);
                        bs = BitmapFactory.decodeStream(bitmapStream, null, options);
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }

                    if (bitmapStream != null) {
                        try {
                            bitmapStream.close();
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }
                    }
                }
            }

            // Covers a failed preview load, a null pictureUri or an image that could not be
            // decoded.
            if (bs == null) {
                bs = AppUtils.getBitmapFromResource(getResources(), R.drawable.default_share);
            }

            InputStream bitmapStream = getAssets().open("postcard_background_share.jpg", 3);

            // Everything below draws on the bitmap returned here, and that bitmap is what gets
            // saved and optionally returned.
            copy = AppUtils.copyBitmapThroughFile(BitmapFactory.decodeStream(bitmapStream));

            bitmapStream.close();

            int bgHeight = copy.getHeight();

            // Draw image
            int picWidth = 321;
            // The picture is fitted into a 321 by 290 slot on the left side of the background.
            int picHeight = 290;

            Bitmap itemBitmap = AppUtils.scaleBitmapToFit(bs, picWidth, picHeight);

            Canvas drawCanvas = new Canvas();
            drawCanvas.setBitmap(copy);

            if (itemBitmap != null) {
                int ww = itemBitmap.getWidth();
                int hh = itemBitmap.getHeight();
                // Centres the fitted picture horizontally in the slot after a 12 px margin, and
                // vertically in the background height minus 4 px at top and bottom. A 300 by 200
                // picture on a 400 px background gets left 12 + 10 = 22 and top 4 + (400 - 8 -
                // 200) / 2 = 100.
                int left = 12 + (picWidth - ww) / 2;

                int top = 4 + (bgHeight - 4 - 4 - hh) / 2;

                drawCanvas.drawBitmap(itemBitmap, left, top, layerPaint);

                // Draw poi title
                layerPaint.setColor(Color.WHITE);
                layerPaint.setTypeface(FontUtils.getTypeface(R.style.Subhead, context));
                layerPaint.setFakeBoldText(true);
                layerPaint.setTextSize(17);

                // Needs a non-null picture.name, since both measureText and drawText receive it.
                int width = (int) layerPaint.measureText(picture.name);

                // The title baseline is 6 px above the picture's bottom edge, and the title is
                // centred over the picture.
                int titleY = top + hh - 6;

                drawCanvas.drawText(picture.name, left + ww / 2 - width / 2, titleY, layerPaint);

                try {
                    System.gc();
                } catch (Exception ignored) {
                }

                // Draw picture credit
                if (isMtripPicture && licence != null) {
                    // The credit is drawn 15 px below the title baseline, aligned with the
                    // picture's left edge, and only for the Poi's own picture.
                    layerPaint.setColor(Color.GRAY);
                    layerPaint.setFakeBoldText(false);
                    layerPaint.setTextSize(9);
                    layerPaint.setTypeface(FontUtils.getTypeface(R.style.Caption2, context));

                    drawCanvas.drawText(licence, left, titleY + 15, layerPaint);
                }
            }

            // Draw message
            layerPaint.setColor(Color.parseColor("#58595B"));
            // Message rows are drawn in a fixed column at x 360 using the message typeface.
            layerPaint.setFakeBoldText(true);
            layerPaint.setTextSize(15);

            String[] messageRows = StringUtils.normalize(messageView.getText().toString()).split("\n");
            int messageRowsCount = messageRows.length;
            layerPaint.setTypeface(FontUtils.getMessageTypeface(context));

            final int xPos = 360;
            int yPos = 40;
            for (int i = 0; i < messageRowsCount && i < 20; i++) {
                // Draw on canvas
                drawCanvas.drawText(messageRows[i], xPos, yPos, layerPaint);

                // Rows are 18 px apart starting at 40, and at most 20 are drawn, so the last
                // baseline is at 40 + 19 × 18 = 382. Long lines are drawn as they are, without
                // wrapping.
                yPos += 18;
            }

            // saveBitmap takes its target name from this record. fileName must therefore already
            // hold the name chosen by a prepare*Share call, and buildEmailIntent later looks up
            // that same name.
            final DatabaseMaintenance info = new DatabaseMaintenance();

            info.fileName = fileName;

            info.isPostcard = true;

            info.prepare();

            ImageUtils.saveBitmap(info, copy, false, null, false, context);

            result = returnBitmap ? copy : null;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return result;
    }

    /**
     * Handles the picture-source dialog. Choice 2 returns to the Poi picture, and 0 and 1 start
     * the AppNavigator photo and pick flows, whose results arrive in onActivityResult. For choice
     * 2 the credit view shows only when the picture has a licence owner and its file exists. A
     * stored picture without an owner loads with the credit hidden; otherwise the default drawable
     * is shown.
     */
    @Override
    public final void onDialogAction(int actionId) {
        if (actionId == 2) {
            isMtripPicture = true;

            final SharePostDao session = SharePostDao.getInstance(getApplicationContext());

            if (DatabaseMaintenance.hasLicenceOwner(session, picture.picture) && ImageUtils.fileExists(picture.picture
                , getApplicationContext())) {
                loadPicture();

                licenceOwnerView.setVisibility(View.VISIBLE);
            } else if (DatabaseMaintenance.isPictureStored(picture.picture, session)) {
                loadPicture();

                licenceOwnerView.setVisibility(View.INVISIBLE);
            } else {
                licenceOwnerView.setVisibility(View.INVISIBLE);

                pictureView.setImageBitmap(AppUtils.getBitmapFromResource(getResources()
                    , R.drawable.default_share));
            }
        } else if (actionId == 0) {
            AppNavigator.takePhoto(this);
        } else if (actionId == 1) {
            AppNavigator.pickImageFromActivity(this);
        }
    }

    private void loadPicture() {
        PictureLoader.load(picture.picture, pictureView, true);
    }

    /**
     * Action 305, the value that prepareGalleryShare and request 91 pass to shareWithFacebook,
     * renders the card and hands the bitmap to sharePhoto. Every action, 305 included, then also
     * reaches the superclass.
     */
    @Override
    public final void shareByType(int action) {
        if (action == 305) {
            postEmptyMessage(143);

            Bitmap copy = renderPostcard(true);

            sharePhoto(copy, action);
        }

        super.shareByType(action);
    }

    /**
     * On RESULT_OK, 81 takes the image URI from the result data and 84 builds one from the path
     * stored in session under C_IMAGE_FILE_NAME_. 80 receives the text from
     * WriteYourMessageActivity, and 91 resumes the Facebook share. A cancelled 91 posts 143
     * instead, and every other result goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 81:
                    // Switching to a user image makes renderPostcard decode pictureUri and skip
                    // the licence credit.
                    isMtripPicture = false;

                    pictureUri = data.getData();

                    try {
                        // The sampled bitmap is only for display. On failure a default drawable
                        // scaled to the thumbnail size is shown, while pictureUri keeps the new
                        // value that renderPostcard decodes again.
                        pictureView.setImageDrawable(new BitmapDrawable(getResources(), AppUtils.decodeSampledBitmap(pictureUri, getApplicationContext())));

                        licenceOwnerView.setVisibility(View.INVISIBLE);
                    } catch (Exception exception) {
                        pictureView.setImageBitmap(AppUtils.scaleBitmapToFit(BitmapFactory.decodeResource(getResources(), R.drawable.default_share), thumbnailWidth, thumbnailHeight));
                    }

                    break;

                case 84:
                    isMtripPicture = false;

                    pictureUri = AppUtils.getFileUri(getApplicationContext(), new File(session.getString("C_IMAGE_FILE_NAME_", "")));

                    try {
                        pictureView.setImageDrawable(new BitmapDrawable(getResources(), AppUtils.decodeSampledBitmap(pictureUri, getApplicationContext())));

                        licenceOwnerView.setVisibility(View.INVISIBLE);
                    } catch (Exception exception) {
                        pictureView.setImageBitmap(AppUtils.scaleBitmapToFit(BitmapFactory.decodeResource(getResources(), R.drawable.default_share), thumbnailWidth, thumbnailHeight));
                    }

                    break;

                case 80:
                    if (data != null) {
                        // A null data leaves the current message unchanged.
                        messageView.setText(data.getStringExtra("mess"));
                    }

                    break;

                case 91:
                    shareWithFacebook(305);

                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 91:
                    postArg(143);

                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Releases the strings, views and Poi after the superclass teardown, clearing the image view
     * first so it no longer holds the bitmap.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        subject = null;

        licence = null;

        fileName = null;

        pictureUri = null;

        picture = null;

        licenceOwnerView = null;

        messageView = null;

        if (pictureView != null) {
            pictureView.setImageBitmap(null);

            pictureView.setImageDrawable(null);

            pictureView = null;
        }
    }

    /**
     * Sets up the screen. When is_picture is true, a Poi is built from file_name_key with an empty
     * name; otherwise the Poi is loaded by ID_POI_KEY, and if none is found the screen closes
     * before any view is bound.
     */
    @Override
    public final void initBilling(Bundle savedInstanceState) {
        super.initBilling(savedInstanceState);

        Analytics.trackScreen("Postcard-Journal");

        applyTheme(getSessionData().theme);

        setContentView(R.layout.post_card_fragment);

        findViewById(R.id.backBtn).setOnClickListener(new PostCardJournalBackClickListener(this));

        // get init data from intent
        final boolean isFromGalleryScreen = getIntent().getBooleanExtra("is_picture", false);

        // Every screen starts with the Poi's own picture; the dialog or onActivityResult can
        // switch this off later.
        isMtripPicture = true;

        // A provisional name; both share paths replace it before rendering.
        fileName = "postcard_" + UUID.randomUUID().toString() + ".png";

        if (isFromGalleryScreen) {
            picture = new Poi(-90);

            picture.name = "";

            picture.picture = getIntent().getStringExtra("file_name_key");
        } else {
            final int idPicture = getIntent().getIntExtra("ID_POI_KEY", -1);

            picture = Poi.findById(idPicture, SharePostDao.getInstance(getApplicationContext()));
        }

        // Returns before any view field or listener is set, so the activity only finishes.
        if (picture == null) {
            onBackNavigate();

            return;
        }

        subject = getString(R.string.Check_out_where_I_went_during_my_trip);

        licence = DatabaseMaintenance.getLicence(SharePostDao.getInstance(getApplicationContext()), picture.picture);

        // Blanks the credit for this licence value, compared case-insensitively.
        if ("creative_common".equalsIgnoreCase(licence)) {
            licence = "";
        }

        pictureView = findViewById(R.id.picturePostCardIV);

        licenceOwnerView = findViewById(R.id.licenceOwnerTV);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // These pixel sizes are used only to scale the fallback drawable in onActivityResult.
        thumbnailWidth = AppUtils.convertDpToPx(230, metrics);

        thumbnailHeight = AppUtils.convertDpToPx(140, metrics);

        loadPicture();

        final TextView poiName = findViewById(R.id.poiNameTV);

        // In gallery mode the name and instruction are hidden and the picture frame gets no click
        // listener, so the source dialog cannot open.
        if (isFromGalleryScreen) {
            poiName.setVisibility(View.GONE);

            findViewById(R.id.clickOnPicInstrucTV).setVisibility(View.INVISIBLE);
        } else {
            poiName.setVisibility(View.VISIBLE);

            findViewById(R.id.pictureFL).setOnClickListener(new PostCardJournalPictureClickListener(this));
        }

        final View shareFacebookBtn = findViewById(R.id.shareFacebookBtn);

        // When canSharePhoto is false, the Facebook button is hidden and never gets a listener.
        if (!canSharePhoto) {
            shareFacebookBtn.setVisibility(View.GONE);
        } else {
            shareFacebookBtn.setOnClickListener(new FacebookShareClickListener(this));
        }

        findViewById(R.id.shareBtn2).setOnClickListener(new ShareClickListener(this));

        // onSaveInstanceState skips its extra state until this view is bound, and both share paths
        // draw its current text.
        messageView = findViewById(R.id.writeYourMessageTV);
        messageView.setOnClickListener(new MessageClickListener(this));

        poiName.setText(picture.name);
    }

    @Override
    public final void onBackNavigate() {
        finish();
    }

    /**
     * Returns true only for status 1147. Status 1149 shows the Cancel/Settings storage dialog
     * through AppNavigator and returns false, and any other status returns false with no dialog.
     */
    final boolean checkPermission(int action) {
        boolean hasPermission = false;

        final int status = BaseMainMtripActivity.checkStoragePermission(action, this);

        switch (status) {
            case 1147:
                hasPermission = true;
                break;

            case 1149:
                final String btnCancel = getString(R.string.Cancel);

                final String btnSetting = getString(R.string.Settings);

                final String message = getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, getString(R.string.app_icone_name));

                AppNavigator.showProgressDialog(getSupportFragmentManager(), btnCancel, btnSetting, message, 1447, null);

                break;

            default:
                break;
        }

        return hasPermission;
    }

    /**
     * Saves the source flag, the image URI only for a user-chosen picture, and the message text.
     * Nothing extra is stored while finishing or before views are bound, and the superclass runs
     * in every case.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (isFinishing() || (messageView == null)) {
            super.onSaveInstanceState(savedInstanceState);

            return;
        }

        try {
            savedInstanceState.putBoolean("isMtripPicture", isMtripPicture);

            if (!isMtripPicture && (pictureUri != null)) {
                savedInstanceState.putString("UriPath", pictureUri.toString());
            }

            savedInstanceState.putString("your_message", messageView.getText().toString());
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            super.onSaveInstanceState(savedInstanceState);
        }
    }

    /**
     * Restores the message and the picture source. For a Poi picture, or when UriPath is missing,
     * pictureUri is left unchanged.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            messageView.setText(savedInstanceState.getString("your_message"));

            if (savedInstanceState.getBoolean("isMtripPicture")) {
                isMtripPicture = true;
            } else {
                isMtripPicture = false;

                String tempUri = savedInstanceState.getString("UriPath");

                if (tempUri != null) {
                    pictureUri = Uri.parse(tempUri);
                }
            }
        } catch (Exception exception) {
            AppUtils.logError(exception, false);
        } finally {
            super.onRestoreInstanceState(savedInstanceState);
        }
    }

    // Shows the picture source dialog; the mTrip picture option is offered only when the poi has a picture
    static void onPictureClicked(PostCardJournalActivity activity) {
        if (!activity.isFinishing()) {
            FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
            Poi picture = activity.picture;
            PermissionDialog.show(supportFragmentManager, picture != null && !StringUtils.isEmpty(picture.picture), false);
        }
    }

    /**
     * Codes 20 and 21 are the same values that select the share path in
     * onRequestPermissionsResult.
     */
    static void onFacebookShareClicked(PostCardJournalActivity activity) {
        if (activity.checkPermission(20)) {
            activity.prepareGalleryShare();
        }
    }

    static void onShareClicked(PostCardJournalActivity activity) {
        if (activity.checkPermission(21)) {
            activity.prepareEmailShare();
        }
    }

    /**
     * Sends the current text as previous_message_key with request 80. WriteYourMessageActivity
     * returns the edited text under mess, which onActivityResult writes back into messageView.
     */
    static void onMessageClicked(PostCardJournalActivity activity) {
        String message = activity.messageView.getText().toString();
        Intent intent = new Intent(activity, WriteYourMessageActivity.class);
        intent.putExtra("previous_message_key", message);
        AppNavigator.startIntentForResult(activity, false, 80, intent);
    }
}
