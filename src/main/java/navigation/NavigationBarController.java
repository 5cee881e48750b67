/*
 * Reads the hide_navigation flag from its own private preferences file and applies it to the
 * activity's window. On API 30 and newer this goes through WindowInsetsController; before that,
 * through the deprecated system UI flags.
 */
package navigation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/** Hides or shows the navigation bar by the stored "hide_navigation" setting. */
public final class NavigationBarController {
    public final Activity activity;
    public final SharedPreferences preferences;

    public NavigationBarController(Activity activity) {
        this.activity = activity;
        // Every controller uses the same named file, so a value stored through one is seen by all.
        preferences = activity.getSharedPreferences("family_navigation", Context.MODE_PRIVATE);
    }

    @SuppressWarnings("deprecation")
    public void applyVisibility() {
        // An unset preference reads as true, as in the channel's "enabled".
        boolean hide = preferences.getBoolean("hide_navigation", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = activity.getWindow().getDecorView().getWindowInsetsController();
            if (hide) {
                // While the bars are hidden, a swipe shows them briefly and they hide again by
                // themselves.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.navigationBars());
            } else {
                controller.show(WindowInsets.Type.navigationBars());
            }
        } else {
            View decor = activity.getWindow().getDecorView();
            // IMMERSIVE_STICKY gives the same swipe-to-peek behavior on older releases; VISIBLE
            // replaces the whole flag set, not only the navigation flag.
            decor.setSystemUiVisibility(hide
                    ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    : View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
}
