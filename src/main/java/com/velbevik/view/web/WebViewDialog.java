package com.velbevik.view.web;

import android.provider.Settings;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.share.ShareUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.EventBuilder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.navigator.ItemNavigator;
import com.velbevik.view.fragment.risk.RiskAlertDialog;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.LocationPermissionFragment;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.TripQueries;
import com.velbevik.view.fragment.travel.CarDetailFragment;
import com.velbevik.view.travel.GuideLoadVoyageActivity;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Subclasses can change the layout, intercept URLs through shouldOverrideUrl and change logging
 * and HTML building through shouldInterceptBack.
 */
public class WebViewDialog extends LocationPermissionFragment implements BaseDialogFragment.DialogCallback {

    /**
     * Created in onViewCreated rather than from the layout, and null after onDestroy, so callbacks
     * check it before use.
     */
    protected WebView webView;

    /**
     * Current page URL, reused by reload, shareUrl and the analytics event in onActivityCreated.
     */
    protected String url;

    /**
     * Number of history entries added during the current load, counted by HistoryWebViewClient and
     * consumed by handleBack.
     */
    protected int historySteps = 0;
    /**
     * Stack of popup windows opened by pages; the last element is the one on top; set to null in
     * onDestroy.
     */
    private LinkedList<WebView> popupWebViews = new LinkedList<>();
    private FrameLayout webViewContainer;
    protected View loadingView;
    /**
     * True loads the URL itself; false renders HTML built from the inline data with the URL as
     * base.
     */
    private boolean loadDirectly;
    PictureNavigator navigator;

