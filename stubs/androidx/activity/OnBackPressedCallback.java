// Stand-in for androidx.activity's OnBackPressedCallback: a Back handler that can be switched off.
package androidx.activity;

/** Handles Back for an {@link OnBackPressedDispatcher} while it is enabled. */
public abstract class OnBackPressedCallback {

    private boolean enabled;

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void handleOnBackPressed();
}
