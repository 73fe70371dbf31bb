package com.velbevik.view.web;

import androidx.fragment.app.FragmentManager;

/**
 * Shows an HTML text, such as the travel agency's page, in a web view dialog. Links in it are
 * resolved against pageUrl.
 */
public final class TextContentDialog {

    private TextContentDialog() {
    }

    public static void show(FragmentManager fragmentManager, String title, String html, String pageUrl) {
        WebViewDialog.showDialog(fragmentManager, -1, pageUrl, false, html, title, false, -18, false, false, false);
    }
}
