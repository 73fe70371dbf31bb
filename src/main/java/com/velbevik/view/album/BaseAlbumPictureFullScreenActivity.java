/*
 * Full-screen viewer that pages through album pictures from a cursor supplied by the subclass.
 * initBilling inflates the layout, reads the start index from the session, wires the click, touch
 * and gesture listeners, and loads the cursor in an AsyncTask. pictureAdapter exists only once
 * that task returns, so most callbacks check it for null. The adapter loads each picture into the
 * zoomable view and updates the "n/total" counter and the comment view, which full-screen mode
 * hides. Share choices come back through onItemPicked, and session keys combine the class name
 * with AppConfig.guideId.
 */
package com.velbevik.view.album;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbevik.AppNavigator;
import com.velbevik.database.MapDao;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.share.ShareUtils;
import com.velbevik.task.PhotoTask;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.TextProvider;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.ZoomableImageView;
import com.velbevik.view.component.pager.CursorPagerAdapter;
import com.velbevik.view.fragment.dialog.AdapterDialog;
import com.velbevik.view.fragment.picture.CaptionEditDialog;

import java.io.File;
import java.util.Date;

public abstract class BaseAlbumPictureFullScreenActivity extends BaseFacebookActivity implements GestureDetector.OnGestureListener, PhotoTask.PhotoListener, CaptionEditDialog.CaptionSavedListener, AdapterDialog.ItemPickedListener, TextProvider
{
    /**
     * Start position read from the session under getSelectionKey in initBilling, raised to 0 if
     * negative, and handed to the adapter as its start index.
     */
    protected int currentPictureIndex;

    /**
     * Toggled by a single tap, saved and restored with the instance state, and read by
     * updateNavigation to hide the comment view.
     */
    private boolean fullScreen;

    private TextView photoCountView;
    private ZoomableImageView photoImageView;
    private TextView commentView;

    /**
     * Null until the background cursor load finishes; the listener classes in this package read it
     * directly.
     */
    BaseAlbumPictureFullScreenActivity.PictureCursorAdapter pictureAdapter;

    /**
     * Created in initBilling. PictureTouchListener passes each touch on the picture to it, and it
     * drives the tap and fling callbacks below.
     */
    GestureDetector gestureDetector;

    /**
     * Ties the pager's cursor column of picture file names to this activity's image view, counter
     * text and comment view; the previous and next views and the colors come from the superclass.
     */
    final class PictureCursorAdapter extends CursorPagerAdapter
    {
        public PictureCursorAdapter(Cursor c, View previousView, View nextView, int startIndex, String pictureField)
        {
            super(c, previousView, nextView, startIndex, pictureField);

            // Load pictures
            displayPicture(currentFileName);
        }

        private void displayPicture(String zFileName)
        {
            PictureLoader.load(zFileName, photoImageView, false);
        }

        final void updateCounter()
        {
            int totalPics = cursor.getCount();
            // Shown one-based
            int currentPicture = getCurrentIndex() + 1;
            // Example: index 2 of 5 pictures shows "3/5"; an empty cursor or an index past the end
            // clears the text.
            if (totalPics > 0 && currentPicture <= totalPics)
            {
                photoCountView.setText(String.format("%d/%d", currentPicture, totalPics));
            }
            else
            {
                photoCountView.setText("");
            }
        }

