package com.velbevik.view.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

/**
 * HTML snippets for the app's styled texts, and the pages and web views its articles are shown
 * in.
 */
public final class HtmlUtils {

    private HtmlUtils() {
    }

    /**
     * The text in the colour, e.g. ("Wifi", "#FF0000") gives
     * <code>&lt;font color="#FF0000"&gt;Wifi&lt;/font&gt;</code>.
     */
    public static String colorize(String text, String color) {
        return "<font color=\"" + color + "\">" + text + "</font>";
    }

    /**
     * The text in bold.
     */
    public static String emphasize(String text) {
        return "<b>" + text + "</b>";
    }

    /**
     * A link to the URL showing the URL.
     */
    public static String toLink(String url) {
        return "<a href=\"" + url + "\">" + url + "</a>";
    }

    /**
     * The text looking like a link (underlined), for a label that acts as one.
     */
    public static String formatLink(String text) {
        return "<u>" + text + "</u>";
    }

    /**
     * The styled text of the HTML, null for empty HTML.
     */
    public static Spanned parseHtml(String html, Context context) {
        if (StringUtils.isEmpty(html)) {
            return null;
        }
        return AppUtils.fromHtml(html);
    }

    /**
     * Runs of white space (line breaks, tabs, spaces) become one space.
     */
    public static String collapseWhitespace(String text) {
        return text == null ? null : text.replaceAll("\\s+", " ");
    }

    /**
     * HTML character entities become the characters: "caf&amp;eacute;" gives "café".
     */
    public static String decodeEntities(String text) {
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        return Html.fromHtml(text.replace("<", "&lt;").replace(">", "&gt;")).toString();
    }

    /**
     * A whole page for a web view: the body in the app's text style, followed by
     * <code>extraHtml</code> when <code>showExtra</code>.
     *
     * @param activity     the screen showing it, if any, whose palette is used
     * @param interceptBack whether the screen handles the back key for the page; it then keeps
     *                     the page from being zoomed out of the screen width
     */
    public static String buildHtml(Context context, String body, String extraHtml, BaseMtripActivity activity,
                                   boolean showExtra, boolean interceptBack) {
        Context source = activity != null ? activity : context;
        String textColor = toHex(ContextCompat.getColor(source, R.color.component_text));
        String linkColor = toHex(ContextCompat.getColor(source, R.color.component_accent));
        StringBuilder page = new StringBuilder();
        page.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1")
                .append(interceptBack ? ", maximum-scale=1, user-scalable=no" : "")
                .append("\"><style>body{font-family:sans-serif;margin:12px;color:")
                .append(textColor)
                .append(";word-wrap:break-word;}a{color:")
                .append(linkColor)
                .append(";}img{max-width:100%;height:auto;}</style></head><body>")
                .append(StringUtils.isEmpty(body) ? "" : body);
        if (showExtra && !StringUtils.isEmpty(extraHtml)) {
            page.append(extraHtml);
        }
        return page.append("</body></html>").toString();
    }

    private static String toHex(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /**
     * The settings every article web view uses: scripts and storage on, pages fitted to the width,
     * zoom without the on-screen buttons.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void configure(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDefaultTextEncodingName("utf-8");
    }

    /**
     * Detaches, stops and frees a web view that is no longer shown.
     */
    public static void destroyWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.destroy();
    }
}
