/*
 * Abstract full-screen picture viewer that pages through a cursor of picture file names and offers
 * caption editing, map location, deletion and sharing for the picture shown. Subclasses supply the
 * data through the abstract methods, while the inner PictureCursorAdapter keeps image, "n/total"
 * counter and caption in step with the cursor position. Setup is split across the lifecycle:
 * onViewCreated wires views, the gesture detector and the package's click listeners, and
 * onActivityCreated builds the adapter, so pictureAdapter is null before then and again after
 * onDestroy. Touches flow from PictureTouchListener into the OnGestureListener methods here, where
 * a single tap toggles full screen and a horizontal fling pages.
 */
package com.velbevik.view.fragment.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import com.velbevik.AppNavigator;
import com.velbevik.database.ImageUtils;
import com.velbevik.database.MapDao;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.task.PhotoTask;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.share.ShareUtils;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventTracker;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.album.ShareOptionsDialog;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.ZoomableImageView;
import com.velbevik.view.component.pager.CursorPagerAdapter;
import com.velbevik.view.fragment.BaseShareFragment;
import com.velbevik.view.fragment.dialog.AdapterDialog;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.journal.JournalBrowserFragment;
import com.velbevik.view.fragment.journal.JournalMainFragment;
import com.velbevik.view.map.LocateOnMapActivity;
import com.velbevik.view.postcard.PostCardJournalActivity;

import java.io.File;

public abstract class PictureViewerFragment extends BaseShareFragment implements GestureDetector.OnGestureListener, PhotoTask.Callback, AdapterDialog.ItemPickedListener, BaseDialogFragment.DialogCallback, CaptionEditDialog.CaptionSavedListener {