        final void updateNavigation()
        {
            // Full-screen mode hides the comment view entirely, so only the picture remains.
            if (fullScreen)
            {
                commentView.setVisibility(View.GONE);
            }
            else
            {
                getCurrentFileName();
                TextView previous = commentView;
                commentView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public final void bindCursor(Cursor cursor, int startIndex)
        {
            // Accepts only a non-empty cursor with startIndex inside it. The picture is loaded
            // from that row before super.bindCursor, and then the counter and comment view are
            // refreshed.
            if (cursor != null && cursor.getCount() != 0 && startIndex >= 0 && startIndex < cursor.getCount())
            {
                cursor.moveToPosition(startIndex);
                // Load pictures
                displayPicture(cursor.getString(cursor.getColumnIndex(columnName)));

                super.bindCursor(cursor, startIndex);

                updateCounter();
                updateNavigation();
            }
            else if (cursor != null && cursor != this.cursor)
            {
                cursor.close();
            }
        }

        @Override
        public final void setCurrentIndex(int newIndex)
        {
            // Moves the cursor and refreshes the picture, counter and comment view before the
            // superclass records newIndex; a null or empty cursor leaves everything unchanged.
            if (cursor != null && cursor.getCount() != 0)
            {
                cursor.moveToPosition(newIndex);
                // Load pictures
                displayPicture(cursor.getString(cursor.getColumnIndex(columnName)));

                updateCounter();
                updateNavigation();

                super.setCurrentIndex(newIndex);
            }
        }

        @Override
        public final void onPrevious()
        {
            // Both page directions reload the image for the adapter's current file name and
            // refresh the counter and comment view.
            showCurrentCaption();
            updateCounter();
            updateNavigation();
        }

        /**
         * Loads the picture for the current file name into the image view; no caption text is set
         * here.
         */
        private void showCurrentCaption()
        {
            String zFileName = getCurrentFileName();
            displayPicture(zFileName);
        }

        @Override
        public final void onNext()
        {
            showCurrentCaption();
            updateCounter();
            updateNavigation();
        }

        @Override
        public final void setNextEnabled(View view, boolean enabled)
        {
            TextView v;
            // When the control is a layout, its nextPictureIV text is recolored with enabledColor
            // or disabledColor; the view's enabled state is set in every case.
            if (view instanceof ViewGroup)
            {
                v = (TextView) view.findViewById(R.id.nextPictureIV);
                if (enabled)
                {
                    v.setTextColor(enabledColor);
                }
                else
                {
                    v.setTextColor(disabledColor);
                }
            }
            view.setEnabled(enabled);
        }

        /**
         * Mirror of setNextEnabled for the previousPictureIV text inside the previous control.
         */
        @Override
        public final void setPreviousEnabled(View view, boolean enabled)
        {
            TextView v;
            if (view instanceof ViewGroup)
            {
                v = (TextView) view.findViewById(R.id.previousPictureIV);
                if (enabled)
                {
                    v.setTextColor(enabledColor);
                }
                else
                {
                    v.setTextColor(disabledColor);
                }
            }
            view.setEnabled(enabled);
        }
    }

    /**
     * Subclass hooks. getAccessToken supplies the picture cursor at start-up and after a photo
     * change, and loadBitmap feeds Facebook sharing. findPictureEntry returns the object whose
     * caption and date get updated, getMapCenter is the map fallback, and hasPicture gates the
     * share dialog.
     */
    protected abstract Bitmap loadBitmap(String fileName, Context context);

    protected abstract DatabaseMaintenance findPictureEntry(String fileName);

    protected abstract Cursor getAccessToken();

    protected abstract org.mapsforge.core.GeoPoint getMapCenter();

    protected abstract boolean hasPicture(String zImageFileName);

    @Override
    public final boolean isFinishingActivity()
    {
        return isFinishing();
    }

    @Override
    public final void onPhotoChanged(Integer requestCode, Integer resultCode, String lastPictureFileName)
    {
        // Any result other than -110 requeries the cursor and rebinds it at the row holding
        // lastPictureFileName; message 143 is posted in both cases.
        if (resultCode != -110)
        {
            Cursor currentCursor = getAccessToken();
            pictureAdapter.bindCursor(currentCursor, DatabaseMaintenance.findPosition(lastPictureFileName, currentCursor));
        }

        postArg(143);
    }

    @Override
    public final void cancelDialog(int requestCode)
    {
        postEmptyMessage(143);
    }

    @Override
    public final void onDialogCancelled(int requestCode, String args, Object dataItem)
    {
        super.onDialogCancelled(requestCode, args, dataItem);

        // Request codes are the string resource ids of the dialog messages, so each branch matches
        // one dialog.
        if (requestCode == R.string.Are_you_sure_to_delete_this_picture)
        {
            int tp = pictureAdapter.getCurrentIndex();
            int pictureCount = pictureAdapter.getCount();

            // Picks the index to show next. Example: with 5 pictures, index 4 becomes 3 and index
            // 2 stays 2; with a single picture the index is 0, which leads out through
            // onBackNavigate.
            if (tp == pictureCount - 1 && pictureCount > 1)
            {
                tp--;
            }
            else if (tp >= pictureCount - 1)
            {
                tp = pictureCount - 1;
            }

            pictureAdapter.getCurrentFileName();

            showInfo(R.string.The_picture_can_t_be_deleted__Please_try_later);
            // Any index of 0 or below, including the first of several pictures, navigates back
            // instead of rebinding.
            if (tp <= 0)
            {
                onBackNavigate();
            }
            else
            {
                pictureAdapter.bindCursor(getAccessToken(), tp);
            }
        }
        if (requestCode == R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map)
        {
            // Without a connection an error is shown and no map is opened.
            if (!checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet))
            {
                return;
            }

            // Figure out where to display the map
            try
            {
                boolean centeredMap = false;
                // args is split on ';'; for example, "a;b" opens a map URL built from a and b. A
                // null value or any other field count falls back to getMapCenter, and a null
                // centre opens nothing.
                if (args != null)
                {
                    String[] centerCoordinates = args.split(";");
                    if (centerCoordinates.length == 2)
                    {
                        AppNavigator.openUrlInBrowser(MapDao.buildMapsUrlFromStrings(centerCoordinates[0], centerCoordinates[1]), this);
                        centeredMap = true;
                    }
                }

                if (!centeredMap)
                {
                    org.mapsforge.core.GeoPoint mapCenter = getMapCenter();
                    if (mapCenter != null)
                    {
                        AppNavigator.openUrlInBrowser(MapDao.buildMapUrl(mapCenter), this);
                    }
                }
            }
            catch (Exception ex)
            {
                // Errors from building or opening the URL are logged here and do not propagate out
                // of the dialog callback.
                AppUtils.logError(ex, false);
            }
        }
    }

