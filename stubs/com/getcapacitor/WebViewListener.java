// Stand-in for Capacitor's WebViewListener: only the page-loaded hook that the app overrides.
package com.getcapacitor;

import android.webkit.WebView;

/** Told about the bridge WebView's page events; every hook does nothing by default. */
public abstract class WebViewListener {

    /** The WebView finished loading a page. */
    public void onPageLoaded(WebView webView) {}
}
