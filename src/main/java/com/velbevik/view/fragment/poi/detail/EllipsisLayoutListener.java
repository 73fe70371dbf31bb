/*
 * Decides once, after the description text has been laid out, whether its last line was cut off
 * with an ellipsis. It shows the chevron only in that case and then gives the text an end margin
 * to leave room for it. applyProgress registers a new listener each time it sets the description,
 * and the listener removes itself after its first layout pass.
 */
package com.velbevik.view.fragment.poi.detail;

import android.text.Layout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.velbevik.guides.R;

final class EllipsisLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final PlaceDetailFragment owner;

    EllipsisLayoutListener(PlaceDetailFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {

        if (owner.isActivityGone())
            return;

        // getLayout is null until the text has been measured, so a pass without a layout changes
        // nothing.
        Layout l = owner.descriptionTV.getLayout();
        if (l != null) {
            int lines = l.getLineCount();
            if (lines > 0){
                // Only the last line is checked, because a text cut to its maximum line count
                // ellipsizes its final visible line.
                boolean isEllipsized = l.getEllipsisCount(lines -1) > 0 ;
                owner.chevron.setVisibility(isEllipsized ? View.VISIBLE : View.GONE);
                if (isEllipsized) {
                    LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams)owner.descriptionTV.getLayoutParams();
                    // The margin is added only when the text is truncated; applyProgress has
                    // already reset it to 0 before registering.
                    contentParams.setMarginEnd((int)owner.getResources().getDimension(R.dimen.md_default_margin));
                }
            }
        }
        // Removing the listener here means it runs for one layout pass, even when there was no
        // layout or there were zero lines.
        owner.descriptionTV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