    @Override
    public void onBackNavigate()
    {
        // Only clears this screen's key under getPoiKey; when session is null nothing happens.
        if (session != null)
        {
            session.removeKey(getPoiKey());
        }
    }

    @Override
    public final void onItemPicked(int requestId, int itemId)
    {
        // 1046 is ShareOptionsDialog's request code, and the item ids match the ones it assigns:
        // postcard, ShareUtils picture share, and Facebook share type 304.
        if (requestId == 1046)
        {
            switch (itemId)
            {
                case 12111111:
                    // The postcard opens with the integer stored under getPoiKey (0 if absent),
                    // the current file and this activity's intent.
                    AppNavigator.openPostCardWithPicture(session.readInt(getPoiKey(), 0), this, pictureAdapter.getCurrentFileName(), getIntent());
                    break;
                case 12111112:
                    ShareUtils.shareTripPicture(this, pictureAdapter.getCurrentFileName());
                    break;
                case 12111113:
                    shareWithFacebook(304);
                    break;
            }
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        // Each tap flips full-screen mode; returning true marks the tap as handled.
        fullScreen = !fullScreen;
        setFullScreen(fullScreen);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {

    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // Returning true on down tells the GestureDetector the gesture is wanted, so
        // PictureTouchListener keeps receiving the events that produce taps and flings.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        int MIN_F = 120;
        int SpeedX = 200;
        // Flings drifting more than 250 px vertically are ignored. Otherwise a move of more than
        // 120 px with horizontal speed above 200 px/s pages; for example, x 600 to 400 at -900
        // px/s goes to the next picture and the reverse goes to the previous one. The result is
        // always false.
        if (Math.abs(e1.getY() - e2.getY()) > 250)
        {
            return false;
        }
        if (e1.getX() - e2.getX() > MIN_F && Math.abs(velocityX) > SpeedX)
        {
            if (pictureAdapter != null)
            {
                pictureAdapter.showNext();
            }
        }
        else if (e2.getX() - e1.getX() > MIN_F && Math.abs(velocityX) > SpeedX)
        {
            if (pictureAdapter != null)
            {
                pictureAdapter.showPrevious();
            }
        }
        else if (e1.getY() - e2.getY() > MIN_F && Math.abs(velocityX) > SpeedX)
        {
            // Vertical swipes are ignored
        }
        else if (e2.getY() - e1.getY() > MIN_F && Math.abs(velocityX) > SpeedX)
        {
            // Vertical swipes are ignored
        }
        return false;
    }

    private void setFullScreen(boolean makeFullScreen)
    {
        View bottomBanner = findViewById(R.id.bannerDownGuidePhotoLL);
        View topBanner = findViewById(R.id.bannerTopGuidePhotoLL);
        View topBannerBackground = findViewById(R.id.backgroundBannerTopIV);
        Window window = getWindow();
        // Switches the window between the fullscreen and force-not-fullscreen flags and hides or
        // shows both banners and the top background. The adapter then hides or shows the comment
        // view to match.
        if (makeFullScreen)
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            // hide top bar and bottom bar
            bottomBanner.setVisibility(View.GONE);
            topBanner.setVisibility(View.GONE);
            topBannerBackground.setVisibility(View.GONE);
        }
        else
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // show top bar and bottom bar
            bottomBanner.setVisibility(View.VISIBLE);
            topBanner.setVisibility(View.VISIBLE);
            topBannerBackground.setVisibility(View.VISIBLE);
        }
        if (pictureAdapter != null)
        {
            pictureAdapter.updateNavigation();
        }
    }

