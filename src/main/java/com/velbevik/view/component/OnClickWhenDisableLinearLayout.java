package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A layout used as a button that, while disabled, still hands taps to an
 * {@link OnClickWhenDisableButton.OnClickWhenEnabledListener}; the tap goes on as a click only if the
 * listener has enabled the layout (the AR check, which never does, runs the AR flow itself).
 */
public class OnClickWhenDisableLinearLayout extends LinearLayout {

    private OnClickWhenDisableButton.OnClickWhenEnabledListener onClickWhenEnabledListener;

    public OnClickWhenDisableLinearLayout(Context context) {
        super(context);
    }

    public OnClickWhenDisableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnClickWhenDisableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnClickWhenEnabledListener(OnClickWhenDisableButton.OnClickWhenEnabledListener listener) {
        this.onClickWhenEnabledListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While disabled, the children get no taps: the layout takes them.
        return !isEnabled() && onClickWhenEnabledListener != null || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() && onClickWhenEnabledListener != null) {
            if (event.getAction() == MotionEvent.ACTION_UP && !onClickWhenEnabledListener.onDisabledClick() && isEnabled()) {
                performClick();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
