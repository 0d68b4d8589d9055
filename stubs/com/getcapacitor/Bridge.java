// Stand-in for Capacitor's Bridge: the WebView, its listeners and the server URL from
// capacitor.config.json, with just the members that the app calls.
package com.getcapacitor;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Holds the app's WebView and the URL it serves the web app from. */
public class Bridge {

    private static final String TAG = "Capacitor";

    /** The config file that Capacitor reads from the app's assets. */
    private static final String CONFIG_FILE = "capacitor.config.json";

    /** The local origin the web app is served under when no server URL is set. */
    private static final String LOCAL_URL = "https://localhost";

    private final WebView webView;

    private final String serverUrl;

    private final List<WebViewListener> webViewListeners;

    private Bridge(Activity activity, List<WebViewListener> webViewListeners) {
        // Listeners are fixed here at creation; Capacitor's Bridge also takes more later through
        // addWebViewListener.
        this.webViewListeners = Collections.unmodifiableList(new ArrayList<>(webViewListeners));
        this.serverUrl = readServerUrl(activity);
        // Nothing here serves the bundled web assets or injects Capacitor's JavaScript bridge into
        // pages.
        this.webView = new WebView(activity);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.setWebViewClient(new BridgeWebViewClient(this));
    }

    public WebView getWebView() {
        return webView;
    }

    /** {@code server.url} of capacitor.config.json, or null when it sets none. */
    public String getServerUrl() {
        return serverUrl;
    }

    /** The URL the app starts on: the server URL, or the local origin without one. */
    public String getAppUrl() {
        // The local origin here ignores server.hostname and server.androidScheme, from which
        // Capacitor builds it.
        return serverUrl != null ? serverUrl : LOCAL_URL;
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    List<WebViewListener> getWebViewListeners() {
        return webViewListeners;
    }

    private static String readServerUrl(Activity activity) {
        try (InputStream in = activity.getAssets().open(CONFIG_FILE)) {
            JSONObject server = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .optJSONObject("server");
            String url = server == null ? "" : server.optString("url", "");
            return url.isEmpty() ? null : url;
        } catch (Exception e) {
            Log.w(TAG, "could not read " + CONFIG_FILE, e);
            return null;
        }
    }

    /** Collects what the bridge is built with, before the Activity creates it. */
    public static class Builder {

        private final Activity activity;

        private final List<WebViewListener> webViewListeners = new ArrayList<>();

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder addWebViewListener(WebViewListener listener) {
            webViewListeners.add(listener);
            return this;
        }

        public Bridge create() {
            return new Bridge(activity, webViewListeners);
        }
    }
}