    @Override
    public final String getSubjectKey()
    {
        // Keys include the concrete class name and AppConfig.guideId, so different album screens
        // and ids never share stored values. init runs first so currentId is read after it.
        String clazzName = this.getClass().getName();
        AppConfig.load(getApplicationContext());
        return "KY_CURRENT_SUBJECT_" + clazzName + "_" + AppConfig.guideId;
    }

    @Override
    public final String getSubtitle()
    {
        String clazzName = this.getClass().getName();
        AppConfig.load(getApplicationContext());
        return "current_category_key_" + clazzName + "_" + AppConfig.guideId;
    }

    @Override
    public final String getDescription()
    {
        String clazzName = this.getClass().getName();
        AppConfig.load(getApplicationContext());
        return "CURRENT_POSITION_POI_" + clazzName + "_" + AppConfig.guideId;
    }

    public final String getPoiKey()
    {
        // Same key pattern as the getters above; onBackNavigate clears this key and the postcard
        // option reads it.
        String clazzName = this.getClass().getName();
        AppConfig.load(getApplicationContext());
        return "id_poi_key_of_br_" + clazzName + "_" + AppConfig.guideId;
    }

    public final String getSelectionKey()
    {
        // Read in initBilling to choose the first picture shown.
        String clazzName = this.getClass().getName();
        AppConfig.load(getApplicationContext());
        return "current_selection_" + clazzName + "_" + AppConfig.guideId;
    }

    @Override
    public final String getName2()
    {
        String clazzName = this.getClass().getName();
        AppConfig.load(getApplicationContext());
        return "current_municipality_key_" + clazzName + "_" + AppConfig.guideId;
    }

