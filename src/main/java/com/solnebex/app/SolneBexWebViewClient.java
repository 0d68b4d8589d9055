package com.solnebex.app;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.util.Locale;

/**
 * Bridge web client that additionally reports main-frame starts, finishes and failures of the
 * app's own pages to a {@link Listener}.
 */
public class SolneBexWebViewClient extends BridgeWebViewClient {

    /** Callbacks for main-frame page events. */
    public interface Listener {
        /** A page of ours started loading. */
        void onMainFrameStarted(String url);

        /** A page of ours finished loading. */
        void onMainFrameSucceeded(String url);

        /**
         * A main-frame load failed; {@code url} is null unless it was a page of ours.
         */
        void onMainFrameFailed(String url, int errorCode, CharSequence reason);

        /**
         * A main-frame load returned a 5xx status; {@code url} is null unless it was a page of ours.
         */
        void onMainFrameHttpFailed(String url, int statusCode);
    }

    private final String ownHost;

    private final Listener listener;

    public SolneBexWebViewClient(Bridge bridge, String ownHost, Listener listener) {
        super(bridge);
        // A null host becomes "" so the comparison in isOwnPage never throws. Lower-casing with
        // ROOT keeps the match locale-independent.
        this.ownHost = ownHost == null ? "" : ownHost.toLowerCase(Locale.ROOT);
        this.listener = listener;
    }

    /**
     * A page of ours is https on our host, nothing else.
     */
    private boolean isOwnPage(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Plain http, other schemes and URLs without a host are never ours. The port and path are
        // ignored.
        if (host == null || !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        return host.toLowerCase(Locale.ROOT).equals(ownHost);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (isOwnPage(url)) {
            listener.onMainFrameStarted(url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (isOwnPage(url)) {
            listener.onMainFrameSucceeded(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // These values are read before the super call so the report does not depend on what the
        // bridge does with the request.
        boolean mainFrame = request != null && request.isForMainFrame();
        String url = request != null && request.getUrl() != null ? request.getUrl().toString() : null;
        int code = error != null ? error.getErrorCode() : 0;
        CharSequence reason = error == null ? null : error.getDescription();
        // Keep the inherited behaviour, then report the failure.
        super.onReceivedError(view, request, error);
        if (mainFrame) {
            // Every main-frame failure is reported. The url is nulled for pages that are not ours,
            // so the listener can tell them apart.
            listener.onMainFrameFailed(isOwnPage(url) ? url : null, code, reason);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        boolean mainFrame = request != null && request.isForMainFrame();
        String url = request != null && request.getUrl() != null ? request.getUrl().toString() : null;
        // A missing response gives status 0, which never reaches the 5xx check.
        int status = response != null ? response.getStatusCode() : 0;
        super.onReceivedHttpError(view, request, response);
        // Only a main-frame 5xx counts as a failure.
        if (mainFrame && status >= 500) {
            listener.onMainFrameHttpFailed(isOwnPage(url) ? url : null, status);
        }
    }
}
