/*
 * Edits the postcard message. initBilling fills the EditText from previous_message_key and sets a
 * title only when title_key is non-empty. The send button's listener calls sendMessage, which
 * returns the text under mess with RESULT_OK and closes. Back navigation finishes without setting
 * a result.
 */
package com.velbevik.view.postcard;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.velbevik.guides.R;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

public class WriteYourMessageActivity extends BaseMtripActivity {

    @Override
    public final void onBackNavigate() {
        finish();
    }

    @Override
    public final void initBilling(Bundle savedInstanceState) {
        super.initBilling(savedInstanceState);

        setContentView(R.layout.write_your_message_activity);

        final EditText messageET = findViewById(R.id.messageET);

        final String mess = getIntent().getStringExtra("previous_message_key");

        final String title = getIntent().getStringExtra("title_key");

        if (!StringUtils.isEmpty(title)) {
            final TextView titleTV = findViewById(R.id.titleGuidePoiRateActivity);

            titleTV.setText(title);
        }

        if (mess != null) {
            messageET.setText(mess);
        }

        findViewById(R.id.sendBtn).setOnClickListener(new SendClickListener(this, messageET));
    }

    /**
     * A cleared field returns an empty string, which then replaces the caller's message.
     */
    static void sendMessage(WriteYourMessageActivity activity, EditText messageET) {
        Intent intent = new Intent();
        intent.putExtra("mess", messageET.getText().toString());
        activity.setResult(RESULT_OK, intent);
        activity.finish();
    }
}
