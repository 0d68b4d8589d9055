// Stand-in for Capacitor's BridgeWebViewClient: only the page-finished relay that the app relies on.
package com.getcapacitor;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The bridge's WebView client: tells every listener of the bridge when a page has loaded. */
public class BridgeWebViewClient extends WebViewClient {

    private final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Capacitor's client also relays page starts and errors and serves local assets.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        for (WebViewListener listener : bridge.getWebViewListeners()) {
            listener.onPageLoaded(view);
        }
    }
}
