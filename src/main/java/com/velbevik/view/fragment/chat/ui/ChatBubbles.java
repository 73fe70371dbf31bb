package com.velbevik.view.fragment.chat.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

import com.velbevik.guides.R;

/**
 * Backgrounds of the message bubbles. Messages of one sender sent within a minute are grouped:
 * the corners between grouped bubbles are squared on the sender's side.
 */
public final class ChatBubbles {

    private ChatBubbles() {
    }

    public static Drawable singleBubble(Context context, boolean isSender) {
        return bubble(context, isSender, true, true);
    }

    public static Drawable firstBubble(Context context, boolean isSender) {
        return bubble(context, isSender, true, false);
    }

    public static Drawable middleBubble(Context context, boolean isSender) {
        return bubble(context, isSender, false, false);
    }

    public static Drawable lastBubble(Context context, boolean isSender) {
        return bubble(context, isSender, false, true);
    }

    private static Drawable bubble(Context context, boolean isSender, boolean roundTop, boolean roundBottom) {
        float r = context.getResources().getDisplayMetrics().density * 16;
        float s = context.getResources().getDisplayMetrics().density * 4;
        float top = roundTop ? r : s;
        float bottom = roundBottom ? r : s;
        GradientDrawable drawable = new GradientDrawable();
        // isSender is true for the other users' messages (dark text), false for the user's own (white text).
        drawable.setColor(ContextCompat.getColor(context, isSender ? R.color.ultraLightGreyColor : R.color.mainColor));
        // Radii go top-left, top-right, bottom-right, bottom-left, each as an x/y pair.
        drawable.setCornerRadii(isSender
                ? new float[]{r, r, top, top, bottom, bottom, r, r}
                : new float[]{top, top, r, r, r, r, bottom, bottom});
        return drawable;
    }
}
