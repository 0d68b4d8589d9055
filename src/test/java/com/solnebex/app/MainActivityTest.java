package com.solnebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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

        shadowOf(webView).getWebViewClient().onPageFinished(webView, SERVER_URL + "/");
        idle(249);
        assertTrue(splashHeld());
        idle(1);
        assertFalse(splashHeld());
    }

    /** True while the splash keeps the next frame from being drawn. */
    private boolean splashHeld() {
        return activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
