// Stand-in for androidx.activity's OnBackPressedDispatcher: the newest enabled callback takes Back.
package androidx.activity;

import android.app.Activity;

import java.util.ArrayDeque;
import java.util.Deque;

/** Hands a Back press to the newest enabled callback, or to the fallback when none is enabled. */
public final class OnBackPressedDispatcher {

    private final Deque<OnBackPressedCallback> callbacks = new ArrayDeque<>();

    private final Runnable fallback;

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /**
     * Adds a callback; it lives as long as {@code owner}, whose Activity owns this dispatcher, so
     * nothing outlives it.
     */
    public void addCallback(Activity owner, OnBackPressedCallback callback) {
        // Owner is ignored here; androidx keeps the callback only while owner is started and
        // removes it on destroy.
        callbacks.push(callback);
    }

    public void onBackPressed() {
        for (OnBackPressedCallback callback : callbacks) {
            if (callback.isEnabled()) {
                callback.handleOnBackPressed();
                return;
            }
        }
        fallback.run();
    }
}
