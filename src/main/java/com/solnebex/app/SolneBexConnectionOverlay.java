package com.solnebex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Overlay shown over the app's content while the server cannot be reached: a "waking up" page
 * with a spinner, or an "unreachable" page with a retry button and an optional diagnostic line.
 */
public class SolneBexConnectionOverlay {

    private enum State {
        HIDDEN,
        /** Waiting for the server to answer. */
        WAKING_UP,
        /** The server could not be reached. */
        UNREACHABLE
    }

    private final View root;

    private final TextView title;

    private final TextView body;

    private final TextView footnote;

    private final TextView diagnostic;

    private final ProgressBar progress;

    private final Button retry;

    private State state = State.HIDDEN;

    /** The plain-language line from {@link SolneBexCapabilityProbe#describe}, or null. */
    private String diagnosticText;

    public SolneBexConnectionOverlay(Context context, ViewGroup container, Runnable onRetry) {
        // attachToRoot is false so the layout params come from container. The view is added
        // explicitly below.
        root = LayoutInflater.from(context).inflate(R.layout.abyssal_connection_view, container, false);
        title = root.findViewById(R.id.abyssal_connection_title);
        body = root.findViewById(R.id.abyssal_connection_body);
        footnote = root.findViewById(R.id.abyssal_connection_footnote);
        diagnostic = root.findViewById(R.id.abyssal_connection_diagnostic);
        progress = root.findViewById(R.id.abyssal_connection_progress);
        retry = root.findViewById(R.id.abyssal_connection_retry);
        retry.setOnClickListener(v -> onRetry.run());
        // Pad the overlay so it clears the system bars, display cutout and keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout()
                | WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return windowInsets;
        });
        container.addView(root);
        // The listener only runs when insets are dispatched, so they are requested again once root
        // is attached.
        root.requestApplyInsets();
    }

    /** Shows the waking-up page with a spinner; the retry button only if {@code withRetry}. */
    public void showWakingUp(boolean withRetry) {
        title.setText(R.string.abyssal_connection_title_waking);
        body.setText(R.string.abyssal_connection_body_waking);
        footnote.setVisibility(View.GONE);
        diagnostic.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        retry.setText(R.string.abyssal_connection_retry_now);
        retry.setVisibility(withRetry ? View.VISIBLE : View.GONE);
        show();
        state = State.WAKING_UP;
    }

    /**
     * Shows the unreachable page with {@code reason} as its body text and a retry button.
     */
    public void showUnreachable(CharSequence reason) {
        title.setText(R.string.abyssal_connection_title_unreachable);
        body.setText(reason);
        footnote.setVisibility(View.VISIBLE);
        state = State.UNREACHABLE;
        applyDiagnostic();                      // needs state=UNREACHABLE already set
        progress.setVisibility(View.GONE);
        retry.setText(R.string.abyssal_connection_retry);
        retry.setVisibility(View.VISIBLE);
        show();
    }

    /** Shows the retry button while the waking-up page is up. */
    public void revealRetry() {
        if (state == State.WAKING_UP) {
            retry.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (state == State.HIDDEN) {
            return;
        }
        state = State.HIDDEN;
        // Hiding only sets the view to GONE. show() makes the same view visible again on the next
        // page.
        root.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return state != State.HIDDEN;
    }

    /** True while the waking-up page is shown. */
    public boolean isWakingUp() {
        return state == State.WAKING_UP;
    }

    /**
     * Sets the diagnostic line from {@link SolneBexCapabilityProbe#describe}; it is shown
     * only on the unreachable page.
     */
    public void setDiagnostic(String text) {
        this.diagnosticText = text;
        applyDiagnostic();
    }

    private void applyDiagnostic() {
        // The text is kept even while hidden. A diagnostic set during the waking-up page appears
        // once showUnreachable runs, and showWakingUp hides it again without clearing it.
        boolean show = state == State.UNREACHABLE && diagnosticText != null && !diagnosticText.isEmpty();
        diagnostic.setText(show ? diagnosticText : "");
        diagnostic.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void show() {
        if (root.getVisibility() != View.VISIBLE) {
            root.setVisibility(View.VISIBLE);
        }
    }
}
