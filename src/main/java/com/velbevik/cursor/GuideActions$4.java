package com.velbevik.cursor;

import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.api.GuideApi;
import com.velbevik.http.ApiResponse;
import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;

public final class GuideActions$4 extends AsyncTask<Void, Void, String> {

	public GuideActions$4(BaseMtripActivity activity) {
        this.ownerActivity = activity;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // When the check returns false, the waiting dialog is skipped, but the background fetch
        // still runs.
        if (!this.ownerActivity.checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        WaitingDialog.show(this.ownerActivity.getSupportFragmentManager(), 145);
    }

    @Override
    protected final String doInBackground(Void[] voids) {
        return fetchApprovalRequest();
    }

    @Override
    protected final void onPostExecute(String result) {
        super.onPostExecute(result);
        if (this.ownerActivity != null && !this.ownerActivity.isFinishing()) {
        	try {
        		// The empty string from a failed fetch means nothing is shown.
        		if (!StringUtils.isEmpty(result)) {
                    Analytics.logScreen("Approval Request");
                    AppNavigator.showWebDialogSimple(this.ownerActivity.getSupportFragmentManager(), "", result, false);
                }
        	} finally {
    			// Dismissed in finally so the dialog closes even if showing the web dialog throws.
    			// The dismiss also runs when the dialog was never shown.
    			WaitingDialog.dismiss(this.ownerActivity.getSupportFragmentManager());
    		}
        }
    }

    private String fetchApprovalRequest() {
        try {
            ApiResponse<String> response = GuideApi.getVoyageApprovals(this.ownerActivity.getApplicationContext());
            // The response's path field is what gets shown; a null response or empty path falls
            // through to "".
            if (response != null && !StringUtils.isEmpty(response.path)) {
                return response.path;
            }
        } catch (Exception error) {
            AppUtils.logError(error, false);
        }
        return "";
    }

	final BaseMtripActivity ownerActivity;

}
