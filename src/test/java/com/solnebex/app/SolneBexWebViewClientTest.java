/*
 * Checks SolneBexWebViewClient on its own. It is built on the activity's bridge with a host
 * written in mixed case and a Listener that logs each call as a line. Its callbacks are then
 * invoked directly, and the log shows which main-frame events pass the filter: https on that host,
 * matched without regard to case.
 */
package com.solnebex.app;

import static com.solnebex.app.MainActivityTest.error;
import static com.solnebex.app.MainActivityTest.request;
import static com.solnebex.app.MainActivityTest.response;
import static org.junit.Assert.assertEquals;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SolneBexWebViewClientTest {

    private static final String OURS = "https://APP.Solnebex.example/inbox";
    private static final String[] NOT_OURS = {
        "http://app.solnebex.example/inbox", "https://elsewhere.example/", "data:text/html,hi"};

    private final List<String> events = new ArrayList<>();
    private WebView webView;
    private SolneBexWebViewClient client;

    @Before
    public void setUp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        // This client is never installed on the WebView; the tests call it directly, so only its
        // own filtering is checked.
        client = new SolneBexWebViewClient(activity.getBridge(), "App.Solnebex.Example",
                new SolneBexWebViewClient.Listener() {
                    @Override public void onMainFrameStarted(String url) { events.add("started " + url); }
                    @Override public void onMainFrameSucceeded(String url) { events.add("finished " + url); }
                    @Override public void onMainFrameFailed(String url, int errorCode, CharSequence reason) {
                        events.add("failed " + url + " " + errorCode);
                    }
                    @Override public void onMainFrameHttpFailed(String url, int statusCode) {
                        events.add("http " + url + " " + statusCode);
                    }
                });
    }

    @Test
    public void startsAndFinishesAreReportedForOurHttpsPagesOnly() {
        // Plain http on our host, another host and a data URL raise no start or finish.
        for (String url : NOT_OURS) {
            client.onPageStarted(webView, url, null);
            client.onPageFinished(webView, url);
        }
        client.onPageStarted(webView, OURS, null);
        client.onPageFinished(webView, OURS);
        assertEquals(Arrays.asList("started " + OURS, "finished " + OURS), events);
    }

    @Test
    public void mainFrameFailuresAreReportedWithOurUrlOnly() {
        // Sub-frame errors are dropped, whether they are network or HTTP errors.
        client.onReceivedError(webView, request(OURS, false), error(WebViewClient.ERROR_CONNECT));
        client.onReceivedError(webView, request(OURS, true), error(WebViewClient.ERROR_CONNECT));
        // A main-frame network failure on another host is still reported, but with a null URL; the
        // same holds for HTTP errors.
        client.onReceivedError(webView, request(NOT_OURS[1], true), error(WebViewClient.ERROR_TIMEOUT));
        client.onReceivedHttpError(webView, request(OURS, false), response(500));
        // A 404 on our main frame is not reported, while 503 and 500 are.
        client.onReceivedHttpError(webView, request(OURS, true), response(404));
        client.onReceivedHttpError(webView, request(OURS, true), response(503));
        client.onReceivedHttpError(webView, request(NOT_OURS[0], true), response(500));
        // -6 and -8 are the values of ERROR_CONNECT and ERROR_TIMEOUT.
        assertEquals(Arrays.asList("failed " + OURS + " -6", "failed null -8", "http " + OURS + " 503",
                "http null 500"), events);
    }
}