    @Override
    public final void onCaptionSaved(String photoFileName, String newPix, long captionTs)
    {
        if (pictureAdapter != null)
        {
            // Sets the new caption and its timestamp on the entry returned by findPictureEntry,
            // then refreshes the counter and comment view.
            DatabaseMaintenance i = findPictureEntry(photoFileName);
            i.date = new Date(captionTs);
            i.caption = newPix;
            pictureAdapter.updateCounter();
            pictureAdapter.updateNavigation();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Requests 84, 91 and 923 with RESULT_OK end here without reaching the superclass; every
        // other result is passed on.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 84)
            {
                Intent intent = new Intent();
                File imageFile = new File(session.getString("C_IMAGE_FILE_NAME_", ""));
                intent.setData(AppUtils.getFileUri(getApplicationContext(), imageFile));
                return;
            }
            if (requestCode == 91)
            {
                // Request 91 resumes sharing as Facebook share type 304.
                shareWithFacebook(304);
                return;
            }
            if (requestCode == 923)
            {
                if (data != null)
                {
                    Bundle infoData = data.getBundleExtra("LOCATION_BUNDLE_KEY");
                    if (infoData != null)
                    {
                        double latitude = infoData.getDouble("center_latitude_key");
                        double longitude = infoData.getDouble("center_longitude_key");

                        String fileName = pictureAdapter.getCurrentFileName();
                    }
                }
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The position is stored only once the adapter exists; the full-screen flag is always
        // stored.
        if (pictureAdapter != null)
        {
            outState.putInt("CURRENT_PICTURE_POSITION", pictureAdapter.getCurrentIndex());
        }
        outState.putBoolean("fullscreen", fullScreen);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Full-screen state is reapplied first. The position is restored only if the adapter
        // already exists; otherwise the adapter starts from the session's selection index when its
        // cursor arrives.
        fullScreen = savedInstanceState.getBoolean("fullscreen");
        setFullScreen(fullScreen);
        if (pictureAdapter != null)
        {
            pictureAdapter.setCurrentIndex(savedInstanceState.getInt("CURRENT_PICTURE_POSITION", 0));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    void takePicture()
    {
        AppNavigator.takePhoto(this);
    }

    @Override
    public void onDestroy()
    {
        if (pictureAdapter != null)
        {
            pictureAdapter.release();
        }
        super.onDestroy();
    }

    /**
     * Same literals as the keys used in onSaveInstanceState and onRestoreInstanceState.
     */
    final String positionKey = "CURRENT_PICTURE_POSITION";
    final String fullScreenKey = "fullscreen";

    @Override
    public final void shareByType(int PostCardAdapter)
    {
        // Type 304 loads the current picture as a bitmap and hands it to sharePhoto; the
        // superclass handler then runs for every type.
        if (PostCardAdapter == 304)
        {
            String fileName = pictureAdapter.getCurrentFileName();
            Bitmap bitmap = loadBitmap(fileName, getApplicationContext());
            sharePhoto(bitmap, PostCardAdapter);
        }
        super.shareByType(PostCardAdapter);
    }

    @Override
    public final void queueShare(int code)
    {
        // Code 305 stores a pending post under "postcard_" plus the current file name, with the
        // file name in the bundle; the toast appears for any code.
        if (code == 305)
        {
            Bundle uuids = new Bundle();
            String postCardAdapterUUID = pictureAdapter.getCurrentFileName();
            uuids.putString("picture_local", postCardAdapterUUID);

            String fId = "postcard_" + postCardAdapterUUID;

            SharePostDao.getInstance(getApplicationContext()).savePost(fId, uuids);
        }

        GuideUtils.showShortToastRes(this, R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
    }

    @Override
    public final void initBilling(Bundle savedInstanceState)
    {
        super.initBilling(savedInstanceState);

        setContentView(R.layout.more_album_picture_full_sreen_activity);

        final Context applicationContext = getApplicationContext();

        // Retrieve the pix
        currentPictureIndex = session.readInt(getSelectionKey(), 0);

        // A negative stored index is raised to 0 so the adapter gets a usable start.
        if (currentPictureIndex < 0)
        {
            currentPictureIndex = 0;
        }

        commentView = (TextView) findViewById(R.id.commentTV);
        photoImageView = (ZoomableImageView) findViewById(R.id.photoImageView);
        fullScreen = false;

        gestureDetector = new GestureDetector(applicationContext, this);

        View takePictureButton = findViewById(R.id.takePictureBtn);
        AppUtils.hasCamera(applicationContext);
        takePictureButton.setVisibility(View.INVISIBLE);
        takePictureButton.setOnClickListener(new TakePictureClickListener(this));
        photoCountView = (TextView) findViewById(R.id.titleNumberOfPhotos);
        final RelativeLayout previousPictureLayout = (RelativeLayout) findViewById(R.id.previousPictureRL);
        final RelativeLayout nextPictureLayout = (RelativeLayout) findViewById(R.id.nextPictureRL);

        // Touches on the picture go to the GestureDetector through PictureTouchListener.
        photoImageView.setOnTouchListener(new PictureTouchListener(this));

        View locateIdOnMapButton = findViewById(R.id.locateOnMapIV);
        // The locate, edit and delete buttons start hidden and the camera button invisible, while
        // share keeps its layout visibility.
        locateIdOnMapButton.setVisibility(View.GONE);
        locateIdOnMapButton.setOnClickListener(new LocateClickListener(this));

        View photoEditButton = findViewById(R.id.editCaptionIV);
        photoEditButton.setVisibility(View.GONE);

        View photoDeleteButton = findViewById(R.id.deleteIV);
        photoDeleteButton.setVisibility(View.GONE);

        View photoShareButton = findViewById(R.id.shareIV);
        photoShareButton.setOnClickListener(new ShareClickListener(this));

        // Create the viewpager adapter
        new AsyncTask()
        {
            @Override
            protected final Cursor doInBackground(Object[] params)
            {
                return loadCursor();
            }

            @Override
            protected final void onPostExecute(Object cursorObject)
            {
                Cursor cursor = (Cursor) cursorObject;
                super.onPostExecute(cursor);
                // If the activity is finishing, the freshly loaded cursor is closed instead of
                // bound.
                if (!isFinishing() && cursor != null)
                {
                    pictureAdapter = new PictureCursorAdapter(cursor, previousPictureLayout, nextPictureLayout, currentPictureIndex, "ZIMAGEFILENAME");
                }
                else if (cursor != null)
                {
                    cursor.close();
                }
            }

            private Cursor loadCursor()
            {
                Cursor cursor = null;
                try
                {
                    cursor = getAccessToken();
                    // The rewound cursor replaces the original. Any exception from the query or
                    // the rewind is logged and yields null, so no adapter is created.
                    cursor = AppUtils.rewindCursor(cursor);
                }
                catch (Exception ex)
                {
                    AppUtils.logError(ex, false);
                    cursor = null;
                }

                return cursor;
            }
        }.execute();
    }
}
