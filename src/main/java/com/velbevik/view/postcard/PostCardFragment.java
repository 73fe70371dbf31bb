/*
 * Composes a postcard image from a POI picture or a user-chosen photo plus a typed message, then
 * shares it through an email chooser or a Facebook photo share, or records it for later when that
 * share cannot go ahead. onCreate reads the mode and preview size, onViewCreated wires the
 * buttons, and a background task in onActivityCreated loads the POI, subject and caption that
 * later steps read. renderPostCard draws everything onto a background asset and saves it as
 * pictureFileName. Permission replies, picker results and dialog choices return through
 * onRequestPermissionsResult, onActivityResult and onDialogAction, keyed by shared integer request
 * codes.
 */
package com.velbevik.view.postcard;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.share.ShareUtils;
import com.velbevik.database.ImageUtils;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Postcard;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventTracker;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseShareFragment;
import com.velbevik.view.fragment.dialog.PermissionDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class PostCardFragment extends
        BaseShareFragment implements PermissionDialog.DialogActionListener
{
    /**
     * Smallest longer side kept when choosing the decode sample size for a user-picked
     * picture. It matches the width of the picture slot on the card.
     */
    private final int maxPictureSize = 321;

    private TextView licenceOwnerText;
    private TextView poiNameText;
    /**
     * Package-visible so openWriteMessage can read it; its text is the message renderPostCard
     * draws onto the card, one line per newline.
     */
    TextView writeMessageText;
    /**
     * Set by the loader task in onActivityCreated, so it is null until that finishes or when the
     * POI lookup yields nothing; showPictureSourceDialog reads it directly.
     */
    Poi poi;
    /**
     * Taken from the is_picture extra in onCreate. In picture mode the POI is a placeholder built
     * from a file name and the picture slot gets no click listener.
     */
    private boolean isPictureMode;
    private String subject;
    private String caption;
    /**
     * Name under which renderPostCard saves the card. The loader sets a postcard_ prefixed random
     * name; the email and Facebook entry points replace it with a fresh random .png name before
     * each render.
     */
    private String pictureFileName;
    /**
     * Content URI of the photo the user picked or produced; renderPostCard decodes it only while
     * usingDefaultPicture is false.
     */
    private Uri pictureUri;
    private ImageView pictureView;
    /**
     * Preview size in pixels, computed in onCreate from 230 by 140 dp; used to decode the POI
     * picture and the fallback image shown in pictureView.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * True means the card uses the POI picture; set in onCreate and by dialog choice 2, cleared
     * when a photo result for 81 or 84 arrives.
     */
    private boolean usingDefaultPicture;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // 12 guards openTripGeniusForResult with the camera permission, 81 guards image picking
        // with storage, and 20 and 21 guard the Facebook and email shares. Each denial shows a
        // Cancel/Settings dialog, with id 1446 for camera and 1447 for storage.
        switch (requestCode)
        {
            case 12:
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    AppNavigator.openTripGeniusForResult(this);
                }
                else
                {
                    final BaseMtripActivity activity = (BaseMtripActivity) getActivity();
                    activity.showDialog(getString(R.string.Cancel),
                            getString(R.string.Settings),
                            getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                            1446);
                }
                break;

            case 81:
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    AppNavigator.pickImageFromFragment(this);
                }
                else
                {
                    final BaseMtripActivity activity = (BaseMtripActivity) getActivity();
                    activity.showDialog(getString(R.string.Cancel),
                            getString(R.string.Settings),
                            getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                            1447);
                }
                break;

            default:
                // A grant for 20 resumes the Facebook share; a grant for any other code reaching
                // this branch resumes the email share.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    if (requestCode == 20)
                    {
                        this.shareToFacebook();
                    }
                    else
                    {
                        this.shareByEmailPrepare();
                    }
                }
                else if (requestCode == 20 || requestCode == 21)
                {
                    final BaseMtripActivity activity = (BaseMtripActivity) getActivity();
                    activity.showDialog(getString(R.string.Cancel),
                            getString(R.string.Settings),
                            getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                            1447);
                }
                else
                {
                    // Denials for codes other than 12, 81, 20 and 21 are left to the base class.
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
        }
    }

    final void shareToFacebook()
    {
        // A new random name per share renders the card to a fresh file rather than over an earlier
        // one; 305 is the share type that shareLink, publishLink and handleUnavailable treat as
        // the postcard photo share.
        pictureFileName = UUID.randomUUID().toString() + ".png";
        shareToFacebook(305);
    }

    final void shareByEmailPrepare()
    {
        // Same renaming as shareToFacebook; the email path later copies this file into MediaStore
        // and deletes it.
        pictureFileName = UUID.randomUUID().toString() + ".png";
        shareByEmail();
    }

    private void shareByEmail()
    {
        new AsyncTask<Void, Void, Intent>()
        {
            @Override
            protected void onPreExecute()
            {
                // When the activity is already gone only the progress indicator is skipped; the
                // background work still runs.
                if (isActivityGone ())
                {
                    return;
                }

                showProgress(143);
            }

            @Override
            protected Intent doInBackground(final Void... params)
            {
                try
                {
                    // Rendering and the MediaStore write run here, off the UI thread; any
                    // exception yields null, so onPostExecute only hides the progress.
                    return buildShareIntent();
                }
                catch (Exception e)
                {
                    AppUtils.logError(e, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Intent result)
            {
                // Progress 143 is hidden whether or not an intent was built, but only while the
                // activity still exists.
                if (!isActivityGone())
                {
                    if (result != null)
                    {
                        EventTracker.logEvent("postcard", "email", -1);
                        AnalyticsTracker.trackEvent("Postcard", "Share", "Email", false, false, getContext());
                        ShareUtils.startChooser(PostCardFragment.this, result);
                    }
                    hideProgress(143);
                }
            }

            private Intent buildShareIntent()
            {
                // The boolean result is ignored: attachment below depends on fileExists and
                // decodeFile, and without a rendered file the email carries text only.
                renderPostCard();

                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                final Poi currentPoi = poi;
                // The POI name heads the message when non-empty; otherwise, for example with the
                // empty placeholder name of picture mode, the selected guide's name is used.
                final String guideName = (currentPoi != null && currentPoi.name != null && currentPoi.name.length() > 0) ? currentPoi.name : GuideQueries.getSelectedGuideName(SharePostDao.getInstance(getContext()));
                String message = getString(R.string.Postcard_from_STRING, guideName) +
                        String.format("<br/><hr> %s", GuideUtils.buildDownloadLinkHtml(SharePostDao.getInstance(getContext())));
                // The licence caption is appended in small grey text only when non-empty, which
                // after the loader means only when the licence matched creative_common.
                if (caption != null && caption.length() > 0)
                {
                    message += String.format("<br/><span style=\"font-family:Arial, Helvetica, sans-serif;font-size: 7px;font-weight: normal;color: #999;text-decoration: none;\">%s</span>", caption);
                }
                // Text and subject are set before the attachment step, so the email keeps them
                // even when attaching fails.
                emailIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.fromHtml(message));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                final Context context = getContext();
                // The rendered PNG is decoded and re-encoded as a JPEG at quality 100 into a new
                // MediaStore image, and that content URI becomes the attachment.
                if (ImageUtils.fileExists(pictureFileName, context))
                {
                    Bitmap bm = ImageUtils.decodeFile(pictureFileName, context);
                    if (bm != null)
                    {
                        try
                        {
                            final String realPath = StoragePaths.getInstance(context).getImagesDirectory() + "/" + pictureFileName;
                            final ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE, pictureFileName);
                            values.put(MediaStore.Images.ImageColumns.BUCKET_ID, "Voyager PostCard");
                            values.put(MediaStore.Images.Media.DESCRIPTION, subject);
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                            final Uri uri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            final OutputStream outStream = getActivity().getContentResolver().openOutputStream(uri);
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

                            outStream.close();

                            final File photo = new File(realPath);
                            // The rendered file is deleted only after the JPEG is written and the
                            // stream closed; if an earlier step throws, the file stays and the
                            // intent keeps the text/html type with no stream.
                            photo.delete();

                            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            emailIntent.setType("image/jpg");
                        }
                        catch (Exception e)
                        {
                            AppUtils.logError(e, false);
                        }
                    }
                }

                return emailIntent;
            }
        }.execute();
    }

    /**
     * Returns true after saving the card as pictureFileName, false when anything throws, including
     * a null poi or an unreadable asset. Every caller runs it inside doInBackground, since it
     * decodes, opens assets and writes files.
     */
    private boolean renderPostCard()
    {
        try
        {
            final Paint paint = new Paint();

            paint.setAntiAlias(true);
            final Context context = getContext();

            Bitmap background_bitmap;
            Bitmap bitmap = null;
            // Default mode decodes the POI picture file, otherwise a picked photo is read from
            // pictureUri; if neither yields a bitmap, the default_share drawable is used below.
            if (usingDefaultPicture)
            {
                bitmap = ImageUtils.decodeFile(poi.picture, context);
            }
            else if (pictureUri != null)
            {
                try
                {
                    InputStream input;
                    input = getActivity().getContentResolver().openInputStream(pictureUri);
                    final BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
                    onlyBoundsOptions.inJustDecodeBounds = true;
                    // This first pass reads only the dimensions, so no pixel memory is allocated.
                    BitmapFactory.decodeStream(input, null, onlyBoundsOptions);

                    // Only the larger of these two values is used below, so which one holds the
                    // width does not change the result.
                    final int originalWidth = onlyBoundsOptions.outHeight;
                    final int originalHeight = onlyBoundsOptions.outWidth;

                    int resizeScale = 1;
                    // resizeScale is the largest power of two that still leaves the longer side at
                    // least 321. A 1300-pixel side gives log2(1300/321) ≈ 2.02, floored to 2, so
                    // scale 4 and a 325-pixel decode; a 1000-pixel side gives 1.64, scale 2 and
                    // 500 pixels. Sides of 321 or less keep scale 1.
                    if (originalWidth > maxPictureSize || originalHeight > maxPictureSize)
                    {
                        resizeScale = (int) Math.pow(2, Math.floor(Math.log(maxPictureSize / (double) Math.max(originalWidth, originalHeight)) / Math.log(0.5)));
                    }

                    final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inSampleSize = resizeScale;

                    if (input != null)
                    {
                        input.close();
                    }

                    // The bounds pass consumed the stream, so it is reopened for the real decode
                    // with the sample size.
                    input = getActivity().getContentResolver().openInputStream(pictureUri);
                    bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);

                    if (input != null)
                    {
                        input.close();
                    }
                }
                catch (Exception e)
                {
                    // A failed read leaves bitmap null, which the fallback below replaces with
                    // default_share.
                    AppUtils.logError(e, false);
                }

            }

            if (bitmap == null)
            {
                bitmap = AppUtils.getBitmapFromResource(getResources(), R.drawable.default_share);
            }

            // The background asset is the canvas: everything below is drawn into
            // background_bitmap, and that bitmap is what gets saved.
            final InputStream bgDefaultPostcard = getResources().getAssets().open("postcard_background_share.jpg", AssetManager.ACCESS_BUFFER);
            background_bitmap = BitmapFactory.decodeStream(bgDefaultPostcard);
            background_bitmap = AppUtils.copyBitmapThroughFile(background_bitmap);
            bgDefaultPostcard.close();

            final int bgHeight = background_bitmap.getHeight();
            // whComp is a 4-pixel margin kept above and below the picture when centring it
            // vertically.
            final int whComp = 4;

            // The picture is fitted into the 321 by 290 slot on the card.
            bitmap = AppUtils.scaleBitmapToFit(bitmap, 321, 290);
            final Canvas crop = new Canvas();
            crop.setBitmap(background_bitmap);

            if (bitmap != null)
            {
                final int bitmapWidth = bitmap.getWidth();
                final int bitmapHeight = bitmap.getHeight();
                // left centres the picture in the 321-pixel slot starting at x = 12, so a
                // 200-pixel-wide picture gives (321 - 200) / 2 + 12 = 72. top centres it between
                // the margins: a 320-pixel-high background and a 290-pixel picture give (320 - 8 -
                // 290) / 2 + 4 = 15.
                final int left = (321 - bitmapWidth) / 2 + 12;
                final int top = (bgHeight - 2 * whComp - bitmapHeight) / 2 + whComp;
                crop.drawBitmap(bitmap, left, top, paint);
                paint.setColor(Color.WHITE);
                paint.setTypeface(FontUtils.getTypeface(R.style.Subhead, getContext()));
                paint.setFakeBoldText(true);
                paint.setTextSize(17);
                // The name is measured with the bold 17-pixel paint just set, so the centring
                // computed from this width matches the drawn text.
                final int width = (int) paint.measureText(poi.name);

                // The name is centred on the picture horizontally. Its baseline is at bitmapHeight
                // - 6, measured from the picture's top edge.
                crop.drawText(poi.name, left + bitmapWidth / 2 - width / 2, top + bitmapHeight - 6, paint);
                try
                {
                    // Only a request to the VM to collect garbage; nothing after it depends on its
                    // effect.
                    System.gc();
                }
                catch (Exception ignored)
                {

                }

                // The caption is drawn only over the POI's own picture, 15 pixels below the name
                // baseline and aligned to the picture's left edge; an empty caption draws nothing.
                if (usingDefaultPicture && caption != null)
                {
                    paint.setColor(Color.GRAY);
                    paint.setFakeBoldText(false);
                    paint.setTextSize(9);
                    paint.setTypeface(FontUtils.getTypeface(R.style.Caption2, getContext()));
                    crop.drawText(caption, left, top + bitmapHeight - 6 + 15, paint);
                }
            }

            paint.setColor(Color.parseColor("#58595B"));
            paint.setFakeBoldText(true);
            paint.setTextSize(15);
            // The message is normalised, split on newlines and drawn at most 20 lines from x =
            // 360, with baselines at 40, 58, 76 and so on, so the twentieth sits at 40 + 19 × 18 =
            // 382. Lines are not wrapped, and split drops trailing empty lines.
            final String theText = StringUtils.normalize(writeMessageText.getText().toString());
            final String[] lines = theText.split("\n");
            final int lineCount = lines.length;

            paint.setTypeface(FontUtils.getMessageTypeface(context));
            int height = 40;

            for (int i = 0; i < lineCount && i < 20; i++)
            {
                crop.drawText(lines[i], 360, height, paint);
                height += 18;
            }

            // A DatabaseMaintenance holder carries the file name and local flag into
            // ImageUtils.saveBitmap; prepare runs first, and the images directory is created so
            // the write has a target.
            final DatabaseMaintenance mapNames = new DatabaseMaintenance();
            mapNames.fileName = pictureFileName;
            mapNames.local = true;
            mapNames.prepare();
            StringUtils.ensureDirectory(StoragePaths.getInstance(context).getImagesPath());
            ImageUtils.saveBitmap(mapNames, background_bitmap, false, null, false, context);
            return true;
        }
        catch (Exception e)
        {
            AppUtils.logError(e, false);
        }

        return false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.post_card_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));

        pictureView = (ImageView) view.findViewById(R.id.picturePostCardIV);
        licenceOwnerText = (TextView) view.findViewById(R.id.licenceOwnerTV);
        poiNameText = (TextView) view.findViewById(R.id.poiNameTV);

        // In picture mode the POI name view is removed, the instruction hidden and the picture
        // frame left without a click listener, so the photo cannot be replaced.
        if (isPictureMode)
        {
            poiNameText.setVisibility(View.GONE);
            view.findViewById(R.id.clickOnPicInstrucTV).setVisibility(View.INVISIBLE);
        }
        else
        {
            poiNameText.setVisibility(View.VISIBLE);
            view.findViewById(R.id.pictureFL).setOnClickListener(new PictureClickListener(this));
        }

        view.findViewById(R.id.shareBtn2).setOnClickListener(new PostCardFragmentSecondClickListener(this));

        writeMessageText = (TextView) view.findViewById(R.id.writeYourMessageTV);
        writeMessageText.setOnClickListener(new WriteMessageClickListener(this));
    }

    /**
     * Returns true only for result 1147. For 1149 it shows the storage settings dialog with id
     * 1447 and returns false; any other result also returns false, and the share then starts only
     * from onRequestPermissionsResult, which resumes codes 20 and 21 when granted.
     */
    final boolean ensurePermission(final int permissionRequestCode)
    {
        final int checkResult = requestStoragePermission(permissionRequestCode);
        switch (checkResult)
        {
            case 1147:
                return true;
            case 1149:
                AppNavigator.showProgressDialog(getFragmentManagerSafe(), getString(R.string.Cancel),
                        getString(R.string.Settings),
                        getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                        1447, null);
                return false;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK results are acted on, apart from a cancelled 91, which just hides
        // progress 143.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                // 80 returns the edited message from WriteYourMessageActivity in the mess extra.
                case 80:
                    if (data != null)
                    {
                        writeMessageText.setText(data.getStringExtra("mess"));
                    }
                    break;

                // 81 is the picked image, and from now on renderPostCard decodes pictureUri. If
                // the preview decode throws, default_share is shown scaled to the preview size,
                // yet usingDefaultPicture stays false, so rendering retries the URI and falls back
                // to default_share only if that decode also fails.
                case 81:
                    usingDefaultPicture = false;
                    pictureUri = data.getData();
                    try
                    {
                        pictureView.setImageDrawable(new BitmapDrawable(getResources(), AppUtils.decodeSampledBitmap(pictureUri, getContext())));
                        licenceOwnerText.setVisibility(View.INVISIBLE);
                    }
                    catch (Exception e)
                    {
                        final Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_share);
                        pictureView.setImageBitmap(AppUtils.scaleBitmapToFit(bmp, imageWidth, imageHeight));
                    }
                    break;

                // 84 reads the file path stored under C_IMAGE_FILE_NAME_ in appData, turns it into
                // a URI and then follows the same preview steps as 81.
                case 84:
                    usingDefaultPicture = false;
                    final File fileTripPhoto = new File(appData.getString("C_IMAGE_FILE_NAME_", ""));
                    pictureUri = AppUtils.getFileUri(getContext(), fileTripPhoto);
                    try
                    {
                        pictureView.setImageDrawable(new BitmapDrawable(getResources(), AppUtils.decodeSampledBitmap(pictureUri, getContext())));
                        licenceOwnerText.setVisibility(View.INVISIBLE);
                    }
                    catch (Exception e)
                    {
                        final Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_share);
                        pictureView.setImageBitmap(AppUtils.scaleBitmapToFit(bmp, imageWidth, imageHeight));
                    }
                    break;

                // 91 repeats the postcard share with type 305 without renewing pictureFileName.
                case 91:
                    this.shareToFacebook(305);
                    break;

                // Any other OK result hides progress 143, which shareLink shows but does not hide
                // itself.
                default:
                    hideProgress(143);
                    break;
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED && requestCode == 91)
        {
            hideProgress(143);
        }
    }

    @Override
    public void onDestroy()
    {
        // Drops the fragment's references after the base teardown and clears the preview image, so
        // the view no longer holds the decoded bitmap.
        super.onDestroy();
        subject = null;
        caption = null;
        pictureFileName = null;
        pictureUri = null;
        poi = null;
        licenceOwnerText = null;
        writeMessageText = null;

        if (pictureView != null)
        {
            pictureView.setImageBitmap(null);
            pictureView.setImageDrawable(null);
            pictureView = null;
        }
        poiNameText = null;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The Facebook button is removed when the base class reports that photos cannot be shared;
        // otherwise it gets the first click listener.
        View view = getView().findViewById(R.id.shareFacebookBtn);
        if (!canSharePhotos)
        {
            view.setVisibility(View.GONE);
        }
        else
        {
            view.setOnClickListener(new PostCardFragmentFirstClickListener(this));
        }

        new AsyncTask<Void, Void, Integer>()
        {
            @Override
            protected Integer doInBackground(final Void... params)
            {
                try
                {
                    // Fields set here are read on the UI thread in onPostExecute and by later
                    // shares; until this finishes poi, subject and caption are still null.
                    pictureFileName = "postcard_" + UUID.randomUUID().toString() + ".png";
                    final SharePostDao db = SharePostDao.getInstance(getContext());

                    if (isPictureMode)
                    {
                        // Picture mode builds a placeholder POI with id -90 and an empty name,
                        // whose picture is the file name passed in the intent.
                        poi = new Poi(-90);
                        poi.name = "";
                        poi.picture = getActivity().getIntent().getStringExtra("file_name_key");
                    }
                    else
                    {
                        // Without the ID_POI_KEY extra the lookup uses -1; if it returns null, the
                        // next access to poi throws, ending in the catch and a result of -1.
                        final int idPoi = getActivity().getIntent().getIntExtra("ID_POI_KEY", -1);
                        poi = Poi.findById(idPoi, SharePostDao.getInstance(getContext()));
                    }

                    subject = getString(R.string.Check_out_where_I_went_during_my_trip);

                    // Only a licence equal to creative_common, ignoring case, is kept as the
                    // caption; any other value, including null, becomes an empty string.
                    caption = DatabaseMaintenance.getLicence(db, poi.picture);
                    if (!"creative_common".equalsIgnoreCase(caption))
                    {
                        caption = "";
                    }

                    // 0: licensed picture on disk, 1: external picture, -1: none
                    int loadResult;
                    if (DatabaseMaintenance.hasLicenceOwner(db, poi.picture) && ImageUtils.fileExists(poi.picture, getContext()))
                    {
                        loadResult = 0;
                    }
                    else if (DatabaseMaintenance.isPictureStored(poi.picture, db))
                    {
                        loadResult = 1;
                    }
                    else
                    {
                        loadResult = -1;
                    }

                    return loadResult;
                }
                catch (Exception e)
                {
                    AppUtils.logError(e, false);
                }

                return -1;
            }

            @Override
            protected void onPostExecute(final Integer loadResult)
            {
                super.onPostExecute(loadResult);
                if (!isActivityGone())
                {
                    // 0 shows the POI picture with the licence text visible, a single space when
                    // caption is null; 1 shows the picture with the licence line collapsed; -1,
                    // also returned on any exception, shows default_share.
                    if (loadResult == 0)
                    {
                        showPoiPicture();
                        licenceOwnerText.setVisibility(View.VISIBLE);
                        licenceOwnerText.setText(caption == null ? " " : caption);
                    }
                    else if (loadResult == 1)
                    {
                        showPoiPicture();
                        licenceOwnerText.setVisibility(View.GONE);
                    }
                    else
                    {
                        pictureView.setImageResource(R.drawable.default_share);
                        licenceOwnerText.setVisibility(View.GONE);
                    }
                    // poi can be null after a failed load, so the name is set only when it exists.
                    if (poi != null)
                    {
                        poiNameText.setText(poi.name);
                    }
                }
            }
        }.execute();
    }

    /**
     * Decodes the POI picture file directly at the preview size from onCreate rather than at full
     * resolution.
     */
    private void showPoiPicture()
    {
        pictureView.setImageBitmap(
                ImageUtils.decodeSized(poi.picture, imageWidth, imageHeight, getContext()));
    }

    @Override
    public final void shareLink(int shareType)
    {
        // For share type 305 the card is rendered in the background before sharePhoto gets its
        // resolved path, and a failed render goes to handleUnavailable, which records the
        // postcard. super.shareLink runs for every type, including 305, right after the task
        // starts rather than after it ends.
        if (shareType == 305)
        {
            new AsyncTask<Void, Void, Boolean>()
            {
                @Override
                protected void onPreExecute()
                {
                    // Progress 143 is not hidden in this task; onActivityResult hides it.
                    showProgress(143);
                }

                @Override
                protected Boolean doInBackground(final Void... params)
                {
                    return renderPostCard();
                }

                @Override
                protected void onPostExecute(final Boolean result)
                {
                    if (!isActivityGone ())
                    {
                        if (result != null && result)
                        {
                            sharePhoto(ImageUtils.resolvePath(pictureFileName, PostCardFragment.this.getContext()), shareType);
                            EventTracker.logEvent("postcard", "facebook", -1);
                        }
                        else
                        {
                            handleUnavailable(shareType);
                        }
                    }
                }
            }.execute();
        }
        super.shareLink(shareType);
    }

    @Override
    public final void publishLink(int shareType)
    {
        // Unlike shareLink, this renders the card and on success stores a pending post with a
        // toast instead of sharing now; it never calls super.publishLink.
        if (shareType == 305)
        {
            new AsyncTask<Void, Void, Boolean>()
            {
                @Override
                protected void onPreExecute()
                {
                    showProgress(145);
                }

                @Override
                protected Boolean doInBackground(final Void... params)
                {
                    return renderPostCard();
                }

                @Override
                protected void onPostExecute(final Boolean result)
                {
                    if (!isActivityGone ())
                    {
                        hideProgress(145);
                        if (result != null && result)
                        {
                            final Bundle data = new Bundle();
                            data.putString("picture_local", pictureFileName);
                            // The key prefixes postcard_ to the file name, so a loader name such
                            // as postcard_x.png gives postcard_postcard_x.png, while a name from
                            // the share entry points gets a single prefix.
                            SharePostDao.getInstance(getContext()).savePost("postcard_" + pictureFileName, data);
                            GuideUtils.showShortToastRes(PostCardFragment.this.getActivity(), R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
                        }
                        else
                        {
                            handleUnavailable(shareType);
                        }
                    }
                }
            }.execute();
        }
    }

    @Override
    public final boolean handleUnavailable(int shareType)
    {
        // For 305 a Postcard record with the current time and file name is saved before the base
        // handling, whose result is returned unchanged.
        if (shareType == 305)
        {
            final Postcard pc = new Postcard();
            pc.createdAt = System.currentTimeMillis();
            pc.picture = pictureFileName;
            Postcard.savePostcard(SharePostDao.getInstance(getContext()), pc);
        }
        return super.handleUnavailable(shareType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // is_picture selects picture mode, the preview size is 230 by 140 dp converted to pixels
        // for this display, and the card starts on the POI picture.
        isPictureMode = getActivity().getIntent().getBooleanExtra("is_picture", false);
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        imageWidth = AppUtils.convertDpToPx(230, displayMetrics);
        imageHeight = AppUtils.convertDpToPx(140, displayMetrics);
        usingDefaultPicture = true;
    }

    @Override
    public final void onDialogAction(final int which)
    {
        // Choice 2 returns to the POI picture with the loader's checks, but hides the licence line
        // as INVISIBLE and keeps its text; 0 picks an image and 1 opens openTripGeniusForResult,
        // the same actions onRequestPermissionsResult runs for granted codes 81 and 12.
        if (which == 2)
        {
            usingDefaultPicture = true;
            final SharePostDao db = SharePostDao.getInstance(getContext());
            if (DatabaseMaintenance.hasLicenceOwner(db, poi.picture) && ImageUtils.fileExists(poi.picture, getContext()))
            {
                showPoiPicture();
                licenceOwnerText.setVisibility(View.VISIBLE);
            }
            else if (DatabaseMaintenance.isPictureStored(poi.picture, db))
            {
                showPoiPicture();
                licenceOwnerText.setVisibility(View.INVISIBLE);
            }
            else
            {
                licenceOwnerText.setVisibility(View.INVISIBLE);
                pictureView.setImageBitmap(AppUtils.getBitmapFromResource(getResources(), R.drawable.default_share));
            }
        }
        else if (which == 0)
        {
            AppNavigator.pickImageFromFragment(this);
        }
        else if (which == 1)
        {
            AppNavigator.openTripGeniusForResult(this);
        }
    }

    // Actions run by the view click listeners.

    static void navigateBack(PostCardFragment fragment)
    {
        ((BaseMtripActivity) fragment.getActivity()).onBackNavigate();
    }

    /**
     * The second argument to PermissionDialog.show is true only when a POI with a non-empty
     * picture name is loaded, so it is false before the loader finishes.
     */
    static void showPictureSourceDialog(PostCardFragment fragment)
    {
        final FragmentManager childFragmentManager = fragment.getChildFragmentManager();
        final Poi poi = fragment.poi;
        PermissionDialog.show(childFragmentManager, poi != null && !StringUtils.isEmpty(poi.picture), false);
    }

    /**
     * 21 is the email share's request code; if permission is not yet held,
     * onRequestPermissionsResult resumes the share once granted.
     */
    static void shareByEmailWithPermission(PostCardFragment fragment)
    {
        if (fragment.ensurePermission(21))
        {
            fragment.shareByEmailPrepare();
        }
    }

    /**
     * The current text is sent as previous_message_key, and the edited text comes back under
     * request 80 in the mess extra.
     */
    static void openWriteMessage(PostCardFragment fragment)
    {
        final String previousMessage = fragment.writeMessageText.getText().toString();
        final Intent intent = new Intent(fragment.getContext(), WriteYourMessageActivity.class);
        intent.putExtra("previous_message_key", previousMessage);
        fragment.startActivityForResult(intent, 80);
    }

    /**
     * 20 ties this to the Facebook branch in onRequestPermissionsResult, which resumes the share
     * once permission is granted.
     */
    static void shareToFacebookWithPermission(PostCardFragment fragment)
    {
        if (fragment.ensurePermission(20))
        {
            fragment.shareToFacebook();
        }
    }
}
