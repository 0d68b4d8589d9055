package com.solnebex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Asks the loaded page, via evaluateJavascript, whether a service worker is registered and
 * controlling it. The page stores its answer in localStorage; the answer is read back after a
 * delay, logged, appended to a file and persisted.
 */
public final class SolneBexCapabilityProbe {

  private static final String TAG = "SolneBexProbe";
  private static final String PREFS = "abyssal-capability-probe";
  private static final String PREFS_LAST = "last";
  private static final String FILE_NAME = "abyssal-capability-probe.txt";

  /** localStorage key the page writes its measurement to. */
  private static final String PAGE_KEY = "abyssal.probe.v6";

  /** Registration states the page can report. */
  private static final String V_NONE = "none";
  private static final String V_UNSUPPORTED = "unsupported";
  private static final String V_ERROR = "error";
  private static final String V_ACTIVE = "active";
  private static final String V_WAITING = "waiting";
  private static final String V_INSTALLING = "installing";
  private static final long READ_BACK_MS = 1500L;

  private final Context context;
  private final Handler mainHandler;
  private final SharedPreferences prefs;

  public SolneBexCapabilityProbe(Context context, Handler mainHandler) {
    // The application context keeps the probe from holding on to an Activity.
    this.context = context.getApplicationContext();
    this.mainHandler = mainHandler;
    prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Last recorded reading, or null before any page load has been measured. */
  public String lastReading() {
    return prefs.getString(PREFS_LAST, null);
  }

  /**
   * Ask the loaded page whether a service worker controls it, then read the answer back.
   */
  public void measure(WebView webView, final Sink sink) {
    if (webView == null) {
      return;
    }

    // Whatever happens, the page stores one object with all four fields. reg starts as 'unknown',
    // which describe() turns into the unknown verdict. The previous answer is removed first, so
    // when put() swallows a storage failure or the answer comes after the read-back, readBack
    // finds an empty string instead of the last load's answer.
    String script =
        "(function(){"
            + "try{window.localStorage.removeItem('"
            + PAGE_KEY
            + "');}catch(e){}"
            + "function put(o){try{window.localStorage.setItem('"
            + PAGE_KEY
            + "',JSON.stringify(o));}catch(e){}}"
            + "var f={reg:'unknown',ctrl:false,secure:false,caches:false};"
            + "try{"
            + "f.secure=!!window.isSecureContext;"
            + "f.caches=(typeof window.caches!=='undefined');"
            + "if(typeof navigator.serviceWorker==='undefined'||navigator.serviceWorker===null){"
            + "f.reg='unsupported';put(f);return;}"
            + "f.ctrl=!!navigator.serviceWorker.controller;"
            + "navigator.serviceWorker.getRegistration().then(function(r){"
            + "f.reg=(!r)?'none':(r.active?'active':(r.waiting?'waiting':(r.installing?'installing':'none')));"
            + "f.ctrl=!!navigator.serviceWorker.controller;put(f);"
            + "}).catch(function(e){f.reg='error';put(f);});"
            + "}catch(e){f.reg='error';try{put(f);}catch(e2){}}"
            + "})()";

    try {
      webView.evaluateJavascript(script, null); // fire-and-forget; the answer is read back later
    } catch (Throwable t) {
      Log.w(TAG, "could not ask the page for its service-worker state", t);
      return;
    }

    // Read the stored answer back after a delay.
    mainHandler.postDelayed(() -> readBack(webView, sink), READ_BACK_MS);
  }

  private void readBack(WebView webView, final Sink sink) {
    // `||''` turns a missing key into an empty string. evaluateJavascript hands it back
    // JSON-quoted, which unwrap() removes.
    String readScript =
        "(function(){try{return String(window.localStorage.getItem('" + PAGE_KEY + "')||'');}"
            + "catch(e){return '';}})()";
    try {
      webView.evaluateJavascript(
          readScript,
          new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String jsonResult) {
              String unquoted = unwrap(jsonResult);
              if (unquoted == null || unquoted.isEmpty()) {
                Log.i(TAG, "no reading yet (the page had not answered when we looked)");
                return;
              }
              String line = record(unquoted);
              if (line != null && sink != null) {
                sink.onReading(line);
              }
            }
          });
    } catch (Throwable t) {
      Log.w(TAG, "could not read the probe back out of the page", t);
    }
  }

  /** Parse the page's JSON field bag and record it; returns the recorded line, or null. */
  private String record(String json) {
    String reg;
    boolean ctrl;
    boolean secure;
    boolean caches;
    try {
      JSONObject o = new JSONObject(json);
      reg = o.optString("reg", "");
      ctrl = o.optBoolean("ctrl", false);
      secure = o.optBoolean("secure", false);
      caches = o.optBoolean("caches", false);
    } catch (Throwable t) {
      Log.w(TAG, "unparseable probe answer: " + json, t);
      return null;
    }

    // Locale.US keeps the digits ASCII whatever the device locale is. The time is local device
    // time.
    String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());

    // describe() parses this line by its literal labels ("service worker ", " |", "controlling
    // this page: yes", "measured "), so renaming a label here breaks describe. "measured" must
    // stay last because describe takes everything after it.
    String line =
        "service worker "
            + reg
            + " | controlling this page: "
            + (ctrl ? "yes" : "no")
            + " | secure context: "
            + (secure ? "yes" : "no")
            + " | Cache Storage: "
            + (caches ? "present" : "absent")
            + " | Android "
            + Build.VERSION.RELEASE
            + " (API "
            + Build.VERSION.SDK_INT
            + ") | app "
            + appIdentity()
            + " | measured "
            + when;

    Log.i(TAG, line);
    appendToFile(line);
    prefs.edit().putString(PREFS_LAST, line).apply();
    return line;
  }

  /**
   * Rewrite a reading (a {@link #measure} line) as a plain-language connection diagnostic, built
   * from the string resources. Returns null if the reading is null.
   */
  public String describe(String reading) {
    if (reading == null) {
      return null;
    }
    String reg = "";
    // reg is the text between "service worker " and the first " |" after it, e.g. "service worker
    // active | …" gives "active". If the label is absent, reg stays "" and falls through to the
    // unknown verdict.
    int at = reading.indexOf("service worker ");
    if (at >= 0) {
      int end = reading.indexOf(" |", at);
      if (end > at) {
        reg = reading.substring(at + "service worker ".length(), end);
      }
    }
    boolean ctrl = reading.contains("controlling this page: yes");

    int verdictRes;
    if (V_ACTIVE.equals(reg)) {
      verdictRes =
          ctrl
              ? R.string.abyssal_probe_worker_running
              : R.string.abyssal_probe_worker_active_no_control;
    } else if (V_WAITING.equals(reg) || V_INSTALLING.equals(reg)) {
      // A waiting or installing worker has not activated yet.
      verdictRes = R.string.abyssal_probe_worker_installing;
    } else if (V_NONE.equals(reg)) {
      verdictRes = R.string.abyssal_probe_worker_none;
    } else if (V_UNSUPPORTED.equals(reg)) {
      verdictRes = R.string.abyssal_probe_worker_unsupported;
    } else {
      verdictRes = R.string.abyssal_probe_worker_unknown;
    }

    String when = "";
    // Everything after the first "measured " up to the end of the line is the timestamp.
    int measuredAt = reading.indexOf("measured ");
    if (measuredAt >= 0) {
      when = reading.substring(measuredAt + "measured ".length()).trim();
    }

    return context.getString(R.string.abyssal_connection_diagnostic, context.getString(verdictRes), when);
  }

  private String appIdentity() {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // getLongVersionCode exists only from API 28, so older versions read the int versionCode.
      long code =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
              ? info.getLongVersionCode()
              : info.versionCode;
      return info.versionName + " (" + code + ")";
    } catch (Throwable t) {
      return "unknown";
    }
  }

  /** Append the line to a file on the device. */
  private void appendToFile(String line) {
    File dir;
    try {
      // External storage may be unavailable, which gives null or an exception. Internal storage is
      // the fallback.
      dir = context.getExternalFilesDir(null);
    } catch (Throwable t) {
      dir = null;
    }
    if (dir == null) {
      dir = context.getFilesDir();
    }
    if (dir == null) {
      return;
    }
    File file = new File(dir, FILE_NAME);
    // The file is opened in append mode, so each reading adds one line and nothing here ever
    // truncates it.
    try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
      w.write(line);
      w.write('\n');
    } catch (Throwable t) {
      Log.w(TAG, "could not write the probe file at " + file, t);
    }
  }

  /** evaluateJavascript wraps a string result as a JSON string; unwrap that to plain text. */
  private static String unwrap(String jsonResult) {
    if (jsonResult == null) {
      return null;
    }
    try {
      // nextValue() decodes the quoted result, e.g. "\"{}\"" becomes {}. A non-string result such
      // as the literal null yields null.
      Object value = new JSONTokener(jsonResult).nextValue();
      return (value instanceof String) ? (String) value : null;
    } catch (Throwable t) {
      return null;
    }
  }

  /** Receives the finished reading line. */
  public interface Sink {
    void onReading(String line);
  }
}
