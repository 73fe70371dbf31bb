package com.velbevik.view.component;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.velbevik.view.fragment.transport.PlaceSearch;

/**
 * An address field: an {@link EditTextMtrip} whose typing is reported as it happens, and whose
 * chosen place goes to a {@link PlaceSearch.PlaceListener}.
 */
public class EditTextAutoCompleteTVMtrip extends FrameLayout {

    /**
     * Told of each change of the typed text.
     */
    public interface OnTextChangeListener {
        void onTextChanged(Editable text);
    }

    public final EditTextMtrip inputField;
    private OnTextChangeListener onTextChange;
    private PlaceSearch.PlaceListener placeListener;

    public EditTextAutoCompleteTVMtrip(Context context) {
        this(context, null);
    }

    public EditTextAutoCompleteTVMtrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        inputField = new EditTextMtrip(context, attrs);
        inputField.setId(View.NO_ID);
        addView(inputField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        inputField.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (onTextChange != null) {
                    onTextChange.onTextChanged(s);
                }
            }
        });
    }

    public Editable getText() {
        return inputField.getText();
    }

    public void setText(CharSequence text) {
        inputField.setText(text);
    }

    public void setValue(CharSequence value) {
        inputField.setValue(value);
    }

    public void setHint(CharSequence hint) {
        inputField.setHint(hint);
    }

    public void setCleanBtnOnClickListener(View.OnClickListener listener) {
        inputField.setCleanBtnOnClickListener(listener);
    }

    public void setOnTextChange(OnTextChangeListener listener) {
        this.onTextChange = listener;
    }

    /**
     * Who gets the place the user picks for the typed address.
     */
    public void setOnPlaceEvent(PlaceSearch.PlaceListener listener) {
        this.placeListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        inputField.setEnabled(enabled);
    }
}
