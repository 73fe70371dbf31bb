package com.velbevik.view.web;

/**
 * The info page screen of AppNavigator.openInfoWebView: HTML content shown without loading the
 * URL, which serves as the base of its links.
 */
public class InfoTabWebViewActivity extends InternalWebViewActivity {
}
