/*
 * A frame layout, hidden when built, that inflates the forward-email layout and keeps its email
 * and user-email text views in public fields for callers to fill. Click listeners set on it go to
 * the email text view. A static helper copies text to the clipboard on a background task,
 * disabling a given view while it runs and showing a toast when it succeeds.
 */
package com.velbevik.view.email;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

public class ForwardEmailView extends FrameLayout
{
    public TextView emailView;
    public TextView userEmailView;
    
    public ForwardEmailView(final Context context) {
        super(context);
        this.initViews();
    }
    
    private void initViews() {
        // Every constructor goes through here and hides the view, so a caller must make it visible
        // itself.
        this.setVisibility(View.GONE);
        // Inflated with no parent and then added, so the layout root's own layout_ attributes are
        // not applied.
        final View inflate = inflate(this.getContext(), R.layout.forward_email_layout, null);
        this.emailView = (TextView)inflate.findViewById(R.id.emailTV);
        ((TextView)inflate.findViewById(R.id.forwardInsTv)).setText(this.getContext().getString(R.string.Forward_your_confirmation_email_to_STRING, new Object[] { "" }));
        this.userEmailView = (TextView)inflate.findViewById(R.id.userEmailTV);
        this.addView(inflate);
    }
    
    public ForwardEmailView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.initViews();
    }
    
    public ForwardEmailView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews();
    }
    
    /**
     * Empty text returns without touching the view. Otherwise the view is disabled before the copy
     * and re-enabled only when the copy succeeded and the activity is not finishing.
     */
    public static void copyEmailToClipboard(final BaseMtripActivity activity, final String text, final View view) {
        if (StringUtils.isEmpty(text)) {
            return;
        }
        final ClipboardManager clipboardManager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        new AsyncTask() {
            protected final Object doInBackground(final Object[] array) {
                return this.copyText();
            }
            
            private Boolean copyText() {
                try {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("text", text));
                    return Boolean.TRUE;
                }
                catch (Exception ex) {
                    AppUtils.logError(ex, false);
                    return Boolean.FALSE;
                }
            }
            
            protected final void onPreExecute() {
                super.onPreExecute();
                view.setEnabled(false);
            }
            
            protected final void onPostExecute(final Object result) {
                final Boolean copied = (Boolean)result;
                super.onPostExecute(copied);
                if (!activity.isFinishing() && copied != null && copied) {
                    GuideUtils.showShortToastRes(activity, R.string.Email_has_been_copied_to_your_clipboard);
                    view.setEnabled(true);
                }
            }
        }.execute((Object[])new Void[0]);
    }
    
    /**
     * Listeners go to the email text view only, not to the whole frame.
     */
    public void setOnClickListener(final OnClickListener onClickListener) {
        this.emailView.setOnClickListener(onClickListener);
    }
}
