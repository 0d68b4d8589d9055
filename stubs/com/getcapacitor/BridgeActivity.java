// Stand-in for Capacitor's BridgeActivity: builds the bridge, shows its WebView and loads the app URL.
package com.getcapacitor;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

/** An Activity whose content is the bridge's WebView. */
public class BridgeActivity extends ComponentActivity {

    /** Ready before {@link #onCreate}, so a subclass can add to it first. */
    protected Bridge.Builder bridgeBuilder = new Bridge.Builder(this);

    /** Set in {@link #onCreate}. */
    protected Bridge bridge;

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = bridgeBuilder.create();
        // The WebView is the whole content here; Capacitor inflates a layout that holds it.
        setContentView(bridge.getWebView());
        bridge.getWebView().loadUrl(bridge.getAppUrl());
    }
}
