/*
 * Stand-in for biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior of ViewPagerBottomSheet
 * (biz.laenger.android:vpbs), which no registry serves.
 * Plain stand-in: a behaviour that only remembers which child scrolls.
 */
package biz.laenger.android.vpbs;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class ViewPagerBottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    private boolean scrollingChildValid;

    @SuppressWarnings("unchecked")
    public static <V extends View> ViewPagerBottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof ViewPagerBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with ViewPagerBottomSheetBehavior");
        }
        return (ViewPagerBottomSheetBehavior<V>) behavior;
    }

    /** The scrolling child is looked up again on the next scroll, e.g. after a page change. */
    public void invalidateScrollingChild() {
        scrollingChildValid = false;
    }
}
