// Stand-in for androidx.core.view's ViewCompat: only the window-insets listener.
package androidx.core.view;

import android.view.View;

/** View helpers over the platform API. */
public final class ViewCompat {

    private ViewCompat() {}

    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        // A null listener gets wrapped here, whereas androidx clears the listener.
        view.setOnApplyWindowInsetsListener((v, insets) -> listener.onApplyWindowInsets(
                v, WindowInsetsCompat.toWindowInsetsCompat(insets)).toWindowInsets());
    }
}
