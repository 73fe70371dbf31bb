package com.velbevik.view.web;

import android.content.Intent;
import android.os.Bundle;

import com.velbevik.view.BaseMtripActivity;

import java.util.HashMap;

/**
 * Screen that shows one page in a WebViewDialog, set up from the extras AppNavigator puts on the
 * intent. When the dialog has no history left, its back press finishes this screen.
 */
public class InternalWebViewActivity extends BaseMtripActivity {

    @Override
    protected void initBilling(Bundle savedInstanceState) {
        super.initBilling(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = getIntent();
        WebViewDialog.showDialog(getSupportFragmentManager(), -1, intent.getStringExtra("url_web_view_key"),
                intent.getBooleanExtra("is_load_web_view_key", true), intent.getStringExtra("data_web_view_key"),
                intent.getStringExtra("title_key"), intent.getBooleanExtra("show_best_app", false),
                intent.getIntExtra("KW_VIEW_BKG", -18), null, intent.getBooleanExtra("SHOW_CP_T_C", false), -1,
                intent.getBooleanExtra("HAS_SHARE_FEATURE", false), intent.getBooleanExtra("WEB_VIEW_REMOVE_TOP_BOTTOM_BAR", false),
                (HashMap<String, String>) intent.getSerializableExtra("WEB_VIEW_EXTRA_HEADER"), false, false, false);
    }

    @Override
    public void onBackNavigate() {
        finish();
    }
}
