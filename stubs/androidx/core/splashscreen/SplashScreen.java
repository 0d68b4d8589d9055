// Stand-in for androidx.core.splashscreen's SplashScreen: holds the first frame while a condition holds.
package androidx.core.splashscreen;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

/** The launch splash of an Activity: the window background stays until content is drawn. */
public final class SplashScreen {

    /** Polled before each frame; the splash stays while it answers true. */
    public interface KeepOnScreenCondition {
        boolean shouldKeepOnScreen();
    }

    private final Activity activity;

    private SplashScreen(Activity activity) {
        this.activity = activity;
    }

    public static SplashScreen installSplashScreen(Activity activity) {
        // This only wraps the activity; androidx's installSplashScreen also applies the theme set
        // as postSplashScreenTheme.
        return new SplashScreen(activity);
    }

    /** No frame of the content is drawn while {@code condition} holds. */
    public void setKeepOnScreenCondition(KeepOnScreenCondition condition) {
        View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (condition.shouldKeepOnScreen()) {
                    return false;
                }
                content.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }
}
