/*
 * Checks SolneBexCapabilityProbe. Some time after a page of ours finishes, it evaluates JavaScript
 * whose answer is a JSON string the page stored. It turns that answer into a one-line reading,
 * appends it to a file under the external files dir, and shows it as a sentence on the unreachable
 * cover. answer() plays the page by feeding the last evaluateJavascript callback, and the file
 * carries readings into the next activity.
 */
package com.solnebex.app;

import static com.solnebex.app.MainActivityTest.error;
import static com.solnebex.app.MainActivityTest.idle;
import static com.solnebex.app.MainActivityTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SolneBexCapabilityProbeTest {

    private static final String PAGE = MainActivityTest.SERVER_URL + "/";

    private MainActivity activity;
    private WebView webView;
    private SolneBexCapabilityProbe probe;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        // A separate probe on the main looper: in the first test it never measures, yet its
        // lastReading and describe must agree with what the activity's own measurement wrote.
        probe = new SolneBexCapabilityProbe(activity, new Handler(Looper.getMainLooper()));
    }

    @Test
    public void readingOfALoadedPageIsRecordedAndShownOnTheUnreachableCover() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        for (int load = 1; load <= 2; load++) {
            client.onPageStarted(webView, PAGE, null);
            client.onPageFinished(webView, PAGE);
            // Nothing is evaluated when the page finishes; the read-back is in place once 1,500 ms
            // have passed.
            assertNull(shadowOf(webView).getLastEvaluatedJavascriptCallback());
            idle(1500);
            // The flags reg, ctrl, secure and caches become service worker active, controlling
            // this page: yes, secure context: yes and Cache Storage: present, followed by fields
            // beginning with Android.
            answer("{\"reg\":\"active\",\"ctrl\":true,\"secure\":true,\"caches\":true}");
        }
        List<String> lines = Files.readAllLines(probeFile().toPath(), StandardCharsets.UTF_8);
        // Each load appends one line, newest last, and the second line is the last reading.
        assertEquals(2, lines.size());
        assertTrue(lines.get(1), lines.get(1).startsWith("service worker active | controlling this page: yes"
                + " | secure context: yes | Cache Storage: present | Android "));
        assertEquals(lines.get(1), probe.lastReading());

        String sentence = probe.describe(lines.get(1));
        TextView diagnostic = activity.findViewById(R.id.abyssal_connection_diagnostic);
        // A connection failure shows the describe sentence of the last reading under the cover,
        // and Retry hides it again.
        client.onReceivedError(webView, request(PAGE, true), error(WebViewClient.ERROR_CONNECT));
        assertEquals(sentence, diagnostic.getText().toString());
        assertTrue(diagnostic.isShown());
        activity.findViewById(R.id.abyssal_connection_retry).performClick();
        assertFalse(diagnostic.isShown());

        // The next start shows the last reading before the page measures again.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView nextWebView = next.getBridge().getWebView();
        shadowOf(nextWebView).getWebViewClient()
                .onReceivedError(nextWebView, request(PAGE, true), error(WebViewClient.ERROR_CONNECT));
        // The new activity reads the stored reading before any measurement of its own.
        assertEquals(sentence, ((TextView) next.findViewById(R.id.abyssal_connection_diagnostic)).getText().toString());
    }

    @Test
    public void describeTurnsEachWorkerStateIntoItsVerdict() {
        // Each row holds a worker state, a controlling flag and the expected verdict name. Only
        // active splits on control, waiting reads as installing, and error or unknown gives the
        // unknown verdict even when controlling.
        String[][] cases = {
            {"active", "yes", "abyssal_probe_worker_running"},
            {"active", "no", "abyssal_probe_worker_active_no_control"},
            {"waiting", "no", "abyssal_probe_worker_installing"},
            {"installing", "no", "abyssal_probe_worker_installing"},
            {"none", "no", "abyssal_probe_worker_none"},
            {"unsupported", "no", "abyssal_probe_worker_unsupported"},
            {"error", "no", "abyssal_probe_worker_unknown"},
            {"unknown", "yes", "abyssal_probe_worker_unknown"},
        };
        for (String[] c : cases) {
            // The text after "measured " becomes the sentence's second argument; no Cache Storage
            // field is needed.
            String reading = "service worker " + c[0] + " | controlling this page: " + c[1]
                    + " | secure context: yes | app 1.0 (1) | measured 2026-12-15 09:30:00";
            int verdict = activity.getResources().getIdentifier(c[2], "string", activity.getPackageName());
            assertEquals(reading, activity.getString(R.string.abyssal_connection_diagnostic,
                    activity.getString(verdict), "2026-12-15 09:30:00"), probe.describe(reading));
        }
        assertNull(probe.describe(null));
    }

    @Test
    public void emptyOrUnparseableAnswerRecordsNothing() {
        List<String> readings = new ArrayList<>();
        for (String answer : new String[] {"", "not json"}) {
            probe.measure(webView, readings::add);
            idle(1500);
            // An empty answer and one that is not JSON both give no reading: nothing is reported,
            // no file is written and there is no last reading.
            answer(answer);
        }
        assertTrue(readings.isEmpty());
        assertFalse(probeFile().exists());
        assertNull(probe.lastReading());
    }

    /** Plays the page: hands its stored answer, quoted as evaluateJavascript quotes it, to the read-back. */
    private void answer(String stored) {
        ValueCallback<String> readBack = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // evaluateJavascript hands a JS string back as a quoted JSON literal, so the probe has to
        // unquote it before parsing.
        readBack.onReceiveValue(JSONObject.quote(stored));
    }

    private File probeFile() {
        return new File(activity.getExternalFilesDir(null), "abyssal-capability-probe.txt");
    }
}
