/*
 * Drives MainActivity under Robolectric. The @Before launch builds it from the launcher intent and
 * keeps its controller and bridge WebView. Each test then plays the WebView's side by calling its
 * installed WebViewClient directly, steps the main-looper clock with idle, and reads the splash
 * and connection cover from the views. Deadlines are checked to the millisecond on both sides,
 * which the fake clock makes exact. The static helpers are shared with the other test classes.
 */
package com.solnebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The launch load must equal this exactly, with no trailing slash, while the page callbacks
     * below pass it with "/" added.
     */
    static final String SERVER_URL = "https://app.solnebex.example";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solnebex.app");
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void launchLoadsServerUrlAndHoldsSplashUntilPageLoadedAndGrace() {
        assertEquals(SERVER_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(splashHeld());

        // After the page-finished callback the splash stays 250 ms more: it is held at 249 and
        // released at 250.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, SERVER_URL + "/");
        idle(249);
        assertTrue(splashHeld());
        idle(1);
        assertFalse(splashHeld());
        // Thirty quiet seconds with no cover show that the page load disarmed the backstop.
        idle(30_000);
        assertFalse(shown(R.id.abyssal_connection_title));
    }

    @Test
    public void splashBackstopShowsWakingUpCoverThenRetry() {
        // setup() itself advances the clock a few frames past the onCreate that armed the backstop.
        idle(11_900);
        assertTrue(splashHeld());
        assertFalse(shown(R.id.abyssal_connection_title));
        // The idles add to 12,000 ms: the splash is held at 11,900, then released onto the waking
        // cover, which shows progress instead of retry.
        idle(100);
        assertFalse(splashHeld());
        assertEquals(activity.getString(R.string.abyssal_connection_title_waking), text(R.id.abyssal_connection_title));
        assertEquals(activity.getString(R.string.abyssal_connection_body_waking), text(R.id.abyssal_connection_body));
        assertTrue(shown(R.id.abyssal_connection_progress));
        assertFalse(shown(R.id.abyssal_connection_retry));
        // Retry appears 15,000 ms after the waking cover: it is absent at 14,900 and present 100
        // later.
        idle(14_900);
        assertFalse(shown(R.id.abyssal_connection_retry));
        idle(100);
        assertTrue(shown(R.id.abyssal_connection_retry));
    }

    @Test
    public void mainFrameFailureShowsUnreachableCoverUntilNextPageLoads() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Parallel arrays of each error code and the cover body it must give.
        int[] codes = {WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT,
                WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_BAD_URL};
        int[] bodies = {R.string.abyssal_connection_body_offline, R.string.abyssal_connection_body_refused,
                R.string.abyssal_connection_body_timeout, R.string.abyssal_connection_body_generic};
        for (int i = 0; i < codes.length; i++) {
            // Errors come back to back with no load between them, so each must overwrite the cover
            // text; a failure cover offers retry, not progress.
            client.onReceivedError(webView, request(SERVER_URL + "/", true), error(codes[i]));
            assertFalse(splashHeld());
            assertEquals(activity.getString(R.string.abyssal_connection_title_unreachable),
                    text(R.id.abyssal_connection_title));
            assertEquals(activity.getString(bodies[i]), text(R.id.abyssal_connection_body));
            assertTrue(shown(R.id.abyssal_connection_retry));
            assertFalse(shown(R.id.abyssal_connection_progress));
        }
        client.onReceivedHttpError(webView, request(SERVER_URL + "/", true), response(503));
        assertEquals(activity.getString(R.string.abyssal_connection_body_http, "503"), text(R.id.abyssal_connection_body));

        // A finish with no start before it leaves the cover up; only a start followed by a finish
        // clears it.
        client.onPageFinished(webView, SERVER_URL + "/");
        assertTrue(shown(R.id.abyssal_connection_title));
        client.onPageStarted(webView, SERVER_URL + "/", null);
        client.onPageFinished(webView, SERVER_URL + "/");
        assertFalse(shown(R.id.abyssal_connection_title));
    }

    @Test
    public void retryReloadsLastMainFrameUrlAndRearmsTheAlarm() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        webView.loadUrl("https://elsewhere.example/");
        // Retry ignores this foreign failed URL and reloads the last URL of ours, the launch URL
        // here, then rearms the 15,000 ms retry alarm.
        client.onReceivedError(webView, request("https://elsewhere.example/", true), error(WebViewClient.ERROR_CONNECT));
        activity.findViewById(R.id.abyssal_connection_retry).performClick();
        assertEquals(SERVER_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.abyssal_connection_title_waking), text(R.id.abyssal_connection_title));
        assertFalse(shown(R.id.abyssal_connection_retry));
        idle(15_000);
        assertTrue(shown(R.id.abyssal_connection_retry));

        // The deep link makes SERVER_URL + "/inbox" the URL of ours that a later Retry reloads.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("solnebex://open/inbox")));
        webView.loadUrl("https://elsewhere.example/");
        client.onReceivedError(webView, request("https://elsewhere.example/", true), error(WebViewClient.ERROR_CONNECT));
        activity.findViewById(R.id.abyssal_connection_retry).performClick();
        assertEquals(SERVER_URL + "/inbox", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughHistoryThenReachesThePlatform() {
        shadowOf(webView).pushEntryToHistory(SERVER_URL + "/");
        shadowOf(webView).pushEntryToHistory(SERVER_URL + "/inbox");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // The first Back went back one entry; with one left, this Back reaches the platform, which
        // finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // After a pause and resume, a new entry makes Back call goBack again; the count is 2
        // because the platform Back did not call it.
        controller.pause().resume();
        shadowOf(webView).pushEntryToHistory(SERVER_URL + "/inbox");
        activity.onBackPressed();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void deepLinksOfOursAreLoadedAndOthersIgnored() {
        // Scheme and host written in another case still count as ours, and the link is loaded
        // exactly as given.
        MainActivity launched = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("HTTPS://App.Solnebex.Example/inbox?id=7"))).setup().get();
        assertEquals("HTTPS://App.Solnebex.Example/inbox?id=7",
                shadowOf(launched.getBridge().getWebView()).getLastLoadedUrl());

        // An app-scheme link under open/ maps its path and query onto SERVER_URL with the percent
        // escapes kept, so %2F stays encoded.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("solnebex://open/a%2Fb/c?x=1&y=%20")));
        assertEquals(SERVER_URL + "/a%2Fb/c?x=1&y=%20", shadowOf(webView).getLastLoadedUrl());
        // Another host, plain http and mailto are all ignored: the last load stays the deep link
        // above.
        for (String other : new String[] {"https://elsewhere.example/x", "http://app.solnebex.example/x",
                "mailto:someone@app.solnebex.example"}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)));
            assertEquals(SERVER_URL + "/a%2Fb/c?x=1&y=%20", shadowOf(webView).getLastLoadedUrl());
        }
    }

    /** True while the splash keeps the next frame from being drawn. */
    private boolean splashHeld() {
        // dispatchOnPreDraw returns true when a pre-draw listener cancelled the frame. Each call
        // polls the splash condition, whose listener removes itself once the condition answers
        // false, so a released splash stays released.
        return activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "net::ERR_" + code; }
        };
    }

    static WebResourceResponse response(int status) {
        // The platform constructor rejects a status outside 100 to 599 or an empty reason phrase,
        // hence "Error"; headers and body are null.
        return new WebResourceResponse("text/html", "utf-8", status, "Error", null, null);
    }

    static void idle(long ms) {
        // Runs every main-looper task due within ms and moves Robolectric's clock forward by
        // exactly that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
