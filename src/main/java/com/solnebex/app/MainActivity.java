package com.solnebex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * The one Activity the whole installation has.
 *
 * The native splash stays up until Capacitor's {@code onPageLoaded} callback fires — wired through
 * {@code bridgeBuilder.addWebViewListener}, NOT through {@code setWebViewClient}, so the client we
 * install here can never unhook it — and then {@value #FIRST_PAINT_GRACE_MS} ms longer. A
 * {@value #SPLASH_TIMEOUT_MS} ms backstop releases it unconditionally and shows the waking-up cover.
 */
public class MainActivity extends BridgeActivity implements SolneBexWebViewClient.Listener {

    private static final String TAG = "SolneBexShell";

    /** Backstop for a page-load callback that never arrives. */
    private static final long SPLASH_TIMEOUT_MS = 12_000L;

    /** Settle time after the page-load callback, before the splash is handed over. */
    private static final long FIRST_PAINT_GRACE_MS = 250L;

    /**
     * How long the waking-up cover waits for the load to land or fail before it reveals the retry
     * button.
     */
    private static final long WAKING_UP_RETRY_MS = 15_000L;

    /**
     * Hosts other than the shell origin that a system-handed {@code https} view intent may open.
     * Empty.
     */
    private static final Set<String> DEEP_LINK_HOSTS = Collections.emptySet();

    /** The app's own scheme; its path and query are rebased onto the shell origin. */
    private static final String DEEP_LINK_SCHEME = "solnebex";

    /**
     * Bound to the main looper, so every posted runnable touches the cover and the WebView on the
     * UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** False while the native splash is kept on screen. */
    private volatile boolean splashReleased = false;

    /**
     * Set when the main frame itself failed, so the finished callback that follows the failure does
     * not take the error cover down.
     */
    private boolean mainFrameFailed = false;

    /**
     * Host of the shell origin: the {@code AppUrl} host, or the {@code ServerUrl} host when
     * {@code AppUrl} has none or is {@code localhost}.
     */
    private String ownHost = "";

    /** Lets the splash go. */
    private final Runnable releaseSplash = () -> splashReleased = true;

    /** Runs when no page-load callback arrived within {@link #SPLASH_TIMEOUT_MS}. */
    private final Runnable splashBackstop = this::onSplashBackstop;

    /** Sends Back to the WebView history first, then to the platform default. */
    private final OnBackPressedCallback backPressedCallback =
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    onHardwareBack();
                }
            };

    /** The shell's own connection cover. */
    private SolneBexConnectionOverlay connection;

    /** The capability probe, re-measured whenever the main frame loads. */
    private SolneBexCapabilityProbe probe;

    /**
     * The main-frame URL {@link #retry()} re-requests. Updated on every main-frame load and deep
     * link; when it is still unset, a retry falls back to {@code ServerUrl}.
     */
    private String lastMainFrameUrl;

    /**
     * Reveals the retry button if the cover is still in its waking-up state after
     * {@link #WAKING_UP_RETRY_MS}. A successful or failed load cancels it before it fires.
     */
    private final Runnable revealRetryAfterLongWait = new Runnable() {
        @Override
        public void run() {
            if (connection != null && connection.isWakingUp()) {
                connection.revealRetry();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Release the splash once Capacitor reports the page loaded.
        this.bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                releaseSplashAfterFirstPaint();
            }
        });

        // installSplashScreen must come before super.onCreate. The condition is polled for the
        // whole splash phase; clearing it is what starts the splash's exit.
        try {
            // The condition stays true until splashReleased flips. If installing the splash fails,
            // the flag is still set later but nothing reads it.
            SplashScreen.installSplashScreen(this)
                    .setKeepOnScreenCondition(() -> !splashReleased);
        } catch (Throwable splashFailure) {
            // A device whose splash API fails must not crash the app.
            Log.w(TAG, "could not take control of the splash screen", splashFailure);
        }

        super.onCreate(savedInstanceState);

        ownHost = ownHostFrom(this.bridge);

        this.bridge.setWebViewClient(
                new SolneBexWebViewClient(this.bridge, ownHost, this));

        this.connection = new SolneBexConnectionOverlay(
                this, findViewById(android.R.id.content), this::retry);

        // Show the last known capability reading until the page measures again.
        this.probe = new SolneBexCapabilityProbe(this, mainHandler);
        this.connection.setDiagnostic(probe.describe(probe.lastReading()));

        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        // Armed only after super.onCreate, once the bridge exists. A page-load callback or a
        // failure cancels it.
        mainHandler.postDelayed(splashBackstop, SPLASH_TIMEOUT_MS);

        // A launch straight into a deep link.
        receiveDeepLink(getIntent());
    }

    /**
     * Re-enables Back handling, which {@link #onHardwareBack()} turns off when it hands a press to
     * the platform.
     */
    @Override
    public void onResume() {
        super.onResume();
        backPressedCallback.setEnabled(true);
    }

    @Override
    public void onDestroy() {
        // Drops every pending runnable on this handler, including the backstop, the splash release
        // and the retry alarm, so none of them runs against a destroyed Activity.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        receiveDeepLink(intent);
    }

    /**
     * Hardware Back: steps back through the WebView history, and hands the press to the platform
     * once there is none left.
     */
    private void onHardwareBack() {
        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }

        Log.i(TAG, "no WebView history left — leaving the platform default to handle Back");
        // Turning the callback off first is required: with it still enabled, the dispatcher would
        // route this press straight back into onHardwareBack and never reach the platform default.
        // onResume turns it back on.
        backPressedCallback.setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Carries a system-handed view intent into the WebView: the shell host and the HTTPS hosts named
     * in {@link #DEEP_LINK_HOSTS}, and the app's own scheme. Anything else is not an entry point of
     * ours and is dropped, leaving the WebView untouched.
     */
    private void receiveDeepLink(Intent intent) {
        if (intent == null
                || !Intent.ACTION_VIEW.equals(intent.getAction())
                || getBridge() == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) return;

        // Locale.ROOT keeps the case mapping locale-independent, so under a Turkish locale "HTTPS"
        // still lowers to "https".
        String scheme = data.getScheme() == null ? "" : data.getScheme().toLowerCase(Locale.ROOT);
        String host = data.getHost() == null ? "" : data.getHost().toLowerCase(Locale.ROOT);

        String destination = null;
        // Both sides are lower-cased (ownHost through hostOf), so the host match is
        // case-insensitive.
        if ("https".equals(scheme) && (DEEP_LINK_HOSTS.contains(host) || host.equals(ownHost))) {
            destination = data.toString();
        } else if (DEEP_LINK_SCHEME.equals(scheme)) {
            // solnebex:// carries an internal path, not an origin: re-aim it at our origin.
            String path = data.getEncodedPath() == null || data.getEncodedPath().isEmpty() ? "/" : data.getEncodedPath();
            Uri.Builder rebased = Uri.parse("https://" + ownHost)
                    .buildUpon().encodedPath(path);
            if (data.getEncodedQuery() != null) {
                rebased.encodedQuery(data.getEncodedQuery());
            }
            destination = rebased.build().toString();
        }
        if (destination == null) {
            Log.w(TAG, "ignoring deep link that is not ours: " + data);
            return;
        }
        Log.i(TAG, "deep link -> " + destination);
        // The deep link is what a retry should load.
        this.lastMainFrameUrl = destination;
        getBridge().getWebView().loadUrl(destination);
    }

    /**
     * Fires when no page-load callback arrived in time. The page may still be loading behind us;
     * we only insist the operator can see SOMETHING instead of a frozen splash.
     */
    private void onSplashBackstop() {
        // The splash may already have been let go, for example by the grace runnable or a failure.
        // The cover is then left to the main-frame callbacks.
        if (splashReleased) return;
        Log.w(TAG, "no page-load callback within " + SPLASH_TIMEOUT_MS
                + "ms — showing the waking-up state");
        releaseSplashNow();

        // An already visible cover is left as it is, so an error state is never downgraded to
        // waking-up and its retry alarm is not re-armed.
        if (connection != null && !connection.isVisible()) {
            connection.showWakingUp(false);
            mainHandler.postDelayed(revealRetryAfterLongWait, WAKING_UP_RETRY_MS);
        }
    }

    /** Re-requests the last main-frame URL, or {@code ServerUrl} when there is none yet. */
    private void retry() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // Re-request the main-frame page itself, not getBridge().getWebView().reload(), which
        // reloads whichever page happens to be live right now.
        String target = lastMainFrameUrl != null ? lastMainFrameUrl : getBridge().getServerUrl();
        if (target == null) return;
        Log.i(TAG, "retry -> " + target);
        // Put the cover back into its waking-up state while the reload runs.
        if (connection != null) connection.showWakingUp(false);
        // Re-arm the stall alarm from the retry tap, so a reload that wedges still ends on Retry.
        mainHandler.removeCallbacks(revealRetryAfterLongWait);
        mainHandler.postDelayed(revealRetryAfterLongWait, WAKING_UP_RETRY_MS);
        getBridge().getWebView().loadUrl(target);
    }

    /**
     * The cover shows the MEANING of the failure and never the exception name: "the connection
     * refused the page" reaches an operator, "net::ERR_CONNECTION_REFUSED" does not.
     */
    private CharSequence reasonFor(int errorCode, CharSequence systemMessage) {
        switch (errorCode) {
            case WebViewClient.ERROR_HOST_LOOKUP:
                // A host-lookup failure is treated as being offline, since name resolution is
                // usually the first step to fail without a network.
                return getString(R.string.abyssal_connection_body_offline);
            case WebViewClient.ERROR_CONNECT:
                return getString(R.string.abyssal_connection_body_refused);
            case WebViewClient.ERROR_TIMEOUT:
                return getString(R.string.abyssal_connection_body_timeout);
            default:
                Log.w(TAG, "unmapped main-frame error " + errorCode + ": " + systemMessage);
                return getString(R.string.abyssal_connection_body_generic);
        }
    }

    /** Release the splash right now. */
    private void releaseSplashNow() {
        mainHandler.removeCallbacks(splashBackstop);
        splashReleased = true;
    }

    /** Cancels the backstop and releases the splash {@link #FIRST_PAINT_GRACE_MS} later. */
    private void releaseSplashAfterFirstPaint() {
        mainHandler.removeCallbacks(splashBackstop);
        mainHandler.postDelayed(releaseSplash, FIRST_PAINT_GRACE_MS);
    }

    /**
     * The shell origin's host: the {@code AppUrl} host, or the {@code ServerUrl} host when
     * {@code AppUrl} has none or is {@code localhost}.
     */
    private static String ownHostFrom(Bridge bridge) {
        String host = hostOf(bridge.getAppUrl());
        // AppUrl host "localhost" with a non-empty ServerUrl host yields the ServerUrl host. When
        // both are empty the result is "", and a "localhost" AppUrl with no ServerUrl host stays
        // "localhost".
        if (host.isEmpty() || "localhost".equals(host)) {
            String serverHost = hostOf(bridge.getServerUrl());
            if (!serverHost.isEmpty()) return serverHost;
        }
        return host;
    }

    private static String hostOf(String url) {
        if (url == null) return "";
        // An opaque or relative URL has no host, which maps to "".
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host.toLowerCase(Locale.ROOT);
    }

    // --------------------------------------------------------------------------------------
    // SolneBexWebViewClient.Listener — the cover and its clock follow the main frame here.
    // --------------------------------------------------------------------------------------

    @Override
    public void onMainFrameStarted(String url) {
        // Cleared on each new navigation, so only the finish of a navigation that actually failed
        // is ignored.
        mainFrameFailed = false;
        lastMainFrameUrl = url;
        // The stall alarm is only armed while the cover is up. A navigation under a hidden cover
        // starts no clock.
        if (connection != null && connection.isVisible()) {
            connection.showWakingUp(false);
            // Re-arm the stall alarm on every navigation the cover is still up for.
            mainHandler.removeCallbacks(revealRetryAfterLongWait);
            mainHandler.postDelayed(revealRetryAfterLongWait, WAKING_UP_RETRY_MS);
        }
    }

    @Override
    public void onMainFrameSucceeded(String url) {
        // A failed navigation still reports its finish afterwards; the cover must not be pulled
        // off the screen that error just put up.
        if (mainFrameFailed) return;
        lastMainFrameUrl = url;

        // The page is up: stop the stall alarm and take the cover down.
        mainHandler.removeCallbacks(revealRetryAfterLongWait);
        if (connection != null) connection.hide();

        // Re-measure on every main-frame landing.
        if (probe != null) {
            // The reading may arrive after the cover has changed state. It only updates the
            // diagnostic line.
            probe.measure(getBridge().getWebView(), reading -> {
                if (connection != null) connection.setDiagnostic(probe.describe(reading));
            });
        }

        // Capacitor's onPageLoaded also calls this. Whichever arrives first cancels the backstop,
        // and the second post of releaseSplash only sets the same flag again.
        releaseSplashAfterFirstPaint();
    }

    @Override
    public void onMainFrameFailed(String url, int errorCode, CharSequence systemMessage) {
        mainFrameFailed = true;
        // A null URL keeps the previous retry target instead of erasing it.
        if (url != null) lastMainFrameUrl = url;
        Log.w(TAG, "main frame failed: code=" + errorCode + " url=" + url + " — " + systemMessage);
        // The unreachable cover takes over from waking-up, so the long-wait alarm is cancelled. It
        // would find isWakingUp false anyway.
        mainHandler.removeCallbacks(revealRetryAfterLongWait);
        // A failure skips the first-paint grace so the error cover is on screen at once instead of
        // behind the splash.
        releaseSplashNow();
        if (connection != null) connection.showUnreachable(reasonFor(errorCode, systemMessage));
    }

    @Override
    public void onMainFrameHttpFailed(String url, int statusCode) {
        mainFrameFailed = true;
        if (url != null) lastMainFrameUrl = url;
        Log.w(TAG, "main frame HTTP " + statusCode + ": url=" + url);
        mainHandler.removeCallbacks(revealRetryAfterLongWait);
        releaseSplashNow();
        if (connection != null) {
            connection.showUnreachable(
                    getString(R.string.abyssal_connection_body_http, String.valueOf(statusCode)));
        }
    }
}
