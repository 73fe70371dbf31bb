package com.velbevik.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKScreenPoint;

import com.velbevik.api.AccountService;
import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.osm.views.balloon.BalloonViewFactory;
import com.velbevik.poi.MapAnnotation;
import com.velbevik.poi.Poi;
import com.velbevik.poi.SortKeyLookup;
import com.velbevik.poi.Trip;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.CouponCodeDialogFragment;

/**
 * Keyboard, view and dialog helpers shared by the screens.
 */
public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    /**
     * A map marker drawn with the given view at the place; defaultMarker marks a plain marker
     * (not the subject's one); offset (may be null) shifts the view from the place.
     */
    public static MapAnnotation createAnnotation(int id, double latitude, double longitude, boolean defaultMarker,
                                                 View view, SKScreenPoint offset) {
        MapAnnotation annotation = new MapAnnotation(id);
        annotation.setLocation(new SKCoordinate(latitude, longitude));
        SKAnnotationView annotationView = new SKAnnotationView();
        annotationView.setView(view);
        annotation.setAnnotationView(annotationView);
        if (offset != null) {
            annotation.setOffset(offset);
        }
        annotation.isDefaultMarker = defaultMarker;
        return annotation;
    }

    /** A marker showing the label (e.g. a day number) on the colour; big for the highlighted one. */
    public static MapAnnotation createAnnotation(int id, double latitude, double longitude, boolean big, int color,
                                                 String label, Context context, Typeface typeface) {
        View view = BalloonViewFactory.createMarkerView(color, label, context, typeface,
                big ? R.layout.marker_big_layout : R.layout.marker_layout);
        return createAnnotation(id, latitude, longitude, false, view, null);
    }

    /** The plain marker of a search result; it always has the id -400, so a new result replaces it. */
    public static MapAnnotation createSearchMarker(double latitude, double longitude, Context context) {
        View view = BalloonViewFactory.createMarkerView(ContextCompat.getColor(context, R.color.mainColor), "", context);
        return createAnnotation(-400, latitude, longitude, true, view, null);
    }

    /** Label of the no-connection dialog's button that opens the network settings. */
    public static String getDialogTitle(Context context) {
        return context.getString(R.string.Settings);
    }

    /** Lets the dialog's window resize above the keyboard, keyboard hidden at first. */
    public static void applyInputMode(DialogFragment fragment) {
        if (fragment.getDialog() != null && fragment.getDialog().getWindow() != null) {
            fragment.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /** Lets the activity's window resize above the keyboard, keyboard hidden at first. */
    public static void applyInputMode(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /** The keyboard follows the field's focus: shown when it gains focus, hidden when it loses it. */
    public static void attachKeyboardBehavior(final TextView field) {
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard(field);
                } else {
                    hideKeyboard(field);
                }
            }
        });
    }

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void setBackground(View view, Drawable background) {
        if (view != null) {
            view.setBackground(background);
        }
    }

    public static void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public static void showCallout(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.bringToFront();
        }
    }

    /** Width in pixels the view takes when laid out unconstrained. */
    public static int measureMarker(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }

    /** Grid columns of the guide list: two on a tablet-sized screen, one otherwise. */
    public static int getColumnCount(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 2 : 1;
    }

    /** Shows the localized name of the sort key on the sort button. */
    public static void setSubjectLabel(BaseMtripActivity activity, String sortField, TextView label) {
        if (activity == null || label == null) {
            return;
        }
        label.setText(SortKeyLookup.getSortKeyName(SharePostDao.getInstance(activity.getApplicationContext()), sortField));
    }

    /**
     * Stores the days picked in the date selection dialog for a point of interest (the trip's
     * accommodation): it becomes a visit on each day from fromDay to toDay (1-based).
     */
    public static boolean storeDates(Activity activity, int poiId, int fromDay, int toDay) {
        if (activity == null) {
            return false;
        }
        return Poi.recalculateDays(poiId, fromDay, toDay, SharePostDao.getInstance(activity.getApplicationContext()));
    }

    /**
     * Saved sort field of a list (under sortKey), else the default: the trip's dates or the date
     * of the items for dated subjects, the popularity rank otherwise.
     */
    public static String getSortField(int subjectId, boolean hasDates, Trip trip, String sortKey, Database db) {
        final String saved = AppPreferences.getInstance(db.context).getString(sortKey, null);
        if (!StringUtils.isEmpty(saved)) {
            return saved;
        }
        if (hasDates) {
            return GuideUtils.getSortField(trip != null && trip.getStartMillis() > 0, true);
        }
        return GuideUtils.getSortField(false, false);
    }

    /**
     * Checks the coupon code typed in the coupon dialog against the server for the current
     * guide; only an accepted code reaches the listener, any other answer shows a refusal.
     */
    public static void handleDialogAction(final BaseMtripActivity activity, final String couponCode,
                                          final CouponCodeDialogFragment.OnCouponConfirmedListener listener) {
        if (activity == null || StringUtils.isBlank(couponCode)) {
            return;
        }
        final Context context = activity.getApplicationContext();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                AppConfig.load(context);
                return AccountService.validateCoupon(couponCode.trim(), AppConfig.getValue(context, AppConfig.guideId), AppConfig.guideId, context);
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (activity.isFinishing()) {
                    return;
                }
                if (result != null && result == 200) {
                    listener.onCouponConfirmed();
                } else {
                    activity.showMessage(R.string.coupon_code_refused);
                }
            }
        }.execute();
    }
}
