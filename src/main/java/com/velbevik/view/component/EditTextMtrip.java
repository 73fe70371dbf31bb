/*
 * Adds an end-side clear icon and blank and e-mail checks to the AppCompat edit text. The icon is
 * set up once in the three-argument constructor, which both shorter constructors reach. A text
 * watcher, setEnabled and the constructor all call updateClearIcon, so the end drawable shows only
 * while the field is enabled and not blank. onTouchEvent treats a lift inside the icon's strip at
 * the right edge as a tap on it: it empties the text, which through the watcher removes the icon,
 * and then runs the listener set by setCleanBtnOnClickListener.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.velbevik.tools.FontUtils;

/**
 * The app's text field: Open Sans, with a clear button at its end while it holds text.
 */
public class EditTextMtrip extends AppCompatEditText {

    /**
     * Null when the drawable lookup fails; updateClearIcon then returns at once and no clear
     * button ever shows.
     */
    private final Drawable clearIcon;
    private View.OnClickListener cleanListener;

    public EditTextMtrip(Context context) {
        this(context, null);
    }

    public EditTextMtrip(Context context, AttributeSet attrs) {
        // Passing the platform's edit-text style attribute keeps the usual edit-text look and
        // behaviour, which a default style of 0 would drop.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public EditTextMtrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        clearIcon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        if (clearIcon != null) {
            // The icon is 1.2 times the text size, so 40 px text gives a 48 by 48 icon; bounds are
            // needed because setCompoundDrawables draws a drawable at the bounds it already has.
            int size = (int) (getTextSize() * 1.2f);
            clearIcon.setBounds(0, 0, size, size);
        }
        // In the layout editor preview the font is not loaded and the default typeface shows.
        if (!isInEditMode()) {
            setTypeface(FontUtils.getOpenSansRegular(context));
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including setValue and the clear button's setText, so the
                // icon appears with the first non-space character and goes when the text turns
                // blank.
                updateClearIcon();
            }
        });
        // Text set from layout attributes inside the superclass constructor came before the
        // watcher existed, so the icon state is set once here.
        updateClearIcon();
    }

    /**
     * Replaces the text and puts the cursor at its end.
     */
    public void setValue(CharSequence value) {
        setText(value);
        Editable text = getText();
        if (text != null) {
            // Puts the cursor after the last character, e.g. at 4 for "Oslo".
            setSelection(text.length());
        }
    }

    /**
     * Sets the value only while the field is blank, so what the user typed stays.
     */
    public void setDefaultValue(CharSequence value) {
        // Whitespace counts as blank, so a field holding only "  " is still replaced.
        if (isBlank()) {
            setValue(value);
        }
    }

    public void addTextWatcher(TextWatcher watcher) {
        addTextChangedListener(watcher);
    }

    /**
     * True when the field holds nothing but white space.
     */
    public boolean isBlank() {
        Editable text = getText();
        return text == null || text.toString().trim().length() == 0;
    }

    /**
     * Not blank, and for an e-mail field a well-formed address.
     */
    public boolean isValid() {
        if (isBlank()) {
            return false;
        }
        // The mask keeps only the class and variation bits, so an e-mail field with extra flags
        // such as no-suggestions still matches below.
        int variation = getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        if (variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)) {
            return Patterns.EMAIL_ADDRESS.matcher(getText().toString().trim()).matches();
        }
        return true;
    }

    /**
     * Runs after the clear button has emptied the field.
     */
    public void setCleanBtnOnClickListener(View.OnClickListener listener) {
        this.cleanListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled field loses its icon, and onTouchEvent then finds no end drawable, so tapping
        // cannot clear it.
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right-hand drawable in the left, top, right, bottom order.
        Drawable end = getCompoundDrawables()[2];
        if (end != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - end.getBounds().width()) {
            setText("");
            if (cleanListener != null) {
                cleanListener.onClick(this);
            }
            // Consuming the lift keeps the superclass from handling it as an ordinary tap on the
            // text.
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void updateClearIcon() {
        if (clearIcon == null) {
            return;
        }
        Drawable[] d = getCompoundDrawables();
        Drawable end = isEnabled() && !isBlank() ? clearIcon : null;
        // Only a change calls setCompoundDrawables, so typing does not reset the drawables on each
        // keystroke; the left, top and bottom ones are passed back unchanged.
        if (d[2] != end) {
            setCompoundDrawables(d[0], d[1], end, d[3]);
        }
    }
}
