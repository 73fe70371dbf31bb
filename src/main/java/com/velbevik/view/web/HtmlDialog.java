package com.velbevik.view.web;

import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.StringUtils;

/**
 * Shows a point of interest's description in a web view dialog: the main text, followed by the
 * second description when there is one.
 */
public final class HtmlDialog {

    private HtmlDialog() {
    }

    public static void show(FragmentManager fragmentManager, String html, String secondHtml, int poiId) {
        String page = StringUtils.isEmpty(secondHtml) ? html : html + "<br/><br/>" + secondHtml;
        WebViewDialog.showDialog(fragmentManager, poiId, null, false, page, null, false, -18, false, true, false);
    }
}