    /**
     * Each popup gets a fresh client from this same method, so popups opened from popups are
     * stacked too.
     */
    private WebChromeClient createChromeClient() {
        return new WebChromeClient() {
            @Override
            public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message message) {
                WebView popupWebView = new WebView(WebViewDialog.this.getContext());
                popupWebView.setWebViewClient(new ExternalLinkWebViewClient((byte) 0));
                HtmlUtils.configure(popupWebView);
                popupWebView.setWebChromeClient(WebViewDialog.this.createChromeClient());
                popupWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // The popup is placed in the same container on top of the main web view and
                // attached before the transport message is sent back to WebView.
                WebViewDialog.this.webViewContainer.addView(popupWebView);
                ((WebView.WebViewTransport) message.obj).setWebView(popupWebView);
                message.sendToTarget();
                WebViewDialog.this.popupWebViews.add(popupWebView);
                // Returning true tells WebView the new window was provided.
                return true;
            }

            @Override
            public final void onCloseWindow(WebView view) {
                // Always pops the top of the stack.
                WebViewDialog.this.removeTopWebView();
            }

            @Override
            public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning false leaves console messages to the default handling.
                return false;
            }
        };
    }

    public static void showDialog(FragmentManager fragmentManager, int id, String pageUrl, boolean loadUrl, boolean hasShare, boolean removeBodyPadding) {
        // Forwards with no inline data or title and background -18, which onViewCreated treats as
        // no custom color.
        showDialog(fragmentManager, id, pageUrl, true, null, null, false, -18, hasShare, false, removeBodyPadding);
    }

    public static WebViewDialog showDialog(FragmentManager fragmentManager, int id, String pageUrl, boolean loadUrl, String data, String title, boolean showBestApp, int backgroundColor, boolean hasShare, boolean showArticleBackground, boolean removeBodyPadding) {
        // Forwards with no injected script, no copy-travel-info button, transport id -1, bars
        // kept, no extra headers and forceDismiss true.
        return showDialog(fragmentManager, id, pageUrl, loadUrl, data, title, showBestApp, backgroundColor, null, false, -1, hasShare, false, null, true, showArticleBackground, removeBodyPadding);
    }

    public static WebViewDialog showDialog(FragmentManager fragmentManager, int id, String pageUrl, boolean loadUrl, String data, String title, boolean showBestApp, int backgroundColor, String javascript, boolean showCopyTravelInfo, int transportId, boolean hasShare, boolean removeBars, HashMap<String, String> extraHeaders, boolean forceDismiss, boolean showArticleBackground, boolean removeBodyPadding) {
        // One tag per id, e.g. id 3 gives "class com.velbevik.view.web.WebViewDialog3"; dismissing
        // it first keeps at most one dialog per id.
        String tag = WebViewDialog.class.toString() + id;
        BaseDialogFragment.dismissDialog(fragmentManager, tag);
        WebViewDialog webViewDialog = new WebViewDialog();
        webViewDialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        webViewDialog.setArguments(createArguments(id, pageUrl, loadUrl, data, title, showBestApp, backgroundColor, javascript, showCopyTravelInfo, transportId, hasShare, removeBars, extraHeaders, forceDismiss, showArticleBackground, removeBodyPadding));
        webViewDialog.show(fragmentManager, tag);
        return webViewDialog;
    }

    /**
     * Every key read later by onViewCreated, the web view clients and handleBack is written here,
     * so new options must be added both here and where they are read.
     */
    public static Bundle createArguments(int id, String pageUrl, boolean loadUrl, String data, String title, boolean showBestApp, int backgroundColor, String javascript, boolean showCopyTravelInfo, int transportId, boolean hasShare, boolean removeBars, HashMap<String, String> extraHeaders, boolean forceDismiss, boolean showArticleBackground, boolean removeBodyPadding) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("data_web_view_key", data);
        bundle.putString("url_web_view_key", pageUrl);
        bundle.putBoolean("is_load_web_view_key", loadUrl);
        bundle.putString("title_key", title);
        bundle.putBoolean("show_best_app_new", showBestApp);
        bundle.putInt("KW_VIEW_BKG", backgroundColor);
        bundle.putString("webview_javascript_key", javascript);
        bundle.putBoolean("SHOW_CP_T_C", showCopyTravelInfo);
        bundle.putInt("TRANSPORT_ID", transportId);
        // Stored as the inverse of loadUrl; onViewCreated hides the navigator when it is true, and
        // URL hand-off passes it on to openUrl.
        bundle.putBoolean("url_web_force_new_dialog_for_new_url_key", !loadUrl);
        bundle.putBoolean("HAS_SHARE_FEATURE", hasShare);
        bundle.putBoolean("WEB_VIEW_REMOVE_TOP_BOTTOM_BAR", removeBars);
        bundle.putBoolean("showArticleBkg", showArticleBackground);
        // The close button therefore shows only when the bundle carries is_pub, which this method
        // never writes.
        bundle.putBoolean("showClosedBtn", false);
        bundle.putBoolean("force_dismiss", forceDismiss);
        bundle.putSerializable("WEB_VIEW_EXTRA_HEADER", extraHeaders);
        bundle.putBoolean("removebodyPadding", removeBodyPadding);
        return bundle;
    }

    /**
     * Subclasses return their own layout; it must contain a FrameLayout with id webviewLL, which
     * onViewCreated casts and uses.
     */
    protected int getLayoutResId() {
        return R.layout.web_view_dialog;
    }

    @Override
    public void onDestroy() {
        // The web views are destroyed before the container is cleared and before super.onDestroy,
        // and each reference is nulled so late callbacks see null.
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        while (this.popupWebViews != null && !this.popupWebViews.isEmpty()) {
            HtmlUtils.destroyWebView(this.popupWebViews.removeFirst());
        }
        this.popupWebViews = null;
        if (this.webViewContainer != null) {
            this.webViewContainer.removeAllViews();
            this.webViewContainer = null;
        }
        this.loadingView = null;
        if (this.navigator != null) {
            this.navigator.release();
        }
        this.navigator = null;
        this.url = null;
        super.onDestroy();
    }

    @Override
    public void onDialogConfirmed(int dialogId, String text, Object extra) {
        // 14778 is the id of the no-connection dialog shown by checkConnection; confirming opens
        // wireless settings with request code 116, whose result triggers reload in
        // onActivityResult.
        if (dialogId == 14778) {
            startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 116);
        }
    }

    @Override
    public void onDialogCancelled(int dialogId, String text, Object extra) {
        if (dialogId == 14778) {
            // Cancelling retries at once; if still offline, checkConnection shows the same dialog
            // again.
            reload();
        }
    }

    @Override
    public final void onDialogDismissed(int dialogId) {
    }

    /**
     * When offline, shows a retry dialog in the child fragment manager with id 14778 and returns
     * false, so callers stop loading.
     */
    public boolean checkConnection() {
        Context context = getContext();
        if (AppUtils.isNetworkConnected(context)) {
            return true;
        }
        MessageDialog.showWithFlag(getChildFragmentManager(), KeyboardUtils.getDialogTitle(context), getString(R.string.try_again), getString(R.string.You_are_not_connected_to_the_Internet), 14778, false, null);
        return false;
    }

    private void reload() {
        if (!checkConnection()) {
            return;
        }
        // Passes null data, so in HTML mode the page is rebuilt without the inline data from the
        // arguments.
        loadContent(null, this.url, Boolean.valueOf(this.loadDirectly));
    }

    /**
     * The direct path loads on the calling thread after a connection check; the other path builds
     * HTML on a background thread and loads it with the URL as base.
     */
    protected void loadContent(final String data, final String pageUrl, Boolean direct) {
        if (direct.booleanValue()) {
            HashMap headers = null;
            if (getArguments() != null) {
                // Extra headers come from the serialized map in the arguments; without them a
                // plain loadUrl is used.
                headers = (HashMap) getArguments().getSerializable("WEB_VIEW_EXTRA_HEADER");
            }
            if (!checkConnection()) {
                return;
            }
            if (headers != null) {
                this.webView.loadUrl(pageUrl, headers);
            } else {
                this.webView.loadUrl(pageUrl);
            }
        } else {
            // HTML building may query the database, so it runs in doInBackground, and the result
            // is loaded in onPostExecute on the main thread.
            new AsyncTask() {
                @Override
                protected final Object doInBackground(Object[] params) {
                    Context context;
                    boolean showBestApp;
                    String bestAppHtml;
                    try {
                        context = WebViewDialog.this.getContext();
                        // Defaults to true when the key is missing.
                        showBestApp = WebViewDialog.this.getArguments().getBoolean("show_best_app_new", true);
                        bestAppHtml = "";
                        if (showBestApp) {
                            try {
                                bestAppHtml = GuideUtils.buildDownloadLinkHtml(SharePostDao.getInstance(WebViewDialog.this.getContext()));
                            } catch (Exception e) {
                                // A failure building the download-link HTML is only logged; the
                                // page is still built with an empty link block.
                                AppUtils.logError(e, WebViewDialog.this.shouldInterceptBack());
                            }
                        }
                    } catch (Exception e2) {
                        AppUtils.logError(e2, false);
                        // Any failure reading the context or arguments yields a null result.
                        return null;
                    }
                    try {
                        return HtmlUtils.buildHtml(context, data, bestAppHtml, (BaseMtripActivity) WebViewDialog.this.getActivity(), showBestApp, WebViewDialog.this.shouldInterceptBack());
                    } catch (Exception e3) {
                        AppUtils.logError(e3, false);
                        return null;
                    }
                }

                @Override
                protected final void onPostExecute(Object result) {
                    String html = (String) result;
                    super.onPostExecute(html);
                    // The fragment may have been destroyed while the task ran, so the load is
                    // skipped when the activity is gone or the web view was released.
                    if (!WebViewDialog.this.isActivityUnavailable() && WebViewDialog.this.webView != null) {
                        WebViewDialog.this.webView.loadDataWithBaseURL(pageUrl, html, "text/html", "utf-8", null);
                    }
                }
            }.execute(new Void[0]);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 116 is the request code used when wireless settings were opened from the no-connection
        // dialog.
        if (requestCode == 116) {
            reload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(getLayoutResId(), viewGroup);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        getClass().getName();
        new Diagnostics();
        this.loadingView = view.findViewById(R.id.loadingViewProgress);
        View previousView = view.findViewById(R.id.previousPictureIV);
        View nextView = view.findViewById(R.id.nextPictureIV);
        // The navigator exists only when the layout has both previous and next buttons.
        if (!(nextView == null || previousView == null)) {
            this.navigator = new PictureNavigator(previousView, nextView);
        }
        getClass().getName();
        new Diagnostics();
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.getBoolean("WEB_VIEW_REMOVE_TOP_BOTTOM_BAR", false)) {
                View topBar = view.findViewById(R.id.top_bar_layout);
                if (topBar != null) {
                    topBar.setVisibility(View.GONE);
                }
            }
            String title = arguments.getString("title_key");
            if (!StringUtils.isEmpty(title)) {
                TextView textView = (TextView) view.findViewById(R.id.titleTV);
                if (textView != null) {
                    textView.setText(title);
                }
            }
            this.loadDirectly = arguments.getBoolean("is_load_web_view_key", false);
            if (this.loadingView != null) {
                // The spinner is shown only for direct URL loads and hidden again in
                // onPageFinished.
                this.loadingView.setVisibility(this.loadDirectly ? View.VISIBLE : View.GONE);
            }
            this.url = arguments.getString("url_web_view_key");
            if (this.navigator != null) {
                // 8 is View.GONE and 0 View.VISIBLE: the navigator shows only when the
                // force-new-dialog flag is false, which createArguments sets when loadUrl was
                // true.
                this.navigator.setVisibility(arguments.getBoolean("url_web_force_new_dialog_for_new_url_key", true) ? 8 : 0);
            }
            View shareButton = view.findViewById(R.id.shareBtn);
            if (shareButton != null) {
                // Share needs both a direct URL load and the HAS_SHARE_FEATURE flag.
                boolean canShare = this.loadDirectly && arguments.getBoolean("HAS_SHARE_FEATURE", false);
                if (canShare) {
                    shareButton.setVisibility(View.VISIBLE);
                    shareButton.setOnClickListener(new ShareClickListener(this));
                } else {
                    shareButton.setVisibility(View.GONE);
                }
            }
            // -18 is the default when no color was passed and selects the white branch below.
            int backgroundColor = arguments.getInt("KW_VIEW_BKG", -18);
            String data = arguments.getString("data_web_view_key");
            FragmentActivity activity = getActivity();
            this.webView = new WebView(activity);
            if (this instanceof RiskAlertDialog) {
                this.webView.setNestedScrollingEnabled(true);
            }
            this.webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            this.webView.setWebViewClient(new HistoryWebViewClient() {

                // Stays false until the first page finishes, so the initial load and its redirects
                // are never handed off to openUrl.
                private boolean firstPageLoaded = false;

                @Override
                public final boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
                    WebViewDialog.onUrlOverride();
                    // The base call resets historySteps when no load is in progress.
                    super.shouldOverrideUrlLoading(view, pageUrl);
                    if (WebViewDialog.this.shouldOverrideUrl(pageUrl)) {
                        return true;
                    }
                    if ("luxe://notification/close".equalsIgnoreCase(pageUrl)) {
                        WebViewDialog.this.dismiss();
                        return true;
                    }
                    if (pageUrl.startsWith("luxe://renew/guide_code/")) {
                        String guideCode = pageUrl.replace("luxe://renew/guide_code/", "");
                        if (!StringUtils.isEmpty(guideCode)) {
                            AppPreferences.setGuideCode(guideCode, WebViewDialog.this.getContext());
                            AppPreferences.setGuideCodeRenewed(true, WebViewDialog.this.getContext());
                            com.velbevik.cursor.OfflineStorageUtils.openCurrentGuide((BaseMtripActivity) WebViewDialog.this.getActivity());
                        }
                        WebViewDialog.this.dismiss();
                        return true;
                    }
                    Bundle pageArguments = WebViewDialog.this.getArguments();
                    // After the first page, a URL that differs case-insensitively from the initial
                    // one goes to openUrl with id + 1, so another WebViewDialog opened for it gets
                    // a different tag and showDialog does not dismiss this one; openUrl's result
                    // decides whether this view skips the load.
                    if (pageArguments != null && !pageUrl.equalsIgnoreCase(pageArguments.getString("url_web_view_key")) && this.firstPageLoaded) {
                        return AppUtils.openUrl(pageUrl, (BaseMtripActivity) WebViewDialog.this.getActivity(), pageArguments.getInt("id") + 1,
                                pageArguments.getBoolean("url_web_force_new_dialog_for_new_url_key", true),
                                pageArguments.getBoolean("removebodyPadding"));
                    }
                    // Returning false lets this web view load the URL itself.
                    return false;
                }

                @Override
                public final void onPageFinished(WebView view, String pageUrl) {
                    super.onPageFinished(view, pageUrl);
                    if (WebViewDialog.this.isActivityUnavailable()) {
                        return;
                    }
                    Bundle pageArguments = WebViewDialog.this.getArguments();
                    if (pageArguments != null) {
                        String javascript = pageArguments.getString("webview_javascript_key");
                        if (!StringUtils.isEmpty(javascript)) {
                            // The script from the arguments is loaded after every finished page,
                            // not only the first.
                            WebViewDialog.this.webView.loadUrl(javascript);
                        }
                    }
                    this.firstPageLoaded = true;
                    if (WebViewDialog.this.loadingView != null) {
                        WebViewDialog.this.loadingView.setVisibility(View.GONE);
                    }
                    if (WebViewDialog.this.navigator != null && pageArguments != null
                            && !pageArguments.getBoolean("url_web_force_new_dialog_for_new_url_key", true)) {
                        // Only when the navigator is shown, its arrows are refreshed to follow the
                        // new history.
                        WebViewDialog.this.navigator.refresh(-1);
                    }
                }

                @Override
                public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // On API 24+ redirects are followed by WebView without the String-based
                    // handling; other requests reach it through the base WebViewClient, which
                    // forwards to the String overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && request.isRedirect()) {
                        return false;
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });
            this.webView.setWebChromeClient(createChromeClient());
            HtmlUtils.configure(this.webView);
            // Loading starts before the web view is added to the container; both happen within
            // this same call.
            loadContent(data, this.url, Boolean.valueOf(this.loadDirectly));
            this.webViewContainer = (FrameLayout) getView().findViewById(R.id.webviewLL);
            // Priority: article background on the container with a transparent web view, then a
            // caller color on both, else white (-1 as an ARGB int) with the background drawable
            // cleared.
            if (arguments.getBoolean("showArticleBkg")) {
                this.webViewContainer.setBackgroundResource(R.drawable.pref_article_background);
                this.webView.setBackgroundColor(0);
            } else if (backgroundColor != -18) {
                this.webViewContainer.setBackgroundColor(backgroundColor);
                this.webView.setBackgroundColor(backgroundColor);
            } else {
                this.webView.setBackgroundColor(-1);
                this.webView.setBackgroundResource(0);
            }
            this.webViewContainer.addView(this.webView);
            View closeButton = getView().findViewById(R.id.closePub);
            if (closeButton != null) {
                // The close button shows for is_pub or showClosedBtn; createArguments always
                // writes showClosedBtn false.
                if (arguments.getBoolean("is_pub") || arguments.getBoolean("showClosedBtn")) {
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.setOnClickListener(new CloseClickListener(this));
                } else {
                    closeButton.setVisibility(View.GONE);
                }
            }
            View backButton = getView().findViewById(R.id.backBtnLL);
            if (backButton != null) {
                backButton.setOnClickListener(new BackClickListener(this));
            }
            View copyTravelInfoButton = getView().findViewById(R.id.copyTravelInfoBtn);
            // Layouts without the copy button stop here, after the other buttons are set up.
            if (copyTravelInfoButton == null) {
                return;
            }
            if (arguments.getBoolean("SHOW_CP_T_C", false)) {
                copyTravelInfoButton.setVisibility(View.VISIBLE);
                copyTravelInfoButton.setOnClickListener(new CopyTravelInfoClickListener(this, arguments));
                return;
            }
            copyTravelInfoButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        if (this.loadDirectly && !StringUtils.isEmpty(this.url)) {
            getContext();
            new EventBuilder().put("item_id", this.url).put("item_category", "URL");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // The back key is routed to handleBack, so the web view history is walked before the
        // dialog closes.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public final void onBackPressed() {
                WebViewDialog.this.handleBack();
            }
        };
        dialog.setCancelable(true);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Touches outside the dialog never dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Passed to logError and HtmlUtils.buildHtml; subclasses override it to change that flag.
     */
    protected boolean shouldInterceptBack() {
        return false;
    }

    /**
     * Order: top popup first, then the main web view, then dismissal. A popup with history and
     * historySteps 2 gets two goBack calls and the count resets to 0; a popup without them is
     * closed. The main view goes back historySteps entries, or one when the count is 0.
     */
    protected final void handleBack() {
        boolean handled = true;
        if (this.webView != null && !isActivityUnavailable()) {
            WebView lastWebView = getLastWebView();
            if (lastWebView != null) {
                if (lastWebView.canGoBack() && this.historySteps > 0) {
                    while (this.historySteps > 0) {
                        lastWebView.goBack();
                        this.historySteps--;
                    }
                    this.historySteps = 0;
                } else {
                    removeTopWebView();
                }
            } else if (this.webView.canGoBack()) {
                if (this.historySteps > 0) {
                    while (this.historySteps > 0) {
                        this.webView.goBack();
                        this.historySteps--;
                    }
                    this.historySteps = 0;
                } else {
                    this.webView.goBack();
                }
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        if (handled) {
            return;
        }
        // When nothing was consumed, the dialog is dismissed if force_dismiss is set or if this is
        // the login prompt inside GuideLoadVoyageActivity; otherwise the whole activity is
        // finished.
        if ((getArguments() != null && getArguments().getBoolean("force_dismiss", false))
                || (getActivity() instanceof GuideLoadVoyageActivity && this instanceof LoginPromptDialog)) {
            dismiss();
            return;
        }
        getActivity().finish();
    }

    /**
     * Returns null when no popup is open or after onDestroy cleared the stack.
     */
    private WebView getLastWebView() {
        if (this.popupWebViews == null || this.popupWebViews.isEmpty()) {
            return null;
        }
        return this.popupWebViews.getLast();
    }

    /**
     * The popup is hidden and detached from the container before being destroyed and removed from
     * the stack.
     */
    protected final void removeTopWebView() {
        WebView lastWebView = getLastWebView();
        if (lastWebView != null) {
            lastWebView.setVisibility(View.GONE);
            this.webViewContainer.removeView(lastWebView);
            popWebView();
        }
    }

    private void popWebView() {
        if (this.popupWebViews != null && !this.popupWebViews.isEmpty()) {
            HtmlUtils.destroyWebView(this.popupWebViews.removeLast());
        }
    }

    static void shareUrl(WebViewDialog webViewDialog) {
        // Shares the current URL as plain text through a chooser.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, webViewDialog.url);
        ShareUtils.startChooser(webViewDialog.getActivity(), intent);
    }

    static void showTransportInfo(WebViewDialog webViewDialog, Bundle bundle) {
        // Transport id defaults to -1 when missing from the bundle.
        CarDetailFragment.showTransportDialog(webViewDialog.getActivity().getSupportFragmentManager(),
                TripQueries.loadVisitsById(SharePostDao.getInstance(webViewDialog.getContext()), bundle.getInt("TRANSPORT_ID", -1)));
    }

    // Called whenever a URL load is intercepted; does nothing.
    static void onUrlOverride() {
    }

    protected void onPrepare() {
    }

    protected boolean shouldOverrideUrl(String pageUrl) {
        return false;
    }

    @Override
    public final boolean isLocationRequired() {
        return false;
    }

    @Override
    public final void onLocationResult(int requestCode, int resultCode, Location location) {
    }

    // Counts history entries added while a page is loading, so back navigation can skip them.
    protected class HistoryWebViewClient extends WebViewClient {

        /**
         * True between loads, false from onPageStarted until onPageFinished.
         */
        private boolean idle = true;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
            if (this.idle) {
                WebViewDialog.this.historySteps = 0;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
            super.onPageStarted(view, pageUrl, favicon);
            this.idle = false;
        }

        @Override
        public void onPageFinished(WebView view, String pageUrl) {
            super.onPageFinished(view, pageUrl);
            this.idle = true;
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String pageUrl, boolean isReload) {
            super.doUpdateVisitedHistory(view, pageUrl, isReload);
            if (!this.idle) {
                WebViewDialog.this.historySteps++;
            }
        }
    }

    /**
     * Used only for popup windows; URLs on hosts other than m.facebook.com are also passed to
     * openUrl with force-new false.
     */
    final class ExternalLinkWebViewClient extends HistoryWebViewClient {
        private ExternalLinkWebViewClient() {
            super();
        }

        ExternalLinkWebViewClient(byte unused) {
            // Delegates to the private constructor; the byte value is not read.
            this();
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
            super.shouldOverrideUrlLoading(view, pageUrl);
            String host = Uri.parse(pageUrl).getHost();
            if (StringUtils.isEmpty(host) || !host.equals("m.facebook.com")) {
                Bundle arguments = WebViewDialog.this.getArguments();
                AppUtils.openUrl(pageUrl, (BaseMtripActivity) WebViewDialog.this.getActivity(), arguments.getInt("id") + 1, false, arguments.getBoolean("removebodyPadding"));
                WebViewDialog.onUrlOverride();
            }
            // Always returns false, so the popup loads the URL itself even after openUrl was
            // called.
            return false;
        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError sslError) {
            // Any SSL error cancels the load in the popup.
            sslErrorHandler.cancel();
        }

        @Override
        public final void onPageFinished(WebView view, String pageUrl) {
            super.onPageFinished(view, pageUrl);
            String host = Uri.parse(pageUrl).getHost();
            // Once a Facebook OAuth dialog page finishes, the top popup is closed.
            if (!StringUtils.isEmpty(host) && !StringUtils.isEmpty(pageUrl) && host.contains("facebook") && pageUrl.contains("dialog/oauth")) {
                WebViewDialog.this.removeTopWebView();
            }
        }
    }

    /**
     * Drives the main web view's back and forward history from the previous and next buttons,
     * enabling each only when that direction is possible.
     */
    final class PictureNavigator extends ItemNavigator<String> {
        public PictureNavigator(View previousButton, View nextButton) {
            super(previousButton, nextButton);
            // The navigator is created in onViewCreated before the web view, so these calls find
            // webView null and do nothing; the buttons are then disabled explicitly.
            setNextEnabled(this.nextView, false);
            setPreviousEnabled(this.previousView, false);
            if (this.nextView != null && this.previousView != null) {
                this.nextView.setEnabled(false);
                this.previousView.setEnabled(false);
            }
        }

        public final void refresh(int position) {
            // Sets null items at the given position; refreshing the arrows is left to the base
            // navigator, which uses the overrides below.
            super.setItems(null, position);
        }

        @Override
        public final void onNextClicked() {
            if (WebViewDialog.this.webView != null && WebViewDialog.this.webView.canGoForward()) {
                WebViewDialog.this.webView.goForward();
            }
        }

        @Override
        public final void onPreviousClicked() {
            if (WebViewDialog.this.webView != null && WebViewDialog.this.webView.canGoBack()) {
                WebViewDialog.this.webView.goBack();
            }
        }

        @Override
        public final void setNextEnabled(View view, boolean animate) {
            // If the passed view is a wrapper, the inner nextPictureIV is set too; the passed view
            // itself is always set to canGoForward.
            if (WebViewDialog.this.webView != null) {
                boolean canGoForward = WebViewDialog.this.webView.canGoForward();
                if (canGoForward) {
                    if (view instanceof ViewGroup) {
                        view.findViewById(R.id.nextPictureIV).setEnabled(true);
                    } else {
                        view.setEnabled(true);
                    }
                } else if (view instanceof ViewGroup) {
                    view.findViewById(R.id.nextPictureIV).setEnabled(false);
                } else {
                    view.setEnabled(false);
                }
                view.setEnabled(canGoForward);
            }
        }

        @Override
        public final void setPreviousEnabled(View view, boolean animate) {
            // Mirrors setNextEnabled for back history and the inner previousPictureIV.
            if (WebViewDialog.this.webView != null) {
                boolean canGoBack = WebViewDialog.this.webView.canGoBack();
                if (canGoBack) {
                    if (view instanceof ViewGroup) {
                        view.findViewById(R.id.previousPictureIV).setEnabled(true);
                    } else {
                        view.setEnabled(true);
                    }
                } else if (view instanceof ViewGroup) {
                    view.findViewById(R.id.previousPictureIV).setEnabled(false);
                } else {
                    view.setEnabled(false);
                }
                view.setEnabled(canGoBack);
            }
        }
    }
}
