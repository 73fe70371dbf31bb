/*
 * Shows the current bounding-box name on a button and lets the user rename it. When the map search
 * setting is off, the button is hidden and nothing else is set up. Otherwise a click opens the
 * edit dialog, and a background task loads the box name into the text. The owning fragment must
 * forward onActivityResult here so that an edited name replaces the text.
 */
package com.velbevik.view.navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.velbevik.database.Database;
import com.velbevik.guides.R;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.tools.AppSettings;

import androidx.fragment.app.Fragment;

public final class TextDisplayHolder {

    public interface NameEditCallback {
        public boolean isNameRequired();
        public boolean isNameEditable();
        public void onNameEdited();
    }

    /**
     * TextView containing the text.
     */
    TextView displayText;

    public TextDisplayHolder(final View btnView, final Database database, final boolean web, final Fragment fragment) {

        boolean mapSearchFeature = AppSettings.getInstance(btnView.getContext().getApplicationContext()).mapSearchEnabled;
        if (!mapSearchFeature) {
            btnView.setVisibility(View.GONE);
            // displayText stays null here, so setDisplayText does nothing later.
            return;
        } else {
            btnView.setVisibility(View.VISIBLE);
            displayText = btnView.findViewById(R.id.textDisplayBtnTV);
            btnView.setOnClickListener(new EditNameClickListener(fragment));
        }

        // Load the name
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadBoundingBox();
            }

            private BoundingBox loadBoundingBox() {
                try {
                    if (!web) {
                        // Outside web mode the stored box is reset before it is read.
                        BoundingBox.reset(database);
                    }
                    return BoundingBox.load(database);
                } catch (Exception e) {
                    // Any failure yields null, which leaves the text unchanged.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                BoundingBox currentBox = (BoundingBox) result;
                super.onPostExecute(currentBox);
                // Runs on the UI thread; the text is set only while the fragment's activity is
                // still alive.
                if (currentBox != null && fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                    displayText.setText(currentBox.getName());
                }
            }
        }.execute();
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent i, NameEditCallback callback) {
        // Acts only on the dialog's request code, an OK result and a non-null intent. The callback
        // runs after the text is set.
        if (requestCode == 34) {
            if (resultCode == Activity.RESULT_OK) {
                if (i != null) {
                    setDisplayText(i.getStringExtra("title_key"));
                    if (callback != null) {
                        callback.onNameEdited();
                    }
                }
            }
        }
    }

    public final void setDisplayText(String text) {
        if (displayText == null) {
            return;
        }
        displayText.setText(text);
    }
}
