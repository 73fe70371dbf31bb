/*
 * A click hands sendMessage both the activity and the EditText fixed at construction.
 */
package com.velbevik.view.postcard;

import android.view.View;
import android.widget.EditText;

/**
 * Returns the typed message to the screen that opened the editor.
 */
final class SendClickListener implements View.OnClickListener {
    private final WriteYourMessageActivity activity;
    /**
     * The field itself is kept rather than its text, so the message comes from the field as it is
     * at click time, not when the listener was made.
     */
    private final EditText messageText;

    SendClickListener(final WriteYourMessageActivity activity, final EditText messageText) {
        this.activity = activity;
        this.messageText = messageText;
    }

    @Override
    public void onClick(final View v) {
        WriteYourMessageActivity.sendMessage(activity, messageText);
    }
}
