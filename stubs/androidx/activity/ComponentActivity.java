// Stand-in for androidx.activity's ComponentActivity: routes the platform's Back to a dispatcher.
package androidx.activity;

import android.app.Activity;

/** An Activity whose Back presses go through its {@link OnBackPressedDispatcher}. */
public class ComponentActivity extends Activity {

    private final OnBackPressedDispatcher onBackPressedDispatcher =
            new OnBackPressedDispatcher(() -> super.onBackPressed());

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }
}