    /**
     * Index the adapter opens at; filled in onActivityCreated from the arguments.
     */
    protected int selectedPosition;
    /**
     * Package-private so PictureTouchListener can feed it touches; created in onViewCreated and
     * cleared in onDestroy.
     */
    GestureDetector gestureDetector;
    /**
     * Package-private so the click listeners can read the current file name and index; null until
     * onActivityCreated and after onDestroy.
     */
    PictureViewerFragment.PictureCursorAdapter pictureAdapter;
    private ZoomableImageView photoView;
    private TextView photoCountView;
    private TextView commentView;
    /**
     * True while the banners are hidden; flipped on each single tap and read by updateComment to
     * hide the caption.
     */
    private boolean fullScreen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_album_picture_full_sreen_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = this.getContext();
        this.commentView = (TextView) view.findViewById(R.id.commentTV);
        this.photoView = (ZoomableImageView) view.findViewById(R.id.photoImageView);
        this.fullScreen = false;
        // The detector reports to this fragment's onDown, onSingleTapUp, onFling and the other
        // OnGestureListener methods.
        this.gestureDetector = new GestureDetector(this.getContext(), this);
        View takePictureBtn = view.findViewById(R.id.takePictureBtn);
        AppUtils.hasCamera(context);
        takePictureBtn.setVisibility(View.INVISIBLE);
        takePictureBtn.setOnClickListener(new TakePictureClickListener(this));
        this.photoCountView = (TextView) view.findViewById(R.id.titleNumberOfPhotos);
        // The photo's touches go only to the gesture detector; PictureTouchListener returns its
        // answer to the view.
        this.photoView.setOnTouchListener(new PictureTouchListener(this));
        View locateOnMapLV = view.findViewById(R.id.locateOnMapIV);
        locateOnMapLV.setVisibility(View.VISIBLE);
        // Each listener holds this fragment and reads pictureAdapter and other state at click
        // time, not when wired.
        locateOnMapLV.setOnClickListener(new LocateOnMapClickListener(this));
        view.findViewById(R.id.editCaptionIV).setOnClickListener(new EditCaptionClickListener(this));
        view.findViewById(R.id.deleteIV).setOnClickListener(new DeleteClickListener(this));
        view.findViewById(R.id.shareIV).setOnClickListener(new ShareClickListener(this));
    }

    @Override
    public final void onItemPicked(int requestCode, int itemIndex) {
        // Only request code 1046 is handled; item 12111111 opens a postcard, 12111112 runs
        // ShareTask and 12111113 starts the Facebook share, while any other item does nothing.
        if (requestCode == 1046) {
            switch (itemIndex) {
                case 12111111:
                    // The journal variant builds its own PostCardJournalActivity intent with the
                    // POI key from arguments, an is_picture flag and the current file name; other
                    // subclasses hand the same key and file name plus the activity's launching
                    // intent to AppNavigator.
                    if (this instanceof JournalBrowserFragment) {
                        int key = this.getArguments().getInt("id_poi_key_of_br");
                        FragmentActivity activity = this.getActivity();
                        String currentFileName = this.pictureAdapter.getCurrentFileName();
                        Intent postIntent = new Intent(activity, PostCardJournalActivity.class);
                        postIntent.putExtra("ID_POI_KEY", key);
                        postIntent.putExtra("is_picture", true);
                        postIntent.putExtra("file_name_key", currentFileName);
                        AppNavigator.launchSingleTopActivity(activity, false, postIntent);
                    } else
                        AppNavigator.openPostCardWithPicture(this.getArguments().getInt("id_poi_key_of_br"), this.getActivity(), this.pictureAdapter.getCurrentFileName(), ((BaseMtripActivity) this.getActivity()).getIntent());
                    break;
                case 12111112:
                    if (this.pictureAdapter != null) {
                        // ShareTask gets the current file name as its only argument and builds the
                        // share intent off the main thread.
                        new PictureViewerFragment.ShareTask().execute(this.pictureAdapter.getCurrentFileName());
                    }
                    break;
                case 12111113:
                    this.shareToFacebook(304);
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, or an unmatched request code, goes to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            // Result 84 shares the file named under C_IMAGE_FILE_NAME_ in the activity's session
            // data, converted to a Uri by AppUtils.getFileUri and handed to the subclass's
            // sendIntent.
            if (requestCode == 84) {
                Intent shareData = new Intent();
                Uri uri = AppUtils.getFileUri(this.getContext(), new File(((BaseMtripActivity) this.getActivity()).getSessionData().getString("C_IMAGE_FILE_NAME_", "")));
                shareData.setData(uri);
                this.sendIntent(shareData);
                return;
            }

            // Result 91 continues with the Facebook share under id 304, the same id used from
            // onItemPicked.
            if (requestCode == 91) {
                this.shareToFacebook(304);
                return;
            }

            // Result 923 returns from LocateOnMapActivity, started with that code by
            // LocateOnMapClickListener, and the chosen center becomes the current picture's
            // location; a bundle lacking a key yields 0.0 for it.
            if (requestCode == 923) {
                if (data != null) {
                    Bundle bundle = data.getBundleExtra("LOCATION_BUNDLE_KEY");
                    if (bundle != null)
                        this.saveLocation(bundle.getDouble("center_latitude_key"), bundle.getDouble("center_longitude_key"), this.pictureAdapter.getCurrentFileName());
                }
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing the adapter and dropping the view and detector references leaves the callbacks
        // that null-check pictureAdapter doing nothing after destruction.
        if (this.pictureAdapter != null)
            this.pictureAdapter.release();
        this.photoCountView = null;
        this.commentView = null;
        this.photoView = null;
        this.pictureAdapter = null;
        this.gestureDetector = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing argument reads as 0 and a negative one is raised to 0; an index past the end
        // is passed to the adapter unchanged.
        this.selectedPosition = this.getArguments().getInt("current_selection");
        if (this.selectedPosition < 0) {
            this.selectedPosition = 0;
        }
        // Needs both the subclass's cursor and the inflated previous/next areas; file names are
        // read from column ZIMAGEFILENAME.
        this.pictureAdapter = new PictureCursorAdapter(this.getCursor(), this.getView().findViewById(R.id.previousPictureRL), this.getView().findViewById(R.id.nextPictureRL), this.selectedPosition, "ZIMAGEFILENAME");
    }

    @Override
    public final void shareLink(int shareId) {
        // For id 304 the current picture is shared with the text from getPictureCaption; the
        // superclass's shareLink then runs for every id, 304 included.
        if (shareId == 304) {
            String pictureCaption = this.getPictureCaption(this.pictureAdapter.getCurrentFileName(), this.getContext());
            this.sharePhoto(pictureCaption, shareId);
        }
        super.shareLink(shareId);
    }

    @Override
    public final void publishLink(int shareId) {
        // For id 305 the current picture is saved as a post named "postcard_" plus its file name,
        // e.g. postcard_img1.jpg, holding that name under picture_local. The toast after this
        // block is shown for any id.
        if (shareId == 305) {
            Bundle savePostBundle = new Bundle();
            String currentFileName = this.pictureAdapter.getCurrentFileName();
            savePostBundle.putString("picture_local", currentFileName);
            SharePostDao.getInstance(this.getContext()).savePost("postcard_" + currentFileName, savePostBundle);
        }

        GuideUtils.showShortToastRes(this.getActivity(), R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the down event; since PictureTouchListener passes this result back
        // to the view, false here would cut off the rest of the gesture and no tap or fling would
        // be detected.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Each tap toggles full screen.
        this.fullScreen = !this.fullScreen;
        boolean fullScreen1 = this.fullScreen;
        View bannerDownGuidePhotoLL = this.getView().findViewById(R.id.bannerDownGuidePhotoLL);
        View bannerTopGuidePhotoLL = this.getView().findViewById(R.id.bannerTopGuidePhotoLL);
        View backgroundBannerView = this.getView().findViewById(R.id.backgroundBannerTopIV);
        Window window = this.getActivity().getWindow();

        if (fullScreen1) {
            // Each branch sets one of FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN and clears the
            // other, so this method never leaves both set; the three banner views are hidden or
            // shown along with them.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            bannerTopGuidePhotoLL.setVisibility(View.GONE);
            bannerDownGuidePhotoLL.setVisibility(View.GONE);
            backgroundBannerView.setVisibility(View.GONE);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            bannerTopGuidePhotoLL.setVisibility(View.VISIBLE);
            bannerDownGuidePhotoLL.setVisibility(View.VISIBLE);
            backgroundBannerView.setVisibility(View.VISIBLE);
        }

        // In full screen updateComment hides the caption; otherwise it has showComment redraw it
        // without a server check.
        if (this.pictureAdapter != null)
            this.pictureAdapter.updateComment(false);

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A vertical travel over 250 px rejects the fling outright. Otherwise a horizontal travel
        // over 120 px with distanceX, which GestureDetector fills with the horizontal velocity,
        // above 200 in size pages: leftward shows the next picture, rightward the previous.
        // Example: x 500 to 300, y drift 50, distanceX -800 calls showNext.
        if (Math.abs(e1.getY() - e2.getY()) > 250.0F) {
            return false;
        } else if (e1.getX() - e2.getX() > 120.0F && Math.abs(distanceX) > 200.0F) {
            if (this.pictureAdapter != null)
                this.pictureAdapter.showNext();
        } else if (e2.getX() - e1.getX() > 120.0F && Math.abs(distanceX) > 200.0F) {
            if (this.pictureAdapter != null)
                this.pictureAdapter.showPrevious();
        } else if ((!(e1.getY() - e2.getY() > 120.0F) || !(Math.abs(distanceX) > 200.0F)) && e2.getY() - e1.getY() > 120.0F) {
            Math.abs(distanceX);
        }

        // The fling is never reported as consumed.
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Called when the adapter is built, after a deletion and after a new photo; each time the
     * adapter is bound to the cursor it returns.
     */
    protected abstract Cursor getCursor();

    /**
     * checkServer is true only when refreshing after a caption save.
     */
    protected abstract void showComment(String fileName, TextView commentView, boolean checkServer);

    /**
     * Used by LocateOnMapClickListener to read the current picture's coordinates.
     */
    protected abstract DatabaseMaintenance findItem(String withFileName);

    protected abstract void updateItem(DatabaseMaintenance item);

    protected abstract DatabaseMaintenance loadItem(String fileName);

    /**
     * Called by LocateOnMapClickListener with the current index when the picture lies inside the
     * map.
     */
    protected abstract void setItemAt(int itemIndex, DatabaseMaintenance poi);

    /**
     * Called from onDialogCancelled with the current file name before the adapter is rebound.
     */
    protected abstract boolean deletePicture(String fileName);

    @Override
    public final void onCaptionSaved(String fileName, String caption, long journalId) {
        if (this.pictureAdapter != null) {
            // fileName comes from the caption dialog and is not compared with the picture on
            // screen; the comment refresh afterwards shows whatever picture is current, with
            // checkServer true.
            DatabaseMaintenance item = this.loadItem(fileName);
            item.setJournalId(journalId);
            item.caption = caption;
            this.updateItem(item);
            this.pictureAdapter.updateCounter();
            this.pictureAdapter.updateComment(true);
        }
    }

    @Override
    public final void onDialogCancelled(int dialogId, String dialogTag, Object data) {
        // This dialog id triggers the deletion. selectAt picks the picture to show next: deleting
        // index 4 of 5 selects 3, deleting index 2 of 5 keeps 2 so the following picture moves
        // into place, and with one picture selectAt is 0 but the viewer closes instead.
        if (dialogId == R.string.Are_you_sure_to_delete_this_picture) {
            int viewPosition = this.pictureAdapter.getCurrentIndex();
            int posCount = this.pictureAdapter.getCount();
            int newPos = posCount - 1;
            int selectAt = viewPosition;
            if (viewPosition == newPos && posCount > 1) {
                selectAt = viewPosition - 1;
            } else if (viewPosition >= newPos) {
                selectAt = newPos;
            }

            this.deletePicture(this.pictureAdapter.getCurrentFileName());
            // Only one listener is told: an activity implementing JournalMainListener takes
            // precedence over a parent PictureChangeListener.
            if (this.getActivity() instanceof JournalMainFragment.JournalMainListener) {
                ((JournalMainFragment.JournalMainListener) this.getActivity()).onJournalChanged();
            } else if (this.getParentFragment() instanceof PictureChangeListener) {
                ((PictureChangeListener) this.getParentFragment()).onPictureChanged();
            }

            // Deleting the only picture closes the viewer. A DialogFragment parent is dismissed; otherwise
            // the activity navigates back.
            if (posCount == 1) {
                if (this.getParentFragment() instanceof DialogFragment) {
                    ((DialogFragment) this.getParentFragment()).dismiss();
                } else {
                    ((BaseMtripActivity) this.getActivity()).onBackNavigate();
                }
            } else {
                // Rebinding with a new cursor reloads image, counter and caption at selectAt.
                if (this.pictureAdapter != null)
                    this.pictureAdapter.bindCursor(this.getCursor(), selectAt);
            }
        }
        // Handles the dialog LocateOnMapClickListener raises for a location outside the map; the
        // tag is the "lat;lon" string built there, e.g. "59.91;10.75" splits into two parts and
        // opens that point. Nothing opens when showNoInternet returns false.
        if (dialogId == R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map) {
            if (!this.showNoInternet())
                return;
            try {
                if (dialogTag != null) {
                    String[] latLonString = dialogTag.split(";");
                    if (latLonString.length == 2) {
                        AppNavigator.openUrl(MapDao.buildMapsUrlFromStrings(latLonString[0], latLonString[1]), this.getActivity());
                        return;
                    }
                }
                // Without a two-part tag the subclass's map position is opened instead, or nothing
                // if it is null; any exception while building or opening the URL is logged.
                org.mapsforge.core.GeoPoint center = this.getMapPosition();
                if (center != null)
                    AppNavigator.openUrl(MapDao.buildMapUrl(center), this.getActivity());
                return;
            } catch (Exception ex) {
                AppUtils.logError(ex, false);
            }
        }
    }

    @Override
    public final void onDialogConfirmed(int dialogId, String dialogTag, Object data) {
    }

    @Override
    public final void onDialogDismissed(int dialogId) {
    }

    public final boolean handleBackPressed() {
        return this.isActivityGone();
    }

    @Override
    public void onPhotoResult(Integer requestCode, Integer resultCode, String picture) {
        // A result code of -110 leaves the viewer as it is; otherwise the cursor is fetched again
        // and the adapter moves to the position DatabaseMaintenance.findPosition reports for the
        // new picture.
        if (resultCode.intValue() != -110) {
            Cursor cursor = this.getCursor();
            int idx = DatabaseMaintenance.findPosition(picture, cursor);
            this.pictureAdapter.bindCursor(cursor, idx);
        }
    }

    @Override
    public final void onPhotoFailed(int code) {
        this.showWarning(143);
    }

    protected abstract void saveLocation(double center_latitude_key, double center_longitude_key, String fileName);

    static boolean isJournalMode(PictureViewerFragment fragment) {
        // This test also picks the picture path in ShareTask and the loader flag in
        // PictureCursorAdapter, where instanceof is checked directly.
        return fragment instanceof JournalBrowserFragment;
    }

    // Asks the user to confirm deleting the current picture.
    static void confirmDelete(PictureViewerFragment fragment) {
        // The dialog's id is the delete question's string resource, which onDialogCancelled
        // matches to delete the picture.
        AppNavigator.showLocalizedDialog(fragment.getChildFragmentManager(), fragment.getString(R.string.Delete),
                fragment.getString(R.string.Are_you_sure_to_delete_this_picture),
                R.string.Are_you_sure_to_delete_this_picture, fragment.getContext());
    }

    // Opens the share options for the current picture, or reports that there is none.
    static void sharePicture(PictureViewerFragment fragment) {
        // The subclass's hasPicture decides whether the current file can be shared.
        if (fragment.hasPicture(fragment.pictureAdapter.getCurrentFileName())) {
            ShareOptionsDialog.showShareDialog(fragment.getChildFragmentManager());
            return;
        }
        AppNavigator.showOkMessageDialog((BaseMtripActivity) fragment.getActivity(), fragment.getString(R.string.No_Pictures));
    }

    protected abstract boolean hasPicture(String fileName);

    /**
     * Receives the Uri intent built for result 84.
     */
    protected abstract void sendIntent(Intent shareData);

    /**
     * Supplies the text when sharing with id 304.
     */
    protected abstract String getPictureCaption(String fileName, Context context);

    /**
     * Fallback point for the outside-the-map dialog when its tag is unusable; may return null.
     */
    protected abstract org.mapsforge.core.GeoPoint getMapPosition();

    /**
     * Raw AsyncTask: onPreExecute shows a warning on the main thread, doInBackground builds the
     * send intent from the file name passed to execute, and onPostExecute logs analytics and
     * starts the intent. Both main-thread steps first check isActivityGone.
     */
    public final class ShareTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] arg) {
            return this.buildShareIntent(arg);
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Intent result = (Intent) arg;
            if (!PictureViewerFragment.this.isActivityGone()) {
                PictureViewerFragment.this.getContext();
                EventTracker.logEvent("picture", "email", -1);
                AnalyticsTracker.trackEvent("Picture", "Share", "Email", false, false, PictureViewerFragment.this.getContext());
                // A null intent, from an exception or a missing argument, is skipped, while the
                // analytics events and showErrorMessage(143) still run.
                if (result != null)
                    PictureViewerFragment.this.startActivity(result);
                PictureViewerFragment.this.showErrorMessage(143);
                super.onPostExecute(result);
            }
        }

        @Override
        protected final void onPreExecute() {
            if (!PictureViewerFragment.this.isActivityGone()) {
                if (!PictureViewerFragment.this.showNoInternet())
                    return;

                PictureViewerFragment.this.showWarning(143);
                super.onPreExecute();
            }
        }

        private Intent buildShareIntent(Object... args) {
            try {
                if (args != null && args.length > 0) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    Context context = PictureViewerFragment.this.getContext();
                    String fileName = (String) args[0];

                    if (PictureViewerFragment.this instanceof JournalBrowserFragment) {
                        return ShareUtils.createImageIntent(StoragePaths.getInstance(context).getPicturePath(fileName), context);

                    } else {
                        if (ImageUtils.fileExists(fileName, context))
                            return ShareUtils.createImageIntent(ImageUtils.resolvePath(fileName, context), context);

                        return shareIntent;
                    }
                }
            } catch (Exception ex) {
                AppUtils.logError(ex, false);
            }

            return null;
        }
    }

    public interface PictureChangeListener {
        void onPictureChanged();
    }

    /**
     * Ties the pager superclass to this fragment's views: each move to a new position loads the
     * image, updates the counter and refreshes the caption. cursor, columnName, currentFileName
     * and the two colors come from CursorPagerAdapter.
     */
    final class PictureCursorAdapter extends CursorPagerAdapter {
        public PictureCursorAdapter(Cursor cursor, View previousView, View nextView, int startPosition, String columnName) {
            super(cursor, previousView, nextView, startPosition, columnName);
            // Only the image is loaded by the constructor; counter and caption are left until the
            // first bind, move or tap.
            this.showCaption(this.currentFileName);
        }

        private void showCaption(String filename) {
            // Loads the picture file into photoView through PictureLoader; the last argument is
            // true for JournalBrowserFragment.
            PictureLoader.load(filename, PictureViewerFragment.this.photoView, PictureViewerFragment.this instanceof JournalBrowserFragment);
        }

        final void updateCounter() {
            int pictureCount = this.cursor.getCount();
            // Example: index 2 of 5 shows "3/5"; an empty cursor or an index past the end clears
            // the text.
            int currentPosition = this.getCurrentIndex() + 1;
            if (pictureCount > 0 && currentPosition <= pictureCount) {
                PictureViewerFragment.this.photoCountView.setText(String.format("%d/%d", currentPosition, pictureCount));
            } else {
                PictureViewerFragment.this.photoCountView.setText("");
            }
        }

        private void updateComment(boolean checkServer) {
            // In full screen the caption is hidden rather than redrawn.
            if (PictureViewerFragment.this.fullScreen)
                PictureViewerFragment.this.commentView.setVisibility(View.GONE);
            else
                PictureViewerFragment.this.showComment(this.getCurrentFileName(), PictureViewerFragment.this.commentView, checkServer);
        }

        @Override
        public final void bindCursor(Cursor cursor, int position) {
            // Positions from 0 up to getCount() pass; a null or empty cursor is ignored and the
            // current picture stays. Counter and caption are refreshed after the superclass
            // binding.
            if (cursor != null && cursor.getCount() != 0 && position >= 0 && position <= cursor.getCount()) {
                cursor.moveToPosition(position);
                this.showCaption(cursor.getString(cursor.getColumnIndex(this.columnName)));
                super.bindCursor(cursor, position);
                this.updateCounter();
                this.updateComment(false);
            }
        }

        @Override
        public final void setCurrentIndex(int position) {
            // Ignored for a null or empty cursor; image, counter and caption are refreshed before
            // the superclass records the new position.
            if (this.cursor != null && this.cursor.getCount() != 0) {
                this.cursor.moveToPosition(position);
                this.showCaption(this.cursor.getString(this.cursor.getColumnIndex(this.columnName)));
                this.updateCounter();
                this.updateComment(false);
                super.setCurrentIndex(position);
            }
        }

        @Override
        public final void onNext() {
            // Paging hook from the superclass: reloads the image for the new current file, then
            // counter and caption, the same steps onPrevious takes.
            this.refreshCaption();
            this.updateCounter();
            this.updateComment(false);
        }

        private void refreshCaption() {
            this.showCaption(this.getCurrentFileName());
        }

        @Override
        public final void onPrevious() {
            this.refreshCaption();
            this.updateCounter();
            this.updateComment(false);
        }

        @Override
        public final void setNextEnabled(View buttonView, boolean enabled) {
            // The arrow is recolored only when the button is a ViewGroup holding nextPictureIV;
            // enabling applies to any view.
            if (buttonView instanceof ViewGroup) {
                TextView nextArrow = (TextView) buttonView.findViewById(R.id.nextPictureIV);
                if (enabled) {
                    nextArrow.setTextColor(this.enabledColor);
                } else {
                    nextArrow.setTextColor(this.disabledColor);
                }
            }

            buttonView.setEnabled(enabled);
        }

        @Override
        public final void setPreviousEnabled(View buttonView, boolean enabled) {
            // Same rule as setNextEnabled, using previousPictureIV for the arrow.
            if (buttonView instanceof ViewGroup) {
                TextView previousArrow = (TextView) buttonView.findViewById(R.id.previousPictureIV);
                if (enabled) {
                    previousArrow.setTextColor(this.enabledColor);
                } else {
                    previousArrow.setTextColor(this.disabledColor);
                }
            }

            buttonView.setEnabled(enabled);
        }
    }
}
