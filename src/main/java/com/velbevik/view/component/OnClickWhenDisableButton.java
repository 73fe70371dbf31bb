package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that, while disabled, still hands taps to an {@link OnClickWhenEnabledListener}, which
 * may make the button usable (e.g. ask for a permission) and let the tap through as a click.
 */
public class OnClickWhenDisableButton extends AppCompatButton {

    /**
     * Asked on a tap of the disabled view.
     */
    public interface OnClickWhenEnabledListener {
        /**
         * @return true when the tap is dealt with; false lets it through as a click
         */
        boolean onDisabledClick();
    }

    private OnClickWhenEnabledListener onClickWhenEnabledListener;

    public OnClickWhenDisableButton(Context context) {
        super(context);
    }

    public OnClickWhenDisableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnClickWhenDisableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnClickWhenEnabledListener(OnClickWhenEnabledListener listener) {
        this.onClickWhenEnabledListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() && onClickWhenEnabledListener != null) {
            if (event.getAction() == MotionEvent.ACTION_UP && !onClickWhenEnabledListener.onDisabledClick()) {
                performClick();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
