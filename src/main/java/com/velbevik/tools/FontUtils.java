package com.velbevik.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's typefaces, loaded once from assets/fonts. A font missing from the assets falls back
 * to the system typeface of the same weight.
 */
public final class FontUtils {

    private static final Map<String, Typeface> CACHE = new HashMap<>();

    private FontUtils() {
    }

    private static synchronized Typeface load(Context context, String asset, Typeface fallback) {
        Typeface typeface = CACHE.get(asset);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), asset);
            } catch (RuntimeException e) {
                typeface = fallback;
            }
            CACHE.put(asset, typeface);
        }
        return typeface;
    }

    public static Typeface getKelsonBold(Context context) {
        return load(context, "fonts/Kelson-Bold.otf", Typeface.DEFAULT_BOLD);
    }

    public static Typeface getKelsonRegular(Context context) {
        return load(context, "fonts/Kelson-Regular.otf", Typeface.DEFAULT);
    }

    public static Typeface getOpenSansRegular(Context context) {
        return load(context, "fonts/OpenSans-Regular.ttf", Typeface.DEFAULT);
    }

    public static Typeface getOpenSansLight(Context context) {
        return load(context, "fonts/OpenSans-Light.ttf", Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    public static Typeface getOpenSansSemiBold(Context context) {
        return load(context, "fonts/OpenSans-Semibold.ttf", Typeface.DEFAULT_BOLD);
    }

    public static Typeface getOpenSansCondensedBold(Context context) {
        return load(context, "fonts/OpenSans-CondBold.ttf", Typeface.create("sans-serif-condensed", Typeface.BOLD));
    }

    /** The icon font whose glyphs draw category and transport symbols. */
    public static Typeface getIconTypeface(Context context) {
        return load(context, "fonts/mtrip-icons.ttf", Typeface.DEFAULT);
    }

    /** Icon font of the ancillary service rows. */
    public static Typeface getAncillaryTypeface(Context context) {
        return load(context, "fonts/mtrip-ancillary.ttf", Typeface.DEFAULT);
    }

    /** Icon font of the special guide rows (search, favourites, trip...). */
    public static Typeface getSpecialTypeface(Context context) {
        return load(context, "fonts/mtrip-special.ttf", Typeface.DEFAULT);
    }

    /** Handwriting font of postcard messages. */
    public static Typeface getMessageTypeface(Context context) {
        return load(context, "fonts/postcard-message.ttf", Typeface.create(Typeface.SERIF, Typeface.ITALIC));
    }

    /** Typeface for drawing without a context (map labels). */
    public static Typeface getTypeface() {
        return Typeface.DEFAULT;
    }

    /** Typeface set by a text appearance style: its font family and text style. */
    public static Typeface getTypeface(int styleRes, Context context) {
        final TypedArray a = context.obtainStyledAttributes(styleRes, new int[]{android.R.attr.textStyle, android.R.attr.fontFamily});
        try {
            final int textStyle = a.getInt(0, Typeface.NORMAL);
            final String family = a.getString(1);
            return family == null ? Typeface.defaultFromStyle(textStyle) : Typeface.create(family, textStyle);
        } finally {
            a.recycle();
        }
    }
}
