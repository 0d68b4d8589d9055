// Stand-in for androidx.core.view's OnApplyWindowInsetsListener.
package androidx.core.view;

import android.view.View;

/** Applies window insets to a view and returns the insets left for its children. */
public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
