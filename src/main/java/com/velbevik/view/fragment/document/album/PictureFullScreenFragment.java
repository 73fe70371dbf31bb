/*
 * Shows the front and back images of one document full screen and lets the user switch between
 * them with horizontal flings. onCreate reads a JSON string and a front flag from the arguments.
 * onActivityCreated parses the JSON on a background thread and, back on the main thread, builds a
 * two-row cursor and a PictureCursorAdapter. The adapter draws the chosen row into photoView,
 * enables or disables the previous and next buttons, and writes an "n/count" counter. Touches on
 * photoView reach the GestureDetector through ForwardingTouchListener, attached only once the
 * adapter exists. This fragment handles the detector's callbacks: a single tap toggles banners and
 * fullscreen, and a fling moves the adapter.
 */
package com.velbevik.view.fragment.document.album;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ZoomableImageView;
import com.velbevik.view.component.pager.CursorPagerAdapter;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;

import org.json.JSONObject;

/**
 * a Class for displaying and controlling the album inside the dialog
 */
public final class PictureFullScreenFragment extends BaseMtripFragment implements GestureDetector.OnGestureListener
{
    ZoomableImageView photoView;
    RelativeLayout previousButton;
    RelativeLayout nextButton;
    private TextView titleCounter;
    /**
     * Created in onViewCreated with this fragment as listener and read directly by
     * ForwardingTouchListener, so it must exist before that listener is attached.
     */
    GestureDetector gestureDetector;
    /**
     * Null until the background parse succeeds; the fling handler and onDestroy check for null
     * before using it.
     */
    PictureCursorAdapter cursorAdapter;
    /**
     * False while the banners are visible; each single tap inverts it.
     */
    private boolean bannersHidden;
    String blobData;
    /**
     * Picks the first picture: true starts at cursor row 0 (the front image), false at row 1 (the
     * back image).
     */
    boolean isFront;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(
            R.layout.picture_full_screen_fragement_layout,
            container,
            false);
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();
        final View backBtn = view.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new BackButtonListener(this));
        photoView = view.findViewById(R.id.photoImageView);
        bannersHidden = false;
        gestureDetector = new GestureDetector(context, this);
        titleCounter = view.findViewById(R.id.titleNumberOfPhotos);
        previousButton = view.findViewById(R.id.previousPictureRL);
        nextButton = view.findViewById(R.id.nextPictureRL);
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Parsing runs off the main thread, while onPostExecute runs on the main thread, where the
        // views may be changed.
        new AsyncTask<Void, Void, JSONObject>()
        {

            @Override
            protected JSONObject doInBackground(final Void... voids)
            {
                return loadDocumentJson();
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject)
            {
                super.onPostExecute(jsonObject);
                // The activity may be gone when parsing ends, or the parse may have returned null;
                // in either case no adapter or touch listener is set up.
                if (!isActivityGone() && jsonObject != null)
                {
                    // Create the cursor

                    cursorAdapter = new PictureCursorAdapter(
                        buildCursor(jsonObject),
                        previousButton,
                        nextButton,
                        !isFront ? 1 : 0,
                        "ZIMAGEFILENAME");
                    // Gestures are routed to the detector only from this point, once cursorAdapter
                    // is ready.
                    photoView.setOnTouchListener(new ForwardingTouchListener(PictureFullScreenFragment.this));
                }
            }

            private JSONObject loadDocumentJson()
            {
                JSONObject jsonObject = null;
                // Any exception from the parse is logged and turned into null, which onPostExecute
                // treats as nothing to show.
                try
                {
                    // Parses the document json
                    jsonObject = new JSONObject(blobData);
                }
                catch (final Exception e)
                {
                    AppUtils.logError(e, false);
                    return null;
                }
                return jsonObject;
            }
        }.execute();
    }

    /**
     * Always builds two rows: position 0 holds front_image and position 1 holds back_image, so the
     * counter reads 1/2 or 2/2. optString does not throw for a missing key, so a document without
     * one image still gets both rows.
     */
    static protected Cursor buildCursor(JSONObject jsonObject)
    {
        //Built as a Cursor
        final MatrixCursor matrixCursor = new MatrixCursor(new String[] { "id", "ZIMAGEFILENAME" });
        matrixCursor.addRow(new Object[] { 1, jsonObject.optString("front_image") });
        matrixCursor.addRow(new Object[] { 2, jsonObject.optString("back_image") });
        return matrixCursor;
    }

    @Override
    public final boolean onSingleTapUp(final MotionEvent e)
    {
        // Each tap inverts the flag, and the local copy below selects the branch.
        this.bannersHidden = this.bannersHidden ? false : true;
        final boolean bannersHidden = this.bannersHidden;

        final View bannerBottom = getView().findViewById(R.id.bannerDownGuidePhotoLL);
        final View bannerTop = getView().findViewById(R.id.bannerTopGuidePhotoLL);
        final View bannerTopBackground = getView().findViewById(R.id.backgroundBannerTopIV);

        // The fullscreen flags go on the host activity's window.
        final Window window = getActivity().getWindow();

        if (bannersHidden)
        {
            // FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so each branch clears the
            // opposite flag as it adds its own.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            bannerTop.setVisibility(View.GONE);
            bannerBottom.setVisibility(View.GONE);
            bannerTopBackground.setVisibility(View.GONE);

        } else {

            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            bannerTop.setVisibility(View.VISIBLE);
            bannerBottom.setVisibility(View.VISIBLE);
            bannerTopBackground.setVisibility(View.VISIBLE);
        }

        return true;
    }

    @Override
    public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
    {
        // A fling that drifts more than 250 px vertically is not treated as a page swipe.
        if (Math.abs(e1.getY() - e2.getY()) > 250)
        {
            return false;
        }
        // ignore the vertical elements of the user gesture.
        if ((e1.getX() - e2.getX() > 120 && (Math.abs(velocityX) > 200))) //right to left gesture
        {
            // A swipe counts when the finger travels over 120 px horizontally at more than 200
            // px/s. For example, going from x=500 to x=300 at velocityX -400 covers 200 px
            // leftwards and shows the next picture. The mirror movement shows the previous one.
            if(cursorAdapter != null)
            {
                cursorAdapter.showNext();
            }
        }
        else if ((e2.getX() - e1.getX() > 120 && (Math.abs(velocityX) > 200))) // left to right gesture
        {
            if(cursorAdapter != null)
            {
                cursorAdapter.showPrevious();
            }
        }
        else if ((e1.getY() - e2.getY() > 120 && (Math.abs(velocityX) > 200))) // down to up gesture
        {

        }
        else if ((e2.getY() - e1.getY() > 120 && (Math.abs(velocityX) > 200))) // up to down gesture
        {

        }

        return false;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Analytics.logEvent("PictureFullScreen");
        // These keys come from AlbumDialog.show; they are read here so they are ready before
        // onActivityCreated starts parsing.
        blobData = getArguments().getString("blobData");
        isFront = getArguments().getBoolean("isFront");
    }

    @Override
    public final void onDestroy()
    {
        // The adapter is null if the parse never succeeded, and release is skipped then.
        if(cursorAdapter != null)
        {
            cursorAdapter.release();
        }
        titleCounter = null;
        blobData = null;

        super.onDestroy();
    }

    /**
     * Dismisses the hosting dialog, or goes back in the activity when not shown inside a dialog.
     */
    static void close(final PictureFullScreenFragment fragment)
    {
        // Inside AlbumDialog the parent is a DialogFragment, so closing dismisses the whole
        // dialog. Otherwise the cast below requires the host to be a BaseMtripActivity.
        if (fragment.getParentFragment() instanceof DialogFragment)
        {
            ((DialogFragment) fragment.getParentFragment()).dismiss();
            return;
        }
        ((BaseMtripActivity) fragment.getActivity()).onBackNavigate();
    }

    @Override
    public final boolean onDown(final MotionEvent motionEvent)
    {
        // Returning true makes the detector report the down event as handled, so the view keeps
        // receiving the rest of the gesture and taps and flings can be recognised.
        return true;
    }

    @Override
    public final void onShowPress(final MotionEvent motionEvent)
    {

    }

    @Override
    public final boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY)
    {
        return false;
    }

    @Override
    public final void onLongPress(final MotionEvent motionEvent)
    {

    }

    /**
     * The adapter to handle the cursor
     */
    final class PictureCursorAdapter extends CursorPagerAdapter
    {
        /**
         * Hands the start row to the base adapter, then shows startPosition at once, so the first
         * picture and counter appear without a swipe.
         */
        public PictureCursorAdapter(
            final Cursor cursor,
            final View leftBtn,
            final View rightBtn,
            final int startShowingAsVersion,
            final String zimagefilename)
        {
            super(cursor, leftBtn, rightBtn, startShowingAsVersion, zimagefilename);
            setCurrentIndex(startPosition);
        }

        private void updateCounter()
        {
            // Displays a one-based position: index 1 in a 2-row cursor gives "2/2". An empty
            // cursor or an index past the end clears the text.
            final int count = cursor.getCount();
            final int index = getCurrentIndex() + 1;
            if (count > 0 && index <= count)
            {
                titleCounter.setText(String.format("%d/%d", index, count));
            }
            else
            {
                titleCounter.setText("");
            }
        }

        @Override
        public final void bindCursor(final Cursor cursor, final int index)
        {
            // Empty cursors and out-of-range indexes are ignored, leaving the current picture and
            // counter as they were.
            if (cursor != null && cursor.getCount() != 0 && index >= 0 && index < cursor.getCount())
            {
                cursor.moveToPosition(index);
                // The row's image string is drawn before the base class binds, and the counter is
                // refreshed afterwards.
                showDocument(cursor.getString(cursor.getColumnIndex(columnName)));
                super.bindCursor(cursor, index);
                updateCounter();
            }
        }

        private void showDocument(final String file)
        {
            GuideVoyageDocumentsActivity.setBase64Image(photoView, file);
        }

        @Override
        public final void setCurrentIndex(final int index)
        {
            // Does nothing on a null or empty cursor; otherwise it moves to that row and draws its
            // image directly.
            if (cursor != null && cursor.getCount() != 0)
            {
                cursor.moveToPosition(index);

                GuideVoyageDocumentsActivity.setBase64Image(photoView,cursor.getString(cursor.getColumnIndex(columnName)));

                updateCounter();
                super.setCurrentIndex(index);
            }
        }

        @Override
        public final void onNext()
        {
            // Redraws from getCurrentFileName() and refreshes the counter; onPrevious below does
            // the same work.
            showCurrentDocument();
            updateCounter();
        }

        private void showCurrentDocument()
        {
            showDocument(getCurrentFileName());
        }

        @Override
        public final void onPrevious()
        {
            showCurrentDocument();
            updateCounter();
        }

        @Override
        public final void setNextEnabled(final View continueButton, final boolean enabled)
        {
            // Only a ViewGroup button has the arrow text child to recolour, but the enabled state
            // is applied to the button in every case.
            if (continueButton instanceof ViewGroup)
            {
                final TextView continueText = ((TextView) ((ViewGroup) continueButton).findViewById(R.id.nextPictureIV));
                if (enabled)
                {
                    continueText.setTextColor(enabledColor);
                } else {
                    continueText.setTextColor(disabledColor);
                }
            }
            continueButton.setEnabled(enabled);
        }

        @Override
        public final void setPreviousEnabled(final View button, final boolean enabled)
        {
            if (button instanceof ViewGroup)
            {
                // Same pattern as setNextEnabled, using the previousPictureIV child.
                final TextView continueText = ((TextView) ((ViewGroup) button).findViewById(R.id.previousPictureIV));
                if (enabled)
                {
                    continueText.setTextColor(enabledColor);
                } else {
                    continueText.setTextColor(disabledColor);
                }
            }
            button.setEnabled(enabled);
        }
    }
}
