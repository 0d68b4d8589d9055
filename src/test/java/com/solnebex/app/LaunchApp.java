/*
 * Resolves the activity class from the launcher intent instead of naming it, so the run follows
 * whatever component the manifest marks as the launcher, and reports the WebView's first load
 * through Robolectric's shadow without asserting anything.
 */
package com.solnebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does and prints the URL its WebView loaded. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher component does not extend
        // MainActivity, which getBridge below needs.
        Class<? extends MainActivity> activity =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class);
        WebView webView = Robolectric.buildActivity(activity, launcher).setup().get().getBridge().getWebView();
        System.out.println("loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
