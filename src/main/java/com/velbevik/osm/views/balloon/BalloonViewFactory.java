package com.velbevik.osm.views.balloon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.guides.R;
import com.velbevik.tools.FontUtils;

/**
 * Builds the views drawn on the maps: POI markers, balloons, area markers and icons.
 */
public final class BalloonViewFactory {

    /**
     * Side of the marker background, in dp.
     */
    private static final int MARKER_SIZE_DP = 32;

    private BalloonViewFactory() {
    }

    /**
     * Marker of a POI: its symbol on its subject colour, in the given layout (marker_layout or
     * marker_big_layout). A null typeface means the icon font.
     */
    public static View createMarkerView(int color, String symbol, Context context, Typeface typeface, int layoutId) {
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        view.findViewById(R.id.iconSubject1BkgLL).setBackgroundColor(color);
        TextView icon = (TextView) view.findViewById(R.id.iconSubject1ITV);
        icon.setTypeface(typeface != null ? typeface : FontUtils.getIconTypeface(context));
        icon.setText(symbol);
        return view;
    }

    public static View createMarkerView(int color, String symbol, Context context) {
        return createMarkerView(color, symbol, context, null, R.layout.marker_layout);
    }

    /**
     * Balloon with a title on the colour of the item.
     */
    public static View createBalloonView(int color, String title, Context context, Typeface typeface, int layoutId,
                                         int minWidth) {
        return updateBalloonView(color, title, typeface, LayoutInflater.from(context).inflate(layoutId, null), minWidth);
    }

    /**
     * Refills a balloon made by createBalloonView.
     */
    public static View updateBalloonView(int color, String title, Typeface typeface, View balloon, int minWidth) {
        balloon.findViewById(R.id.iconSubject1BkgLL).setBackgroundColor(color);
        TextView titleView = (TextView) balloon.findViewById(R.id.balloon_item_title);
        if (typeface != null) {
            titleView.setTypeface(typeface);
        }
        titleView.setText(title);
        balloon.setMinimumWidth(minWidth);
        return balloon;
    }

    /**
     * Marker of a city area: the name of its tile.
     */
    public static View createAreaView(String tile, Context context) {
        TextView view = new TextView(context);
        view.setText(tile);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.mainColor));
        return view;
    }

    public static View createIconView(int color, String text, Context context) {
        return createIconViewWithFont(color, text, context, FontUtils.getIconTypeface(context));
    }

    /**
     * A square label of the text on the colour; a null typeface keeps the default font.
     */
    public static View createIconViewWithFont(int color, String text, Context context, Typeface typeface) {
        TextView view = new TextView(context);
        int size = Math.round(MARKER_SIZE_DP * context.getResources().getDisplayMetrics().density);
        view.setMinimumWidth(size);
        view.setMinimumHeight(size);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(color);
        view.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        if (typeface != null) {
            view.setTypeface(typeface);
        }
        view.setText(text);
        return view;
    }

    /**
     * Round pin in the main colour, on which numbers and symbols are drawn.
     */
    public static Bitmap getMarkerBackground(Context context) {
        int size = Math.round(MARKER_SIZE_DP * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, R.color.mainColor));
        new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return bitmap;
    }
}
